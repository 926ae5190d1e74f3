/*
 * Stacks a camera preview, or a still picture chosen in the default shared preferences, under an
 * ArView overlay, and forwards sensor, location, object, range, icon and focus updates to that
 * overlay. activate builds the layers and must come before the update methods, which do nothing
 * while no overlay exists; deactivate removes the layers and releases the camera. takeScreenshot
 * sets a picture size and takes a JPEG. handleJpegTaken scales and crops that JPEG to this view,
 * paints a drawing-cache capture of the given top view over it and hands the result to the
 * listener passed to activate.
 */
package it.selretor.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.AlertDialogBuilder;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;

public class ArMainView extends FrameLayout {

	/**
	 * Callbacks with empty default bodies, so a caller overrides only the events it needs; the
	 * instance given to activate is passed on to ArView as well.
	 */
	public static class Listener {

		public void onScreenshotTaken(Bitmap screenshot) {
		}

		public void onPoiTouched(String poiId) {
		}

	}

	/**
	 * Fallback field-of-view angles in degrees, kept when the camera is not opened (still-picture
	 * mode or a failed open) and then given to ArView.
	 */
	private static final float DEFAULT_HORIZONTAL_VIEW_ANGLE = 60.0f;
	private static final float DEFAULT_VERTICAL_VIEW_ANGLE = 30.0f;
	/**
	 * Lower bounds for the picture size chosen by setBestCameraPictureSize.
	 */
	private static final int MIN_PICTURE_WIDTH = 600;
	private static final int MIN_PICTURE_HEIGHT = 400;

	private Context mContext = null;
	private Camera mCamera = null;
	private CameraPreview mCameraPreview = null;
	private float mHorizontalViewAngle = DEFAULT_HORIZONTAL_VIEW_ANGLE;
	private float mVerticalViewAngle = DEFAULT_VERTICAL_VIEW_ANGLE;
	private StillPictureView mStillPictureView = null;
	private ArView mArView = null;

	private Listener mListener = null;

	/*
	 * Constructors
	 */

	public ArMainView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Log.vv("ArMainView: Instantiating");

		mContext = context;
	}

	/*
	 * Public methods
	 */

	public void activate(IconBucket iconBucket, int range, Listener listener) {
		Log.vv("ArMainView: Activating; range: " + range);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// The still-picture branch never opens the camera, so mCamera stays null and
		// takeScreenshot returns early in this mode.
		if (prefs.getBoolean("useStillPicture", false)) {
			String picture = prefs.getString("stillPicture", "picture.png");

			mStillPictureView = new StillPictureView(mContext,
					"/still-pictures", picture);
			addView(mStillPictureView);
		} else {
			// The camera is opened before ArView is built because openCamera replaces the default
			// view angles with the camera's own, and ArView receives them in its constructor.
			openCamera();

			mCameraPreview = new CameraPreview(mContext, mCamera);
			addView(mCameraPreview);
		}

		// Added after the background layer so it is drawn on top of it.
		mArView = new ArView(mContext, iconBucket, range,
				mHorizontalViewAngle, mVerticalViewAngle, listener);
		addView(mArView);

		mListener = listener;
	}

	public void deactivate() {
		// Views are removed before the camera is released; afterwards the null fields turn the
		// update methods into no-ops until the next activate.
		removeAllViews();
		closeCamera();

		mStillPictureView = null;
		mCameraPreview = null;
		mArView = null;

		Log.vv("ArMainView: Deactivated");
	}

	public void takeScreenshot(final View arTopView) {
		Log.vv("ArMainView: Taking screenshot");

		// Screenshots need a live camera, so in still-picture mode, or when the camera could not
		// be opened, this returns without calling the listener.
		if (mCameraPreview == null || mCamera == null) {
			return;
		}

		// The picture size is set just before each capture; if no size can be chosen this throws
		// out of takeScreenshot.
		setBestCameraPictureSize();

		// Only the JPEG callback is given; the shutter, raw and postview stages get no callback.
		mCamera.takePicture(null, null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				handleJpegTaken(data, camera, arTopView);
			}

		});
	}

	/**
	 * Each update method below forwards to the overlay only while one exists, so calls before
	 * activate or after deactivate are ignored and getNumObjsWithinRange reports 0.
	 */
	public void updateSensorValues(float[] values) {
		if (mArView != null) {
			mArView.updateSensorValues(values);
		}
	}

	public void updateUserLocation(Location location, float baseAltitude) {
		if (mArView != null) {
			mArView.updateUserLocation(location, baseAltitude);
		}
	}

	public void updateObjs(Obj[] objs, float baseAltitude) {
		if (mArView != null) {
			mArView.updateObjs(objs, baseAltitude);
		}
	}

	public int getNumObjsWithinRange() {
		return mArView != null ? mArView.getNumObjsWithinRange() : 0;
	}

	public void updateRange(int range) {
		if (mArView != null) {
			mArView.updateRange(range);
		}
	}

	public void updateIcon(String iconId) {
		if (mArView != null) {
			mArView.updateIcon(iconId);
		}
	}

	public void updateFocusedObj(String objId) {
		if (mArView != null) {
			mArView.updateFocusedObj(objId);
		}
	}

	/*
	 * Protected methods
	 */

	protected void handleJpegTaken(byte[] jpegImage, Camera camera,
			View arTopView) {
		Log.vv("ArMainView: JPEG image received, size: " + jpegImage.length);

		final Bitmap cameraImage = BitmapFactory.decodeByteArray(jpegImage, 0,
				jpegImage.length);

		Log.vv("ArMainView: Camera image size: " + cameraImage.getWidth() + "x"
				+ cameraImage.getHeight());

		// The camera image is scaled to this view's width with its aspect ratio kept, then cropped
		// to the view's height around the vertical centre. Example: a 640x480 JPEG in an 800x480
		// view scales to 800x600, y = (600 - 480) / 2 = 60, and rows 60 to 539 are kept. The crop
		// needs the scaled height to be at least the view height.
		int outWidth = getWidth();
		int outHeight = outWidth * cameraImage.getHeight()
				/ cameraImage.getWidth();
		Bitmap scaledImage = Bitmap.createScaledBitmap(cameraImage, outWidth,
				outHeight, true);

		Log.vv("ArMainView: Scaled image size: " + scaledImage.getWidth() + "x"
				+ scaledImage.getHeight());

		int x = 0;
		int y = (outHeight - getHeight()) / 2;
		int width = getWidth();
		int height = getHeight();
		Bitmap croppedCameraImage = Bitmap.createBitmap(scaledImage, x, y,
				width, height);

		Log.vv("ArMainView: Cropped image size: "
				+ croppedCameraImage.getWidth() + "x"
				+ croppedCameraImage.getHeight());

		// A mutable copy is made because the Canvas below draws into it.
		Bitmap targetImage = croppedCameraImage.copy(
				croppedCameraImage.getConfig(), true);

		// The drawing cache is on only long enough to read the top view's rendering; createBitmap
		// copies it so the image is still usable after the cache is turned off.
		arTopView.setDrawingCacheEnabled(true);
		Bitmap arImageWithBg = Bitmap.createBitmap(arTopView
				.getDrawingCache());
		arTopView.setDrawingCacheEnabled(false);

		Log.vv("ArMainView: AR image size: " + arImageWithBg.getWidth() + "x"
				+ arImageWithBg.getHeight());

		Canvas canvas = new Canvas();
		canvas.setBitmap(targetImage);
		// With an identity matrix the overlay is painted from the top-left corner at its own size
		// over the camera image.
		canvas.drawBitmap(arImageWithBg, new Matrix(), null);

		mListener.onScreenshotTaken(targetImage);

		// Only the intermediate bitmaps are recycled here; targetImage has been handed to the
		// listener and is left alone.
		cameraImage.recycle();
		scaledImage.recycle();

		Log.vv("ArMainView: Restarting preview");

		// Taking a picture stops the preview on this camera API, so it is restarted here for the
		// live view.
		camera.startPreview();
	}

	protected void openCamera() {
		try {
			Log.vv("ArMainView: Opening camera");

			mCamera = Camera.open();

			// A null result is turned into an exception so it takes the same path as any other
			// open failure: the error is logged and an error dialog is shown instead of
			// propagating.
			if (mCamera == null) {
				throw new RuntimeException("Camera unavailable");
			}

			Camera.Parameters params = mCamera.getParameters();
			Camera.Size previewSize = params.getPreviewSize();
			Camera.Size pictureSize = params.getPictureSize();

			mHorizontalViewAngle = params.getHorizontalViewAngle();
			mVerticalViewAngle = params.getVerticalViewAngle();

			Log.vv("ArMainView: Camera preview size: " + previewSize.width
					+ "x" + previewSize.height + ", picture size: "
					+ pictureSize.width + "x" + pictureSize.height
					+ ", horizontal view angle: " + mHorizontalViewAngle
					+ ", vertical view angle: " + mVerticalViewAngle);
		} catch (Exception e) {
			Log.ee("ArMainView: Error while opening camera; "
					+ e.toString());

			AlertDialogBuilder.showError(mContext, R.string.message_camera_unavailable,
					null);
		}
	}

	protected void closeCamera() {
		// The null check lets this run when no camera was opened, and clearing mCamera makes a
		// second call do nothing.
		if (mCamera != null) {
			mCamera.release();
		}

		mCamera = null;
	}

	protected void setBestCameraPictureSize() {
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size previewSize = params.getPreviewSize();
		Camera.Size defaultPictureSize = params.getPictureSize();

		Log.vv("ArMainView: Camera preview size: " + previewSize.width + "x"
				+ previewSize.height + ", picture size: "
				+ defaultPictureSize.width + "x" + defaultPictureSize.height);

		// Example with supported sizes 2048x1536, 1280x960, 640x480 and 320x240 in that order: the
		// first is taken while the best is 0x0. Then 1280x960 and 640x480 each replace it, because
		// both sides shrink and stay at or above 600x400. 320x240 is rejected, leaving 640x480.
		// The result depends on the order of the list.
		int bestWidth = 0;
		int bestHeight = 0;

		// Pick the smallest supported size that is still at least the minimum size; a smaller one
		// only until such a size comes
		for (Camera.Size pictureSize : params.getSupportedPictureSizes()) {
			if ((bestWidth < MIN_PICTURE_WIDTH) || (bestHeight < MIN_PICTURE_HEIGHT)
					|| ((pictureSize.width < bestWidth)
							&& (pictureSize.width >= MIN_PICTURE_WIDTH)
							&& (pictureSize.height < bestHeight) && (pictureSize.height >= MIN_PICTURE_HEIGHT))) {
				bestWidth = pictureSize.width;
				bestHeight = pictureSize.height;
			}
		}

		// bestWidth stays 0 only when the list yields no size with a non-zero width, such as an
		// empty list.
		if (bestWidth == 0) {
			throw new RuntimeException("No reasonable camera picture size found");
		}

		Log.vv("ArMainView: Setting picture size to: " + bestWidth + "x"
				+ bestHeight);

		params.setPictureSize(bestWidth, bestHeight);
		mCamera.setParameters(params);
	}

}
