/*
 * Deletes a local dir tree on a background thread and reports the result to a Listener on the main
 * thread. An IOException is logged and reported as false.
 */
package it.selretor.etc.db;

import android.os.AsyncTask;

import it.selretor.util.Files;
import it.selretor.util.Log;

import java.io.File;
import java.io.IOException;

public class ObjUninstaller extends AsyncTask<File, Long, Boolean>
{
	protected Listener	mListener	= null;




	public ObjUninstaller(
							final Listener listener )
	{
		mListener = listener;
	}




	@Override
	protected Boolean doInBackground(
										final File... dirs )
	{
		try
		{
			// Only the first dir passed to execute is removed.
			Files.removeTree( dirs[0] );
			return true;
		}
		catch( final IOException ex )
		{
			Log.ee( "ObjUninstaller: Failed uninstalling objs; error = " + ex.getMessage() );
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

	public static class Listener
	{
		public void onFinished(
								final boolean ok )
		{}
	}
}
