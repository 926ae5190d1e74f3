/*
 * Checks a fixed set of runtime permissions for an activity and reports the outcome to a listener.
 * If any permission is missing, it first shows an info dialog, and only when that dialog is
 * dismissed does it ask the system for all of them. The host must forward its permission result
 * callback to handlePermissionsResult, and checkPermission must have run first, because the
 * listener it stores is what the result is reported to.
 */
package it.selretor.etc.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import it.selretor.dialog.AlertDialogBuilder;
import it.selretor.util.Log;

public class PermissionChecker
{
    public static class Listener
    {
        public void granted() {}
        public void denied() {}
    }

    //
    // Request ID for querying permissions
    //
    protected static final int REQUEST_ID = 1;
    //
    // Global members
    //
    protected Activity mActivity = null;
    protected String[] mPermissions= null;
    protected int mPleaseId = 0;

    protected Listener mListener = null;

    /**
     * Constructor
     *
     * @param activity
     * @param permissions: Permissions to check.
     * @param pleaseId: Resource ID of an info given to user when not all required permissions are granted.
     */
    public PermissionChecker(Activity activity, String[] permissions, int pleaseId)
    {
        mActivity= activity;
        mPermissions= permissions;
        mPleaseId= pleaseId;
    }

    public void checkPermission(Listener listener)
    {
        // Stored for the asynchronous result path in handlePermissionsResult.
        mListener= listener;

        boolean allGranted= true;
        // Checks every permission without stopping early; an empty array counts as all granted,
        // and the listener is called at once.
        for(String s: mPermissions) {
            int result= ContextCompat.checkSelfPermission(mActivity, s);
            if(result!= PackageManager.PERMISSION_GRANTED) {
                allGranted= false;
            }
        }
        if(allGranted) {
            Log.vv("PermissionChecker: All required permissions granted; may start the activity");
            mListener.granted();
        } else {
            Log.ii("PermissionChecker: Not all required permissions granted; need to ask user for grant");
            // The system request is deferred until the user dismisses the explanation.
            AlertDialogBuilder.showInfo(mActivity, mPleaseId, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handleInfoAcknowledged();
                }
            });
        }
    }

    protected void handleInfoAcknowledged()
    {
        // Asks again for the full set, including permissions that are already granted, which keeps
        // the result arrays the same length as mPermissions.
        ActivityCompat.requestPermissions(mActivity, mPermissions, REQUEST_ID);
    }

    public void handlePermissionsResult(int requestId, String[] permissions, int[] grantResults)
    {
        // A result with another id or an unexpected length is logged and dropped without notifying
        // the listener.
        if(requestId!= REQUEST_ID) {
            Log.ee("PermissionChecker: Can not handle permissions result; expected ID = " +REQUEST_ID +", actual ID = " +requestId);
            return;
        }
        if(grantResults.length!= mPermissions.length) {
            Log.ee("PermissionChecker: Can not handle permissions result; expected number = " +mPermissions.length +", actual number = " +grantResults.length);
            return;
        }
        boolean allGranted= true;
        // Any single denial, e.g. one of three, reports denied.
        for(int grantResult: grantResults) {
            if(grantResult!= PackageManager.PERMISSION_GRANTED) {
                allGranted= false;
            }
        }
        if(allGranted) {
            Log.ii("PermissionChecker: User granted all required permissions; may start the activity");
            mListener.granted();
        } else {
            Log.ii("PermissionChecker: User denied some permission; may NOT start the activity");
            mListener.denied();
        }
    }
}
