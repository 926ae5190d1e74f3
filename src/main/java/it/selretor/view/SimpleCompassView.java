package it.selretor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import it.jalnozo.etc.viewer.R;

/**
 * A simple compass that does not autorotate.
 * 
 * The compass simply shows the angle of deflection of the device Y-axis from magnetic north in degrees.
 */
public class SimpleCompassView extends FrameLayout {
	private float	mAzimuth = 0.0f;		///< Azimuth used to draw the view.
	private Bitmap	mNeedleBitmap = null;
	private Paint	mNeedlePaint = null;
	private Matrix	mMatrix = null;
	
	
	
	/**
	 * Construction.
	 * 
	 * @param context The caller's context.
	 * @param attrs Attributes defined on the view in XML.
	 */
	public SimpleCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_case);
		// A ViewGroup skips onDraw unless it has a background, so this case image is also what
		// gets the needle drawn.
		setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));

		mNeedleBitmap	= BitmapFactory.decodeResource(getResources(), R.drawable.compass_needle);
		mNeedlePaint	= new Paint();
		mNeedlePaint.setAntiAlias(true);
		mNeedlePaint.setFilterBitmap(true);

		mMatrix	= new Matrix();		// Matrix used to draw the rotated needle.
	}
	
	
	
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		// Draw needle at the center.
		
		// The laid-out size, whatever the layout params ask (match_parent, wrap_content or exact)
		int viewWidth	= getWidth();
		int viewHeight	= getHeight();
		int bmpWidth	= mNeedleBitmap.getWidth();
		int bmpHeight	= mNeedleBitmap.getHeight();
		
		mMatrix.reset();		// Rotate view around center point of view, after centering bitmap.
		// Example: a 200x200 view with a 40x160 needle is translated by 80, 20 and then rotated
		// about 100, 100.
		mMatrix.postTranslate((viewWidth - bmpWidth) / 2.0f, (viewHeight - bmpHeight) / 2.0f);			
		// Negative so the needle turns against the device. At azimuth 90 it is turned 90 degrees
		// counterclockwise and stays on north.
		mMatrix.postRotate(-mAzimuth, viewWidth / 2.0f, viewHeight / 2.0f);	
		canvas.drawBitmap(mNeedleBitmap, mMatrix, mNeedlePaint);
		
		canvas.restore();
	}
	

	
	/**
	 * Update view to display a new azimuth (rotation around center).
	 * 
	 * @param azimuth New azimuth in degrees; this represents the angle of deflection of the device Y-axis from magnetic north.
	 */
	public void setAzimuth(float azimuth) {
		// Unchanged values skip the redraw.
		if (azimuth != mAzimuth) {
			mAzimuth	= azimuth;
			invalidate();
		}
	}
}
