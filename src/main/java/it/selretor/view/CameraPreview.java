package it.selretor.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.selretor.util.Log;

import java.io.IOException;

/**
 * Surface view showing the live preview of a camera.
 * 
 * The preview starts when the surface exists and stops when it goes; a null camera shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	Camera			mCamera = null;

	
	
	/**
	 * Built-in construction.
	 * 
	 * @param context The caller's context.
	 * @param camera The opened camera, or null.
	 */
	public CameraPreview(Context context, Camera camera) {
		super(context);

		mCamera = camera;
		getHolder().addCallback(this);
	}
	

	
	/*
	 * Callback supported by surface holder.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.ee("CameraPreview: Error while starting preview; " + e.toString());
		}
	}
	
	
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera itself is released by its owner.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
