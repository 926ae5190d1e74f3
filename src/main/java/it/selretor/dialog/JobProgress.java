/*
 * Shows a spinner dialog while a job runs and closes it when the job ends. jobStarts opens the
 * dialog only if none is tracked. jobFinished and dismiss close it, while jobFailed and jobVoid
 * close it and then show an error or info alert. mProgressDialog is the shared state: each of
 * these paths, and a user cancel, sets it back to null so that the next jobStarts creates a fresh
 * dialog.
 */
package it.selretor.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import it.jalnozo.etc.viewer.R;

public class JobProgress
{
	public static class Listener
	{
		/**
		 * A default no-op, so callers override only onCancel.
		 */
		public void onCancel() {}
	}
	
	private Context				mContext;
	private ProgressDialog		mProgressDialog;
	private Listener			mListener;
	
	public JobProgress(Context context)
	{
		mContext			= null;
		mProgressDialog		= null;
		mListener			= null;
		
		mContext = context;
	}

	public void jobStarts(int msgId)
	{
		jobStarts(msgId, null);
	}
	
	public void jobStarts(int msgId, Listener listener)
	{
		// The listener is replaced even while a dialog is already showing, and that dialog keeps
		// its old message. Its cancel handler reads mListener at cancel time, which may be null.
		mListener = listener;
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getResources().getString(msgId));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Only a job started with a listener can be cancelled by the user; without one, the
			// spinner stays until the code closes it.
			if (mListener != null)
			{
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							Toast.makeText(mContext, R.string.notice_operation_canceled, Toast.LENGTH_SHORT).show();
							if (mListener != null)
								mListener.onCancel();
							mProgressDialog = null;
						}
					}
				);
			}
			else
			{
				mProgressDialog.setCancelable(false);
			}
			try
			{
				mProgressDialog.show();
			}
			catch (Throwable th)
			{
				// Eat it...
			}
		}
	}
	
	public void jobFinished()
	{
		if (mProgressDialog != null)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Throwable th)
			{
				// Eat it...
			}
			mProgressDialog = null;
		}
	}

	public void dismiss()
	{
		if (mProgressDialog != null)
		{
			try
			{
				mProgressDialog.dismiss();		
			}
			catch (Throwable th)
			{
				// Eat it...
			}
			mProgressDialog = null;
		}
	}
	
	public void jobFailed(int msgId)
	{
		jobFailed(msgId, null);
	}
	
	public void jobFailed(int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		if (mProgressDialog != null)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Throwable th)
			{
				// Eat it...
			}
			mProgressDialog = null;
		}
		// The spinner is closed and forgotten first, so the alert is the only dialog left on
		// screen and a later jobStarts opens a new spinner.
		AlertDialogBuilder.showError(mContext, msgId, dismissListener);
	}
	
	public void jobVoid(int msgId)
	{
		jobVoid(msgId, null);
	}
	
	public void jobVoid(int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		if (mProgressDialog != null)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Throwable th)
			{
				// Eat it...
			}
			mProgressDialog = null;
		}
		AlertDialogBuilder.showInfo(mContext, msgId, dismissListener);
	}
}
