/*
 * Unzips a zip file from local storage into a local dir on a background thread and reports the
 * outcome to a Listener on the main thread. execute takes the zip file name, then the target dir
 * name; the dir is created if needed. An IOException is logged and reported as onFinished(false);
 * after cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener gets
 * onCanceled.
 */
package it.selretor.etc.db;

import android.os.AsyncTask;

import it.selretor.util.Files;
import it.selretor.util.Log;
import it.selretor.util.ZipFiles;

import java.io.File;
import java.io.IOException;

public class ObjInstaller extends AsyncTask<String, Long, Boolean>
{
	protected Listener	mListener	= null;




	public ObjInstaller(
						final Listener listener )
	{
		mListener = listener;
	}




	@Override
	protected Boolean doInBackground(
										final String... strings )
	{
		try
		{
			final String zip_filename = strings[0];
			final String local_dirname = strings[1];
			final File in_file = Files.getLocalFile( zip_filename );
			final File out_dir = Files.getLocalDir( local_dirname, true );
			ZipFiles.extract( in_file, out_dir, new ZipFiles.Canceler()
			{
				@Override
				public boolean shallCancel()
				{
					return ObjInstaller.this.isCancelled();
				}
			} );
			return true;
		}
		catch( final IOException ex )
		{
			Log.ee( "ObjInstaller: Failed installing objs; error = " + ex.getMessage() );
			return false;
		}
	}




	@Override
	protected void onPostExecute(
									final Boolean b )
	{
		mListener.onFinished( b );
		super.onPostExecute( b );
	}




	@Override
	protected void onCancelled()
	{
		mListener.onCanceled();
		super.onCancelled();
	}




	public void cancel()
	{
		// The thread is not interrupted; stopping relies on the canceler passed to
		// ZipFiles.extract.
		super.cancel( false );
	}

	/**
	 * Empty defaults, so a caller overrides only the callbacks it needs.
	 */
	public static class Listener
	{
		public void onFinished(
								final boolean ok )
		{}




		public void onCanceled()
		{}
	}
}
