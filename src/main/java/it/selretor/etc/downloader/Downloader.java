/*
 * Runs downloads one at a time on its own looper thread and hands each finished request back to
 * the thread that built the Downloader. request posts an AbstractData to the worker's handler. The
 * worker runs download with the shared FileCache and a canceler tied to shutdown, then posts the
 * data to the response handler, which calls deliver unless cancelAndQuit has begun. The state
 * field orders startup and shutdown: request waits until the worker is active, and a Downloader
 * that is quitting or has quit drops new requests.
 */
package it.selretor.etc.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.selretor.etc.cache.FileCache;
import it.selretor.util.Log;

public class Downloader extends Thread
{
	private static final int				DOWNLOAD_REQUEST	= 1;
	private static final int				DOWNLOADED_DATA		= 2;
	private static final int				STATE_INACTIVE		= 1;
	private static final int				STATE_ACTIVATING	= 2;
	private static final int				STATE_ACTIVE		= 3;
	private static final int				STATE_DEACTIVATING	= 4;
	private static final int				STATE_DEACTIVATED	= 5;
	private FileCache						mCache				= null;
	private volatile Downloader.RequestHandler	mRequestHandler		= null;
	private Downloader.ResponseHandler		mResponseHandler	= null;
	/**
	 * Volatile since the caller and worker threads both read and write it; the checks compare by
	 * the numeric order of the STATE constants.
	 */
	private volatile int					mState				= 0;




	public static class TagListener
	{
		public void onDone()
		{}
	}

	public static class FileListener
	{
		public void onDownloaded(
									final FileData data )
		{}
	}

	public static class TextListener
	{
		public void onDownloaded(
									final TextData data )
		{}
	}

	public static class ImageListener
	{
		public void onDownloaded(
									final ImageData data )
		{}
	}

	private class RequestHandler extends Handler
	{
		@Override
		public void handleMessage(
									final Message request_msg )
		{
			final AbstractData data = ( AbstractData )request_msg.obj;
			data.download( mCache, new AbstractData.Canceler()
			{
				@Override
				public boolean isCanceled()
				{
					// Read by readData implementations that poll it, such as the FileData copy
					// loop, so a running download can stop once cancelAndQuit sets the state.
					return mState >= STATE_DEACTIVATING;
				}
			} );
			final Message response_msg = Message.obtain();
			response_msg.what = DOWNLOADED_DATA;
			response_msg.obj = data;
			mResponseHandler.sendMessage( response_msg );
		}
	}

	private class ResponseHandler extends Handler
	{
		@Override
		public void handleMessage(
									final Message response_msg )
		{
			final AbstractData data = ( AbstractData )response_msg.obj;
			// Results that arrive after cancelAndQuit are dropped, so no listener is called during
			// shutdown.
			if( mState < STATE_DEACTIVATING )
				data.deliver();
		}
	}




	public Downloader(
						final FileCache cache )
	{
		super();
		mCache = cache;
		mState = STATE_INACTIVE;
		// Created on the constructing thread, so responses and deliver run there; that thread
		// needs a Looper.
		mResponseHandler = new ResponseHandler();
		Log.vv( "Downloader: Activating" );
		start();
	}




	public void request(
						final AbstractData data )
	{
		if( data == null )
			throw new IllegalArgumentException( "Downloader: Null data" );
		// Sleeps in 10 ms steps until run has created the request handler, so the caller blocks
		// briefly right after construction.
		while( mState < STATE_ACTIVE )
			try
			{
				Thread.sleep( 10 );
			}
			catch( final InterruptedException ex )
			{}
		if( mState > STATE_ACTIVE )
			return;

		if( mRequestHandler != null )
		{
			Log.vv( "Downloader: Requested download; data: " + data.toString() );
			final Message msg = Message.obtain();
			msg.what = DOWNLOAD_REQUEST;
			msg.obj = data;
			mRequestHandler.sendMessage( msg );
		}
	}




	public void cancelAndQuit()
	{
		Log.vv( "Downloader: Deactivating" );
		if( mState >= STATE_DEACTIVATING )
			return;
		mState = STATE_DEACTIVATING;
		if( mRequestHandler != null )
		{
			// Drops queued requests; the one in progress still finishes, but ResponseHandler won't
			// deliver it.
			mRequestHandler.removeMessages( DOWNLOAD_REQUEST );
			mRequestHandler.getLooper().quit();
		}
	}




	@Override
	public void run()
	{
		// cancelAndQuit may have run before the thread started.
		if( mState == STATE_DEACTIVATING )
		{
			mState = STATE_DEACTIVATED;
			return;
		}
		mState = STATE_ACTIVATING;
		super.setName( getClass().getName() );
		Looper.prepare();
		mRequestHandler = new RequestHandler();
		// cancelAndQuit may have run while the looper was being prepared.
		if( mState == STATE_DEACTIVATING )
		{
			mState = STATE_DEACTIVATED;
			return;
		}
		mState = STATE_ACTIVE;
		Log.vv( "Downloader: Entering loop" );
		Looper.loop();
		Log.vv( "Downloader: Exited loop" );
		mState = STATE_DEACTIVATED;
	}




	protected static String stateToString(
			final int state )
	{
		switch( state )
		{
		case STATE_INACTIVE:
			return "Inactive";
		case STATE_ACTIVATING:
			return "Activating";
		case STATE_ACTIVE:
			return "Active";
		case STATE_DEACTIVATING:
			return "Deactivating";
		case STATE_DEACTIVATED:
			return "Deactivated";
		}
		return "?";
	}
}
