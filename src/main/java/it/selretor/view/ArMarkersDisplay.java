/*
 * Draws AR markers onto a canvas: each marker within range and inside the camera's field of view
 * becomes an icon placed by its angular offset from the device orientation and sized by distance,
 * with a title and distance label beneath it. init must run first to set density-scaled sizes,
 * paints, the half field of view and the focus frame bitmap. While drawing it also writes each
 * marker's touch bounds, which ArMarker.hitMarker later tests. The marker whose id matches the
 * focused id is drawn last, with a frame behind it.
 */
package it.selretor.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import it.selretor.etc.db.IconBucket;
import it.selretor.etc.location.LocationUtil;
import it.selretor.util.Log;

public class ArMarkersDisplay {

	protected static final float PADDING = 4.0f;
	protected static final float FOCUS_PADDING = 6.0f;
	private static final float TEXT_SIZE = 12.0f;
	private static final int BOX_BODY_COLOR = 0xccffffff;
	private static final int TEXT_COLOR = 0xff000000;
	protected static final int MIN_TOUCH_SIZE = 40;

	/**
	 * Density factor densityDpi / 160: on a 320 dpi screen it is 2 and PADDING becomes 8 px.
	 */
	protected float mScale = 0.0f;
	protected float mPadding = 0.0f;
	protected float mFocusPadding = 0.0f;
	protected float mTextSize = 0.0f;
	protected float mSemiTouchSize = 0.0f;
	/**
	 * Half the view angles, in degrees; a marker is drawn only if its angular offset lies within
	 * these.
	 */
	protected float mMaxAzimuth = 0.0f;
	protected float mMaxElevation = 0.0f;

	protected String mFocusedMarkerId = null;
	protected Bitmap mFocusMarker = null;
	protected Paint mBoxBodyPaint = null;
	protected Paint mPaint = null;
	protected Rect mTitleRect = new Rect();
	protected Rect mDistanceRect = new Rect();
	protected RectF mRectF = new RectF();

	/*
	 * Constructors
	 */

	public ArMarkersDisplay() {
	}

	/*
	 * Public methods
	 */

	public void init(DisplayMetrics metrics, float horizontalViewAngle,
			float verticalViewAngle, Bitmap focusMarker) {
		mScale = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		mPadding = PADDING * mScale;
		mFocusPadding = FOCUS_PADDING * mScale;
		mTextSize = TEXT_SIZE * mScale;
		mSemiTouchSize = 0.5f * MIN_TOUCH_SIZE * mScale;
		mMaxAzimuth = 0.5f * horizontalViewAngle;
		mMaxElevation = 0.5f * verticalViewAngle;

		Log.vv("MarkersDisplay: " + "Max azimuth: " + mMaxAzimuth
				+ ", max elevation: " + mMaxElevation);

		mBoxBodyPaint = new Paint();
		mBoxBodyPaint.setAntiAlias(true);
		mBoxBodyPaint.setColor(BOX_BODY_COLOR);
		mBoxBodyPaint.setStyle(Paint.Style.FILL);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(TEXT_COLOR);
		mPaint.setTextSize(mTextSize);

		mFocusMarker = focusMarker;
	}

	public void setFocusedMarkerId(String focusedMarkerId) {
		mFocusedMarkerId = focusedMarkerId;
	}

	public void draw(Canvas canvas, ArMarker[] markers, IconBucket iconBucket,
			float[] orientation, float range) {
		if ((markers == null) || (orientation == null)) {
			return;
		}

		ArMarker marker;
		float azimuthDiff;
		float elevationDiff;
		float top;
		float left;
		Bitmap icon;
		int i;
		int focusedMarkerIndex = -1;
		float centerX;
		float centerY;
		float iconSize;
		float halfSize;
		float textWidth;
		float textHeight;
		String title;
		String distance;

		// The focused marker is skipped in the main pass and drawn last (i == -1) so it is on top
		for (i = markers.length - 1; i >= -1; --i) {
			if (i >= 0) {
				marker = markers[i];

				if ((mFocusedMarkerId != null)
						&& mFocusedMarkerId.equals(marker.getId())) {
					focusedMarkerIndex = i;
	
					continue;
				}
			} else {
				if ((mFocusedMarkerId == null) || (focusedMarkerIndex < 0)) {
					continue;
				}

				marker = markers[focusedMarkerIndex];
			}

			// 57.29578 converts the orientation angles from radians to degrees so they compare
			// with the marker's angles; index 0 is used for azimuth and index 1 for elevation.
			azimuthDiff = angleDiff(marker.getAzimuth(), 57.29578f * orientation[0]);
			elevationDiff = angleDiff(marker.getElevation(), 57.29578f * orientation[1]);

			// Skipped markers (here or for a missing icon) get empty bounds, so a tap where they
			// were last drawn misses them.
			if ((Math.abs(azimuthDiff) > mMaxAzimuth)
					|| (Math.abs(elevationDiff) > mMaxElevation)
					|| (marker.getDistance() > range)) {
				marker.getBounds().setEmpty();
				continue;
			}

			icon = iconBucket.getIcon(marker.getIconId(), "xlarge",
					"defaultArIcon");

			if (icon == null) {
				Log.ee(
						"ArMarkersDisplay: Can't retrieve icon for POI: "
						+ marker.getId());

				marker.getBounds().setEmpty();
				continue;
			}

			centerX = canvas.getWidth() / 2;
			centerY = canvas.getHeight() / 2;
			// The offset is linear across the half screen: on an 800 px wide canvas with
			// mMaxAzimuth 30, an azimuth difference of 15 gives 400 + 15 * 400 / 30 = 600. Y is
			// subtracted so higher elevations appear higher.
			centerX += azimuthDiff * centerX / mMaxAzimuth;
			centerY -= elevationDiff * centerY / mMaxElevation;
			iconSize = distanceToIconSize(marker.getDistance(), range);
			halfSize = 0.5f * iconSize;

			if ((mFocusedMarkerId != null)
					&& mFocusedMarkerId.equals(marker.getId())) {
				// The focus frame is 1.38 times the icon size, centred on the same point, and
				// drawn first so the icon sits on it.
				top = centerY - halfSize * 1.38f;
				left = centerX - halfSize * 1.38f;
				mRectF.set(left, top, left + iconSize * 1.38f, top + iconSize * 1.38f);
				canvas.drawBitmap(mFocusMarker, null, mRectF, null);
			}

			top = centerY - halfSize;
			left = centerX - halfSize;
			mRectF.set(left, top, left + iconSize, top + iconSize);
			canvas.drawBitmap(icon, null, mRectF, null);

			// For small icons the touch bounds grow to a square of MIN_TOUCH_SIZE scaled pixels;
			// the label never becomes part of the hit area.
			if (halfSize < mSemiTouchSize) {
				mRectF.set(centerX - mSemiTouchSize, centerY - mSemiTouchSize,
						centerX + mSemiTouchSize, centerY + mSemiTouchSize);
			}

			marker.setBounds(mRectF);

			title = marker.getTitle();
			mPaint.getTextBounds(title, 0, title.length(), mTitleRect);
			// Markers without a vector get an empty distance line.
			distance = marker.hasVector() ? LocationUtil.formatDistance(marker
					.getDistance()) : "";
			mPaint.getTextBounds(distance, 0, distance.length(), mDistanceRect);

			textWidth = mTitleRect.width();

			if (mDistanceRect.width() > textWidth) {
				textWidth = mDistanceRect.width();
			}

			// The box holds two text lines and is as wide as the wider line plus padding on each
			// side.
			textHeight = 2.0f * mTextSize;
			left = centerX - 0.5f * textWidth - mPadding;
			top = centerY + halfSize + mPadding;

			canvas.drawRect(left, top, left + textWidth + 2.0f * mPadding, top
					+ textHeight + 2.0f * mPadding, mBoxBodyPaint);

			left = centerX - mTitleRect.width() / 2;
			top += mTextSize + 0.5f * mPadding;

			canvas.drawText(title, left, top, mPaint);

			left = centerX - mDistanceRect.width() / 2;
			top += mTextSize;

			canvas.drawText(distance, left, top, mPaint);
		}
	}

	/*
	 * Protected methods
	 */

	protected float distanceToIconSize(float distance, float range) {
		// The distance is clamped to [range / 400, range], so the scale runs from 1.2 + ln 20 / 3
		// ≈ 2.2 down to 1.2 - ln 20 / 3 ≈ 0.2. At range / 20 the log is 0, the scale is 1.2 and
		// the icon is 86.4 scaled pixels; at full range it is about 14.5.
		float relDistance = Math.min(Math.max(distance, range / 400.0f), range);
		float scale = (float) (1.2 - Math.log(relDistance * 20.0f / range) / 3.0);

		return scale * 72.0f * mScale;
	}

	protected float angleDiff(float a1, float a2) {
		// Wraps the difference into [-180, 180] with a single correction of 360, which holds when
		// the raw difference lies within ±540. Example: 350 - 10 = 340 becomes -20.
		float diff = a1 - a2;

		if ((diff >= -180.0f) && (diff <= 180.0f)) {
			return diff;
		} else if (diff < -180.0f) {
			return diff + 360.0f;
		} else {
			return diff - 360.0f;
		}
	}

}
