/*
 * Shows an altimetry profile for an object and its points of interest, all passed in through the
 * starting intent, together with the user's live altitude and fix time. onCreate builds the icon
 * cache, view, banner, wake lock and location receiver, and asks the database for icons, which
 * arrive later through handleIcon. onResume and onPause form a strict pair: the wake lock, the
 * view activation and location reception are all started in one and stopped in the other. Touching
 * a point in the view opens the banner for that object, and touching the banner hands the object
 * to the ActionManager.
 */
package it.selretor.etc.altimetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.ConfirmDialogBuilder;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.app.ObjBanner;
import it.selretor.etc.db.Db;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.location.LocationPreferences;
import it.selretor.etc.location.LocationReceiver;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.obj.AltimetryObj;
import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;
import it.selretor.view.AltimetryView;

@SuppressWarnings("WeakerAccess") public class ObjAltimetryActivity extends AppCompatActivity
{
    protected App mApp = null;
    //
    // Domain-layer
    //
    private Obj mParentObj = null;
    /**
     * Altimetry data to draw; passed to the view on every resume.
     */
    private AltimetryObj mAltimetry = null;
    private Obj[] mPois = null;
    /**
     * Latest fix; stays null until the receiver delivers its first valid location.
     */
    private Location mUserLocation = null;

    /**
     * Icon cache shared by the view and the banner; defaults are registered under the names
     * "defaultBannerIcon" and "defaultAltimetryIcon" and used while real icons are still loading.
     */
    private IconBucket mIconBucket = null;
    //
    // ADT-layer
    //
    private AltimetryView mAltimetryView = null;
    private ObjBanner mBanner = null;

    protected ActionManager mActionManager = null;
    //
    // Location services
    //
    private LocationReceiver mLocationReceiver = null;
    //
    // WakeLock to keep the screen on.
    // The screen should always be on (keep awake), when the activity is displayed.
    //
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.obj_altimetry_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mApp= (App)getApplication();
        Log.vv("ObjAltimetryActivity: Creating");

        Intent intent= getIntent();
        mParentObj= intent.getParcelableExtra("parentObj");
        mAltimetry= intent.getParcelableExtra("altimetry");
        // The log lines below print "-" for a missing parent or POI list, so both may be null
        // here.
        mPois= Obj.toObjs(intent.getParcelableArrayExtra("pois"));
        Log.vv("ObjAltimetryActivity.onCreate: ParentObj: " +(mParentObj!= null ?mParentObj.getTitle() :"-")
                +", number of pois: " +(mPois!= null ?"" +mPois.length :"-"));

        mIconBucket= new IconBucket();
        Bitmap icon= BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
        mIconBucket.setDefaultIcon("defaultBannerIcon", icon);

        icon= BitmapFactory.decodeResource(getResources(), R.drawable.default_map_icon);
        // The altimetry default gets the same density adjustment as delivered "large" icons, while
        // the banner default is stored unchanged.
        mIconBucket.setDefaultIcon("defaultAltimetryIcon", adjustIcon(icon));

        mAltimetryView= (AltimetryView)findViewById(R.id.altimetryView);
        mAltimetryView.setIconBucket(mIconBucket);

        // Built after setContentView because ObjBanner looks up its views in this activity's
        // layout.
        mBanner= new ObjBanner(this, new ObjBanner.Listener() {
            @Override public void onBannerTouched(Obj obj) { handleBannerTouched(obj); }
        });
        PowerManager pm= (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Only created here; it is acquired in onResume and released in onPause, so the screen
        // stays bright just while the activity is in the foreground.
        mWakeLock= pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,getClass().getName());

        mLocationReceiver= LocationReceiver.instantiate(this,
                LocationPreferences.getLocationParams(PreferenceManager.getDefaultSharedPreferences(this)));

        Db.Listener dbListener= new Db.Listener() {
            @Override public void onIcon(String iconId, String size, Bitmap icon) { handleIcon(iconId, size, icon); }
        };
        // Asynchronous: icons may arrive before or after onResume activates the view; each one is
        // routed through handleIcon.
        mApp.mDb.retrieveIcons(mPois, "altimetry", dbListener);

        mActionManager= new ActionManager(mApp, this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        Log.vv("ObjAltimetryActivity: Resuming");
        Log.vv("ObjAltimetryActivity.onResume: ParentObj: " +(mParentObj!= null ?mParentObj.getTitle() :"-")
                +", number of pois: " +(mPois!= null ?"" +mPois.length :"-"));

        mWakeLock.acquire();
        // A new listener is passed on each resume; the view is deactivated again in onPause.
        mAltimetryView.activate(mAltimetry, mPois, new ViewListener());
        //
        // If location service is disabled and no notice for this case was displayed, yet,
        // display notice asking to enable location service.
        //
        if(!mApp.mGlobals.containsKey("location-notice-shown-altimetry") && !mLocationReceiver.isEnabled()) {
            ConfirmDialogBuilder.showConfirm(this, R.string.altimetry_location_disabled, new DialogInterface.OnClickListener() {
                @SuppressLint("InlinedApi") @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }, null);
            // Marked as shown right away, whether the user later confirms or dismisses the dialog.
            mApp.mGlobals.put("location-notice-shown-altimetry", "true");
        }

        mLocationReceiver.startReceiving(new LocationListener());
    }

    @Override protected void onPause()
    {
        Log.vv("ObjAltimetryActivity: Pausing");
        // Undoes everything onResume started: view activation, wake lock and location updates.
        mAltimetryView.deactivate();
        if(mWakeLock!= null)
            mWakeLock.release();
        mLocationReceiver.stopReceiving();
        super.onPause();
    }

    @Override public void onBackPressed()
    {
        // The first back press only closes an open banner; the next one leaves the activity.
        if(mBanner.hasObj()) {
            unfocusObj();
        } else
            super.onBackPressed();
    }

    @Override public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantresults)
    {
        // Permission results are handed on unchanged to the ActionManager.
        mActionManager.handlePermissionsResult(requestId, permissions, grantresults);
    }

    /**
     * Invoked when location has changed to a valid, non-null value.
     */
    protected void handleLocationReceived(Location location)
    {
        Log.vv("ObjAltimetryActivity: Received user location: " +location.getLatitude() +"," +location.getLongitude());
        mUserLocation= location;
        mAltimetryView.updateUserLocation(location);
        updateLocationPanel(location);
    }

    /**
     * Invoked when location state is no longer valid (but no new location is available, of course).
     */
    protected void handleLocationStateChanged(int locationState)
    {
        updateLocationPanel(locationState);
    }

    protected void handleIcon(String iconId, String sizeId, Bitmap bitmap)
    {
        // adjustIcon changes the bitmap in place and returns the same object, so the view receives
        // the adjusted bitmap too.
        if(sizeId.equals("large")) {
            mIconBucket.putIcon(iconId, sizeId, adjustIcon(bitmap));
            mAltimetryView.updateIcon(iconId, sizeId, bitmap);
        } else {
            mIconBucket.putIcon(iconId, sizeId, bitmap);
            // Other sizes refresh the banner only when it is showing an object with this icon;
            // this is how a late "xlarge" icon replaces the default that focusObj used.
            if(mBanner.hasObj() && mBanner.getObj().getIconId().equals(iconId)) {
                mBanner.setIcon(iconId, bitmap);
            }
        }
    }

    protected void handleObjTouched(String objId)
    {
        Log.vv("ObjAltimetryActivity: Touched obj: " +(objId!= null ?objId :"none"));
        // A null id means the touch hit no point, which closes the banner.
        if(objId!= null) {
            focusObj(objId);
        } else {
            unfocusObj();
        }
    }

    protected void handleBannerTouched(Obj obj)
    {
        mActionManager.startObj(obj);
    }

    protected Bitmap adjustIcon(Bitmap iconBitmap)
    {
        // Marks the bitmap as 320 dpi, so drawing scales it by the screen's density: on a 480 dpi
        // screen a 64 px icon is drawn at 96 px.
        iconBitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        return iconBitmap;
    }

    protected void focusObj(String objId)
    {
        Obj obj= Obj.findObj(mPois, objId);
        // An id not found among the POIs leaves the banner as it is.
        if(obj!= null) {
            String iconId= obj.getIconId();
            // Falls back to the default banner icon until the xlarge icon has been delivered.
            Bitmap iconBitmap= mIconBucket.getIcon(iconId, "xlarge", "defaultBannerIcon");
            // Decides whether the banner shows its disclosure arrow.
            boolean allowedAction= mActionManager.isAnyActionAllowed(obj);
            mBanner.show(obj, iconBitmap, allowedAction);
        }
    }

    protected void unfocusObj()
    {
        mBanner.hide();
        // Clears the focus in both places, so the banner and the view stay in step.
        mAltimetryView.unfocusObj();
    }

    private class ViewListener extends AltimetryView.Listener
    {
        @Override public void onPoiTouched(String objId) { handleObjTouched(objId); }
    }

    protected void updateLocationPanel(Location location)
    {
        TextView fixTimeView= (TextView)findViewById(R.id.fix_time);
        TextView altView= (TextView)findViewById(R.id.altitude);
        Resources rs= getResources();

        String sFixTime= rs.getString(R.string.label_location_fix_time);
        String sAltitude= rs.getString(R.string.label_location_altitude);
        if(location!= null) {
            String fixtime= LocationUtil.formatTime(location.getTime());
            String alt;
            // Fixes without altitude show "-" instead of a number.
            if(location.hasAltitude()) {
                alt= LocationUtil.formatAltitude(location.getAltitude()) +" m";
            } else
                alt= "-";
            fixTimeView.setText(sFixTime +": " +fixtime);
            altView.setText(sAltitude +": " +alt);
        } else {
            fixTimeView.setText(sFixTime +": -");
            altView.setText(sAltitude +": -");
        }
    }

    protected void updateLocationPanel(int state)
    {
        TextView stateView= (TextView)findViewById(R.id.state);
        String sState= getResources().getString(R.string.label_location_state);
        String s= sState +": " +LocationReceiver.stateToString(getResources(), state);
        stateView.setText(s);
    }

    /**
     * Forwards receiver callbacks to the handler methods above.
     */
    private class LocationListener extends LocationReceiver.Listener
    {
        @Override public void onLocationReceived(Location l) { handleLocationReceived(l); }
        @Override public void onLocationStateChanged(int state) { handleLocationStateChanged(state); }
    }
}
