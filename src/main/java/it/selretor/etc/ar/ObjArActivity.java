/*
 * Shows a set of objects, passed in through the intent, as an augmented-reality overlay placed by
 * the user's location and by orientation-sensor readings. onCreate reads the parent object and the
 * object array, wires the views, the banner, the wake lock, the sensor reader and the location
 * receiver, and asks the database for icons, which arrive in handleIcon and fill a shared
 * IconBucket. onResume restores range, location and focus from saved state (or takes the range
 * from the parent, cast to TrekObj), then starts sensors, wake lock, the view and location
 * updates, which onPause stops again. Each location fix re-sorts the objects by distance and
 * pushes them to the view. Touching an object on the view focuses it in the banner, and touching
 * the banner hands the object to the action manager.
 */
package it.selretor.etc.ar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.TrekObj;
import it.selretor.etc.sensor.SensorReader;
import it.selretor.util.Files;
import it.selretor.util.Log;
import it.selretor.view.ArMainView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ObjArActivity extends AppCompatActivity {

   /**
    * Passed to the SensorReader as its reading period.
    */
   protected static final int COMPASS_PERIOD = 100;
   /**
    * Sent to the view with every location and object update; the shown code never changes
    * mEyeLevel.
    */
   private static final float DEFAULT_EYE_LEVEL = 1.75f;
   /**
    * Step in radians, added to or subtracted from mAzimuthOffset by one tap of the left or right
    * test button.
    */
   private static final float AZIMUTH_ADJUST_STEP = 0.05236f;    // About 3 degrees
   private static final float ELEVATION_ADJUST_STEP = 0.05236f;  // About 3 degrees

   protected App mApp = null;
   private LocationReceiver mLocationReceiver = null;
   private SensorReader mSensorReader = null;
   private PowerManager.WakeLock mWakeLock = null;

   private Obj mParentObj = null;
   /**
    * Sorted in place by sortObjsByDistance on every location fix, so the order of this array
    * changes over time.
    */
   private Obj[] mObjs = null;

   /**
    * Last known fix, also saved in instance state so the view can be filled again on resume before
    * a new fix arrives.
    */
   private Location mUserLocation = null;
   private float mEyeLevel = DEFAULT_EYE_LEVEL;
   private IconBucket mIconBucket = null;

   private int mRange = 0;
   /**
    * The seek bar gives each entry 10 progress units, so index n sits at progress n * 10.
    */
   protected int[] mRangeValues = { 300, 1000, 3000, 10000, 30000 };  // In meters

   protected LinearLayout mLayoutRange = null;
   protected TextView mTextRangeLabel = null;
   protected SeekBar mSeekBarRange = null;

   private ArMainView mArMainView = null;
   /**
    * Comes from the saved instance bundle in onCreate and is rebuilt in onSaveInstanceState;
    * whenever it is non-null, onResume takes range, location and focus from it instead of from the
    * parent object.
    */
   private Bundle mArState = null;

   private ObjBanner mBanner = null;
   protected ActionManager mActionManager = null;

   /**
    * Added to sensor values 0 and 1 in SensorListener; only the test-mode buttons change them.
    */
   protected float mAzimuthOffset = 0.0f;
   protected float mElevationOffset = 0.0f;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Window features must be requested before setContentView adds content, otherwise Android
      // throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.obj_ar_layout);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      mApp = (App) getApplication();

      Log.vv("ObjArActivity: Creating");

      Intent intent = getIntent();
      // Either value may be null; the log line below allows for that.
      mParentObj = intent.getParcelableExtra("parentObj");
      mObjs = Obj.toObjs(intent.getParcelableArrayExtra("objs"));
      Log.vv("ObjArActivity.onCreate: ParentObj: " + ((mParentObj != null) ? mParentObj.getTitle() : "-")
         + ", number of objs: " + ((mObjs != null) ? (mObjs.length + "") : "-"));

      if(savedInstanceState != null) {
         mArState = savedInstanceState.getBundle("arState");
      }

      mArMainView = (ArMainView) findViewById(R.id.arMainView);

      mLayoutRange = (LinearLayout) findViewById(R.id.range_group);
      mTextRangeLabel = (TextView) findViewById(R.id.range_label);
      mSeekBarRange = (SeekBar) findViewById(R.id.range);

      mBanner = new ObjBanner(this, new ObjBanner.Listener() {
         public void onBannerTouched(Obj obj) {
            handleBannerTouched(obj);
         }
      });

      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // Keeps the screen bright while the AR view runs; acquired in onResume and released in
      // onPause.
      mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());

      ((Button) findViewById(R.id.ar_range)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            chooseRange();
         }
      });

      // In test mode this wires the adjust and screenshot buttons, otherwise it hides them.
      showTestModeButtons(mApp.isTestModeActive());

      mIconBucket = new IconBucket();

      Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
      // The key "defaultArIcon" is the fallback that focusObj asks for when an object's icon has
      // not arrived.
      mIconBucket.setDefaultIcon("defaultArIcon", defaultIcon);

      // Readings go through SensorListener, which adds the test offsets before the view gets them.
      mSensorReader = new SensorReader(this, COMPASS_PERIOD, new SensorListener());

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      mLocationReceiver = LocationReceiver.instantiate(this, LocationPreferences.getLocationParams(prefs));

      Db.Listener dbListener = new Db.Listener() {
         public void onIcon(String iconId, String size, Bitmap bitmap) {
            handleIcon(iconId, size, bitmap);
         }
      };

      // Icons for all objects are requested with the "ar" tag; each result comes back through
      // handleIcon.
      mApp.mDb.retrieveIcons(mObjs, "ar", dbListener);

      mActionManager = new ActionManager(mApp, this);
   }

   protected void onResume() {
      super.onResume();

      Log.vv("ObjArActivity: Resuming");

      Log.vv("ObjArActivity.onResume: ParentObj: " + ((mParentObj != null) ? mParentObj.getTitle() : "-")
         + ", number of objs: " + ((mObjs != null) ? (mObjs.length + "") : "-") +
         ", restoring instance state: " + ((mArState != null) ? "yes" : "no"));

      String focusedObjId = null;
      
      if(mArState != null) {
         mRange = mArState.getInt("range");

         if(mArState.containsKey("userLocation")) {
            mUserLocation = mArState.getParcelable("userLocation");
         }

         if(mArState.containsKey("focusedObj")) {
            focusedObjId = mArState.getString("focusedObj");
         }
      }
      else {
         // Without saved state the range comes from the parent, which must be a TrekObj for this
         // cast to work.
         mRange = ((TrekObj) mParentObj).getPoiRange();
      }

      // The current screen rotation is handed to the sensor reader with each start.
      int displayRotation = getWindowManager().getDefaultDisplay().getRotation();

      mSensorReader.startReading(displayRotation);
      mWakeLock.acquire();

      // The view is activated with the icon bucket and range before focus and location are pushed
      // to it below.
      mArMainView.activate(mIconBucket, mRange, new ViewListener());

      if(focusedObjId != null) {
         focusObj(focusedObjId);
      }
      else {
         unfocusObj();
      }

      findViewById(R.id.status_panel).bringToFront();
      ((TextView) findViewById(R.id.poiRange)).setText(getResources().getString(R.string.label_range) + ": " + mRange + " m");
      ((TextView) findViewById(R.id.numPois)).setText(getResources().getString(R.string.label_num_pois) + ": " + mObjs.length);

      // Replays the saved fix so objects are placed and sorted before the receiver delivers a new
      // one.
      if(mUserLocation != null) {
         handleLocationReceived(mUserLocation);
      }

      // The flag in the app's mGlobals map keeps this notice from showing again on later resumes
      // once it has been shown.
      if(!mApp.mGlobals.containsKey("location-notice-shown-ar") && !mLocationReceiver.isEnabled()) {
         ConfirmDialogBuilder.showConfirm(ObjArActivity.this,
            R.string.ar_location_disabled,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int bttId) {
                  startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
               }
            },
            null
         );

         mApp.mGlobals.put("location-notice-shown-ar", "true");
      }

      // Location updates start last, after the view is active and the saved location has been
      // replayed.
      mLocationReceiver.startReceiving(new LocationListener());
   }

   protected void onPause() {
      Log.vv("ObjArActivity: Pausing");

      // Stops in the order of onResume's starts: view, wake lock, sensors, location.
      mArMainView.deactivate();

      if(mWakeLock != null) {
         mWakeLock.release();
      }

      mSensorReader.stopReading();
      mLocationReceiver.stopReceiving();

      super.onPause();
   }

   protected void onSaveInstanceState(Bundle outState) {
      Log.vv("ObjArActivity: Saving instance state");

      super.onSaveInstanceState(outState);

      // A fresh bundle, so a location or focus from an earlier save is not carried over when
      // absent now.
      mArState = new Bundle();
      mArState.putInt("range", mRange);

      if(mUserLocation != null) {
         mArState.putParcelable("userLocation", mUserLocation);
      }

      // Only the id is stored; focusObj resolves it again against mObjs on resume.
      if(mBanner.hasObj()) {
         Obj obj = mBanner.getObj();
         mArState.putString("focusedObj", obj.getId());
      }

      outState.putBundle("arState", mArState);
   }

   public void onBackPressed() {
      // Back first clears a focused object and only leaves the activity when nothing is focused.
      if(mBanner.hasObj()) {
         unfocusObj();
      }
      else {
         super.onBackPressed();
      }
   }

   /**
    * Forwards the result of a permissions request to the action manager.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      mActionManager.handlePermissionsResult(requestCode, permissions, grantResults);
   }

   protected void handleLocationReceived(Location location) {
      Log.vv("ObjArActivity: Received user location: " + location.getLatitude() + "," + location.getLongitude());

      mUserLocation = location;

      if(mSensorReader != null) {
         // The sensor reader gets each fix so it can update its magnetic declination.
         mSensorReader.updateDeclination(mUserLocation);
      }

      sortObjsByDistance();

      mArMainView.updateUserLocation(mUserLocation, mEyeLevel);
      mArMainView.updateObjs(mObjs, mEyeLevel);

      ((TextView) findViewById(R.id.withinRange))
         .setText(getResources().getString(R.string.label_within_range) + ": " + mArMainView.getNumObjsWithinRange());
   }

   protected void handleLocationStateChanged(int state) {
      ((TextView) findViewById(R.id.locationState))
         .setText(getResources().getString(R.string.label_location_state) + ": " + LocationReceiver.stateToString(getResources(), state));
   }

   /**
    * Icons of every size go into the bucket and the view refreshes that icon id.
    */
   protected void handleIcon(String iconId, String size, Bitmap bitmap) {
      mIconBucket.putIcon(iconId, size, bitmap);
      mArMainView.updateIcon(iconId);

      // Only the xlarge size goes to the banner, matching the size focusObj requests.
      if(mBanner.hasObj() && size.equals("xlarge") && mBanner.getObj().getIconId().equals(iconId)) {
         mBanner.setIcon(iconId, bitmap);
      }
   }

   protected void handleObjTouched(String objId) {
      Log.vv("ObjArActivity: Touched obj: " + ((objId != null) ? objId : "none"));

      // A null id means the touch hit no object, which clears the focus.
      if(objId != null) {
         focusObj(objId);
      }
      else {
         unfocusObj();
      }
   }

   protected void handleBannerTouched(Obj obj) {
      mActionManager.startObj(obj);
   }

   protected void handleScreenshotTaken(Bitmap bitmap) {
      Log.vv("ObjArActivity: Screenshot taken; image size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

      try {
         File folder = Files.getLocalDir("/screenshots", true);
         if(folder == null) throw new Exception("Can not open public dir '" + "/screenshots" + "'");

         long millis = System.currentTimeMillis();
         // The name uses whole seconds, e.g. millis 12345678 gives "AR-12345.jpg", so two shots in
         // the same second share a file name.
         File file = new File(folder, "AR-" + (millis / 1000) + ".jpg");
         Log.vv("ObjArActivity: Writing screenshot to file '" + file.getAbsolutePath() + "'");
         OutputStream os = new FileOutputStream(file);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
         os.close();
         Toast.makeText(this, R.string.notice_screenshot_saved, Toast.LENGTH_LONG).show();
      }
      catch(Exception e) {
         Log.ee("ObjArActivity: Error while writing screenshot to file: " + e.toString());
         Toast.makeText(this, R.string.message_screenshot_failed, Toast.LENGTH_LONG).show();
         return;
      }

      // The buttons hidden by takeScreenshot to keep them out of the image are shown again after a
      // successful save.
      if(mApp.isTestModeActive()) {
         findViewById(R.id.ar_adjustment).setVisibility(View.VISIBLE);
         findViewById(R.id.ar_screenshot).setVisibility(View.VISIBLE);
      }
   }

   /**
    * Toggles the range panel; opening it resets the seek bar to the current range.
    */
   protected void chooseRange() {
      if(mLayoutRange.getVisibility() != View.VISIBLE) {
         mLayoutRange.setVisibility(View.VISIBLE);
         // With five range values the maximum progress is (5 - 1) * 10 = 40.
         mSeekBarRange.setMax((mRangeValues.length - 1) * 10);

         mSeekBarRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               handleProgress(progress, fromUser);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
         });

         // handleProgress snaps mRange to a listed value and fills the label, also when the
         // progress stays the same.
         mSeekBarRange.setProgress(indexOfRange(mRange) * 10);
         handleProgress(mSeekBarRange.getProgress(), false);
      }
      else {
         mLayoutRange.setVisibility(View.GONE);
      }
   }

   protected void handleProgress(int progress, boolean fromUser) {
      // Rounds to the nearest index: progress 14 gives (14 + 5) / 10 = 1, i.e. 1000 m, and
      // progress 15 gives 2, i.e. 3000 m.
      mRange = mRangeValues[(progress + 5) / 10];
      Log.vv("ObjArActivity: Setting new range: " + mRange);

      String s = getResources().getString(R.string.label_range);
      mTextRangeLabel.setText(s + " = " + LocationUtil.formatDistance(mRange));

      mArMainView.updateRange(mRange);
      ((TextView) findViewById(R.id.poiRange)).setText(getResources().getString(R.string.label_range) + ": " + formatRange(mRange));
      ((TextView) findViewById(R.id.withinRange))
         .setText(getResources().getString(R.string.label_within_range) + ": " + mArMainView.getNumObjsWithinRange());
   }

   /**
    * Offsets accumulate with each tap and are never wrapped or reset in the shown code.
    */
   protected void adjust(float azimuth, float elevation) {
      mAzimuthOffset += azimuth;
      mElevationOffset += elevation;
   }

   protected void takeScreenshot() {
      // The test buttons are hidden before capture; handleScreenshotTaken shows them again once
      // the file is saved.
      findViewById(R.id.ar_adjustment).setVisibility(View.GONE);
      findViewById(R.id.ar_screenshot).setVisibility(View.GONE);

      View widget = findViewById(R.id.arTopView);

      // The view captures the given widget and returns the bitmap through
      // ViewListener.onScreenshotTaken.
      mArMainView.takeScreenshot(widget);
   }

   protected void showTestModeButtons(boolean show) {
      if(mApp.isTestModeActive()) {
         ((Button) findViewById(R.id.ar_adjust_up)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               adjust(0, -ELEVATION_ADJUST_STEP);
            }
         });

         ((Button) findViewById(R.id.ar_adjust_right)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               adjust(-AZIMUTH_ADJUST_STEP, 0);
            }
         });

         ((Button) findViewById(R.id.ar_adjust_down)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               adjust(0, ELEVATION_ADJUST_STEP);
            }
         });

         ((Button) findViewById(R.id.ar_adjust_left)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               adjust(AZIMUTH_ADJUST_STEP, 0);
            }
         });

         ((Button) findViewById(R.id.ar_screenshot)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               takeScreenshot();
            }
         });
      }
      else {
         findViewById(R.id.ar_adjustment).setVisibility(View.GONE);
         findViewById(R.id.ar_screenshot).setVisibility(View.GONE);
      }
   }

   /**
    * The view is told the id even when no object matches, but the banner only shows for a found
    * object.
    */
   protected void focusObj(String objId) {
      Obj obj = Obj.findObj(mObjs, objId);

      if(obj != null) {
         String iconId = obj.getIconId();
         // If the xlarge icon is not yet in the bucket, the default icon is shown, and handleIcon
         // replaces it when the xlarge icon arrives.
         Bitmap icon = mIconBucket.getIcon(iconId, "xlarge", "defaultArIcon");
         // Passed to the banner together with the object and its icon.
         boolean allowed = mActionManager.isAnyActionAllowed(obj);
         mBanner.show(obj, icon, allowed);
      }

      mArMainView.updateFocusedObj(objId);
   }

   protected void unfocusObj() {
      mBanner.hide();
      mArMainView.updateFocusedObj(null);
   }

   /**
    * Nearest first; this needs mUserLocation to be set, as it is in handleLocationReceived before
    * this call. For distances 500 and 200 the comparator returns 1, so the 200 m object comes
    * first.
    */
   protected void sortObjsByDistance() {
      Arrays.sort(mObjs, new Comparator<Obj>() {
         public int compare(Obj objA, Obj objB) {
            double d1 = mUserLocation.distanceTo(objA.getLocation());
            double d2 = mUserLocation.distanceTo(objB.getLocation());
            return(d1 < d2) ? -1 : ((d1 == d2) ? 0 : 1);
         }
      });
   }

   /**
    * Integer division truncates: 300 gives "300 m", 1000 gives "1 Km" and 1500 also gives "1 Km".
    */
   public static String formatRange(int range) {
      return(range < 1000) ? (range + " m") : ((range / 1000) + " Km");
   }

   /**
    * Forwards view events to the activity's handle methods.
    */
   private class ViewListener extends ArMainView.Listener {
      public void onPoiTouched(String objId) {
         handleObjTouched(objId);
      }

      public void onScreenshotTaken(Bitmap bitmap) {
         handleScreenshotTaken(bitmap);
      }
   }

   private class LocationListener extends LocationReceiver.Listener {

      public void onLocationReceived(Location location) {
         handleLocationReceived(location);
      }

      public void onLocationStateChanged(int state) {
         handleLocationStateChanged(state);
      }
   }

   /**
    * Changes the reading array in place, adding the test offsets to azimuth and elevation before
    * the view gets it.
    */
   private class SensorListener extends SensorReader.Listener {
      public void onSensorValues(float[] values) {
         values[0] += mAzimuthOffset;
         values[1] += mElevationOffset;
         mArMainView.updateSensorValues(values);
      }
   }

   /**
    * Returns the first index whose value is at least range: 2000 gives 2 (3000 m), 0 gives 0, and
    * 50000, above every value, gives the last index 4.
    */
   protected int indexOfRange(int range) {
      for(int n = 0; n < mRangeValues.length; n++) {
         if(range <= mRangeValues[n]) return(n);
      }

      return(mRangeValues.length - 1);
   }

}
