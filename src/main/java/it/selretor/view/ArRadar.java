/*
 * Draws a small circular radar: a translucent disc, two lines marking the view angle on either
 * side of straight up, and a white dot per marker placed by its distance and by its azimuth
 * relative to the given orientation. The facing direction is at the top. init must be called first
 * to place and size the disc from density-independent offsets.
 */
package it.selretor.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class ArRadar {

	private static final int RADIUS = 40;
	private static final int BOX_BODY_COLOR = 0x80000000;
	private static final int BOX_BORDER_COLOR = 0xc0000000;
	private static final int DOT_COLOR = 0xffffffff;

	private float mScale = 0.0f;
	private float mCenterX = 0.0f;
	private float mCenterY = 0.0f;
	private float mRadius = 0.0f;
	private float mViewAngle = 0.0f;

	/*
	 * Constructors
	 */

	public ArRadar() {
	}

	/*
	 * Public methods
	 */

	public void init(DisplayMetrics metrics, float centerX, float centerY,
			float viewAngle) {
		mScale = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		mCenterX = centerX * mScale;
		mCenterY = centerY * mScale;
		mRadius = RADIUS * mScale;
		mViewAngle = viewAngle;

		// Negative offsets are measured from the right/bottom edge of the screen
		if (centerX >= 0.0f) {
			mCenterX = centerX * mScale + mRadius;
		} else {
			mCenterX = metrics.widthPixels + centerX * mScale - mRadius;
		}

		if (centerY >= 0.0f) {
			mCenterY = centerY * mScale + mRadius;
		} else {
			mCenterY = metrics.heightPixels + centerY * mScale - mRadius;
		}
	}

	public void draw(Canvas canvas, ArMarker[] markers, float orientation,
			float range) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(BOX_BODY_COLOR);
		paint.setStyle(Paint.Style.FILL);

		canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);

		paint.setColor(BOX_BORDER_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mScale);

		canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);

		// Each line is mViewAngle degrees left or right of straight up, so the wedge spans twice
		// that angle.
		float angleRad = (float) Math.PI * mViewAngle / 180.0f;
		float x = mRadius * (float) Math.sin(angleRad);
		float y = mRadius * (float) Math.cos(angleRad);

		canvas.drawLine(mCenterX, mCenterY, mCenterX - x, mCenterY - y, paint);
		canvas.drawLine(mCenterX, mCenterY, mCenterX + x, mCenterY - y, paint);

		if (markers != null) {
			int i;
			ArMarker marker;
			float distance;

			paint.setColor(DOT_COLOR);
			paint.setStrokeWidth(2.0f * mScale);

			for (i = 0; i < markers.length; ++i) {
				marker = markers[i];
				// Distances are scaled so that range maps to the rim; markers farther than range
				// are skipped, and markers never given a vector keep distance 0 and sit at the
				// centre.
				distance = marker.getDistance() * mRadius / range;

				if (distance > mRadius) {
					continue;
				}

				// Orientation is taken in degrees here, like the marker azimuth; a marker straight
				// ahead has angle 0 and lands above the centre, which is why y is subtracted.
				angleRad = (float) Math.PI
						* (marker.getAzimuth() - orientation) / 180.0f;
				x = distance * (float) Math.sin(angleRad);
				y = distance * (float) Math.cos(angleRad);

				canvas.drawPoint(mCenterX + x, mCenterY - y, paint);
			}
		}
	}

}
