package it.selretor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.selretor.util.Files;

import java.io.File;
import java.io.IOException;

/**
 * Surface view used to draw a still picture.
 * 
 * The picture is loaded from a local directory and stretched to fill the whole surface when it is created.
 */
public class StillPictureView extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder	mHolder = null;
	String			mPictureDirname = null;
	String			mPictureFilename = null;
	

	
	/**
	 * Construction from XML.
	 * 
	 * @param context The caller's context.
	 * @param attrs Attributes defined on the view in XML.
	 */
	public StillPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	
	/**
	 * Built-in construction.
	 * 
	 * @param context The caller's context.
	 * @param dirname Local dir where the picture resides.
	 * @param filename File name of the picture.
	 */
	public StillPictureView(Context context, String dirname, String filename) {
		super(context);

		// Only this constructor registers the callback, so only views built here draw the picture.
		mHolder	= getHolder();
		mHolder.addCallback(this);
		
		mPictureDirname		= dirname;
		mPictureFilename	= filename;
	}
	

	
	/*
	 * Callback supported by surface holder.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		File picDir = null;
		
		try {
			picDir = Files.getLocalDir(mPictureDirname);
		} catch (IOException e) {
			// Directory not available: nothing is drawn.
		}
		if (picDir != null) {
			// A missing or undecodable file yields null and leaves the surface untouched.
			Bitmap bitmap = BitmapFactory.decodeFile((new File(picDir, mPictureFilename)).getPath());
			
			if (bitmap != null) {
				Canvas canvas = holder.lockCanvas();
							
				// A null source rectangle takes the whole bitmap, and the destination is the full
				// canvas, so the aspect ratio is not kept.
				canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
				// Posting releases the lock taken above. The picture is drawn only once, when the
				// surface is created, since surfaceChanged does nothing.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
