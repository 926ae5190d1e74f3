/*
 * Shows two-button confirmation dialogs. The showConfirm overloads narrow down in a chain: a
 * message resource id is turned into text, the text overload adds the question icon, the confirm
 * title and the OK and Cancel labels, and the full overload sets these on a new builder and shows
 * the dialog, swallowing any exception. Unlike AlertDialogBuilder, no button is preset here and no
 * dismiss listener is attached.
 */
package it.selretor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.jalnozo.etc.viewer.R;

public class ConfirmDialogBuilder extends AlertDialog.Builder
{
	private AlertDialog							mDialog;
	
	public ConfirmDialogBuilder(Context context)
	{
		super(context);
		mDialog = null;
	}

	public AlertDialog create()
	{
        // Create the AlertDialog object and return it
        mDialog = super.create();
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
			// super.show() builds its dialog through the overridden create(), so mDialog ends up
			// holding the dialog on screen.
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
	public static void showConfirm(Context ctx, int msgId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
	{
		ConfirmDialogBuilder.showConfirm(ctx, ctx.getResources().getString(msgId), okListener, cancelListener);
	}
	
	public static void showConfirm(Context ctx, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
	{
		ConfirmDialogBuilder.showConfirm(ctx, R.drawable.ic_dialog_question, R.string.title_confirm, msg, R.string.button_ok, okListener, R.string.button_cancel, cancelListener);
	}
	
	public static void showConfirm(
			Context ctx,
			int iconId, int titleId,
			String msg,
			int positiveBtnId, DialogInterface.OnClickListener positiveBtnListener,
			int negativeBtnId, DialogInterface.OnClickListener negativeBtnListener)
	{
		AlertDialog.Builder builder = new ConfirmDialogBuilder(ctx);
		builder.setIcon(iconId);
	    builder.setTitle(titleId);
	    builder.setMessage(msg);
	    // Either listener may be null; a click on that button then only closes the dialog.
	    builder.setPositiveButton(positiveBtnId, positiveBtnListener);
	    builder.setNegativeButton(negativeBtnId, negativeBtnListener);	    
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
