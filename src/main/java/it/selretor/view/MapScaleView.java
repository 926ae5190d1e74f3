package it.selretor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class MapScaleView extends View {
	private static final int	LINE_BACKGROUND_COLOR	= 0x80000000;
	private static final int	LINE_COLOR				= 0xffffffff;
	private static final int	TEXT_BACKGROUND_COLOR	= 0xccffffff;
	private static final int	TEXT_COLOR				= 0xff000000;
	private static final int	COPYRIGHTS_COLOR		= 0xff404040;
	private static final int	TEXT_HEIGHT				= 12;
	private static final int	COPYRIGHTS_TEXT_HEIGHT	= 10;
	private String		mLabel = "-";
	private int			mLength = 100;
	private String		mCopyrights = "";
	private float		mScale = 1.0f;
	private Paint		mLineBgPaint = null;
	private Paint		mLinePaint = null;
	private Paint		mTextBgPaint = null;
	private Paint		mTextPaint = null;
	private Paint		mCopyrightsPaint = null;
	private Path		mLinePath = null;
	private Rect		mTextRect = null;
	private RectF		mTextBgRect = null;
	private Rect		mCopyrightsRect = null;
	
	
	
	public MapScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// For example, densityDpi 320 divided by the default 160 gives 2.0, so the 4-pixel
		// background stroke becomes 8 pixels.
		mScale	= context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;	// To ensure drawings will scale with screen-density.

		mLineBgPaint				= new Paint();		// Init view to be displayed.
		mLineBgPaint.setAntiAlias(true);
		mLineBgPaint.setColor(LINE_BACKGROUND_COLOR);
		mLineBgPaint.setStyle(Paint.Style.STROKE);
		mLineBgPaint.setStrokeJoin(Paint.Join.MITER);
		mLineBgPaint.setStrokeWidth(4.0f * mScale);
		
		mLinePaint					= new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(LINE_COLOR);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeJoin(Paint.Join.MITER);
		mLinePaint.setStrokeWidth(2.0f * mScale);
		
		// Copies the background line paint to keep its anti-aliasing, then switches to fill for
		// the label box.
		mTextBgPaint				= new Paint(mLineBgPaint);
		mTextBgPaint.setColor(TEXT_BACKGROUND_COLOR);
		mTextBgPaint.setStyle(Paint.Style.FILL);
		
		mTextPaint					= new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(TEXT_COLOR);
		mTextPaint.setTextSize(TEXT_HEIGHT * mScale);
		
		mCopyrightsPaint			= new Paint();
		mCopyrightsPaint.setAntiAlias(true);
		mCopyrightsPaint.setColor(COPYRIGHTS_COLOR);
		mCopyrightsPaint.setTextSize(COPYRIGHTS_TEXT_HEIGHT * mScale);
		
		mLinePath					= new Path();		// Init temporary objects for draw.
		mTextRect					= new Rect();
		mTextBgRect					= new RectF();
		mCopyrightsRect				= new Rect();
	}
	
	
	
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		int width	= getWidth();
		int height	= getHeight();
		
		mLinePath.reset();		// Establish start and end point.
		// The bar ends 20 density-scaled pixels from the right and bottom edges. For width 480,
		// length 100 and scale 2: left = 480 - 100 - 40 = 340 and right = 440.
		float left	= width - mLength - 20 * mScale;
		float right	= width - 20 * mScale;
		float bottom	= height - 20 * mScale;
		// The path runs up-tick, baseline, up-tick. Drawing it first with the wider dark stroke
		// and then with the thinner white one gives the white line a dark outline.
		mLinePath.moveTo(left, bottom - 10 * mScale);
		mLinePath.lineTo(left, bottom);
		mLinePath.lineTo(right, bottom);
		mLinePath.lineTo(right, bottom - 10 * mScale);
		canvas.drawPath(mLinePath, mLineBgPaint);
		canvas.drawPath(mLinePath, mLinePaint);
		
		mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextRect);		// Draw distance label.
		// The subtraction is integer division, so the result is truncated. For length 100 and text
		// width 37, margin = 63 / 2 = 31. If the text is wider than the bar, margin is negative
		// and the label extends past the left end.
		float margin = (mLength - mTextRect.width()) / 2;
		// The box is padded 4 scaled pixels on each side of the text. It reaches from the text
		// height plus 6 above the baseline down to 4 above it.
		mTextBgRect.set(left + margin - 4 * mScale, bottom - mTextRect.height() - 6 * mScale, left + margin + mTextRect.width() + 4 * mScale, bottom - 4 * mScale);
		canvas.drawRect(mTextBgRect, mTextBgPaint);
		canvas.drawText(mLabel, left + margin, bottom - 5 * mScale, mTextPaint);
		
		if (mCopyrights.length() > 0) {		// Draw copyrights.
			mCopyrightsPaint.getTextBounds(mCopyrights, 0, mCopyrights.length(), mCopyrightsRect);
			canvas.drawText(mCopyrights, right - mCopyrightsRect.width(), bottom + 14 * mScale, mCopyrightsPaint);
		}
		
		canvas.restore();
	}
	
	
	
	/**
	 * Update data displayed by this view.
	 * 
	 * @param label Text describing the distance scaled by line length, formatted in meters or kilometers.
	 * @param length Line length in device pixels.
	 * @param copyrights Copyrights to display at the right of the scale.
	 */
	public void setValues(String label, int length, String copyrights) {
		if (copyrights == null) {
			copyrights	= "";
		}
		// Invalidates only when something differs, which avoids repainting when the same values
		// are set repeatedly.
		if (!label.equals(mLabel) || length != mLength || !copyrights.equals(mCopyrights)) {
			mLabel		= label;
			mLength		= length;
			mCopyrights	= copyrights;
			invalidate();
		}
	}
}
