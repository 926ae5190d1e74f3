/*
 * Builds Android alert dialogs with an OK button and an optional dismiss listener, both set in the
 * constructor. The static helpers pick an icon and title pair for error, warning or info, and
 * showAlert fills a new builder with them and shows the result. create() attaches the dismiss
 * listener to each dialog it builds. Exceptions thrown while showing are swallowed, so a failed
 * show produces no dialog and no error.
 */
package it.selretor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.jalnozo.etc.viewer.R;

public class AlertDialogBuilder extends AlertDialog.Builder
{
	private DialogInterface.OnDismissListener 	mDismissListener;
	private AlertDialog							mDialog;
	
	public AlertDialogBuilder(Context context, DialogInterface.OnDismissListener dismissListener)
	{
		super(context);
		mDismissListener = null;
		mDialog = null;
		mDismissListener = dismissListener;
		// A null click listener still lets the OK button close the dialog, which then runs the
		// dismiss listener attached in create().
		setPositiveButton(R.string.button_ok, null);
	}

	public AlertDialog create()
	{
        // Create the AlertDialog object and return it
        mDialog = super.create();
        if (mDismissListener != null)
        {
        	mDialog.setOnDismissListener(mDismissListener);
        }
        return (mDialog);
	}

	public AlertDialog show()
	{
		if (mDialog == null)
		{
			create();
		}
		try
		{
			// Builder.show() calls the overridden create() again, so mDialog is reassigned to the
			// dialog that is put on screen.
			super.show();
		}
		catch (Throwable th)
		{
			// Eat it...
		}
		return (mDialog);
	}
	
	//========================================================================================================
	// Static methods
	//
	public static void showError(Context ctx, int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		AlertDialogBuilder.showAlert(ctx, R.drawable.ic_dialog_error, R.string.title_error, msgId, dismissListener);
	}
	
	public static void showWarning(Context ctx, int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		AlertDialogBuilder.showAlert(ctx, R.drawable.ic_dialog_warning, R.string.title_warning, msgId, dismissListener);
	}
	
	public static void showInfo(Context ctx, int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		AlertDialogBuilder.showAlert(ctx, R.drawable.ic_dialog_info, R.string.title_info, msgId, dismissListener);
	}
	
	public static void showAlert(Context ctx, int iconId, int titleId, int msgId, DialogInterface.OnDismissListener dismissListener)
	{
		AlertDialog.Builder builder = new AlertDialogBuilder(ctx, dismissListener);
		builder.setIcon(iconId);
	    builder.setTitle(titleId);
	    builder.setMessage(msgId);
	    try
	    {
	    	builder.create().show();
	    }
	    catch (Throwable th)
	    {
	    	// Eat it...
	    }
	}
}
