/*
 * Shows a set of located objects as icon markers, plus track polylines, on a map fragment, with a
 * compass, a scale bar, a location panel and a banner for the tapped object. onCreate reads the
 * objects, tilesets and route flags from the launching intent and builds helpers. Every onResume
 * requests the map, and onMapReady clears it, applies the saved or initial map type and camera,
 * then redraws markers and tracks. Markers are tied to objects through mObjIndex, and focus is
 * tracked by object id because each focus change or icon arrival replaces the marker. onPause
 * drops focus and saves map type, tileset and camera to a per-mode preferences file, which the
 * static saveInitialMapState can pre-seed with bounds.
 */
package it.selretor.etc.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.ConfirmDialogBuilder;
import it.selretor.dialog.IconizedDialogBuilder;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.app.ObjBanner;
import it.selretor.etc.db.Db;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.db.OfflineTileProvider;
import it.selretor.etc.location.LocationPreferences;
import it.selretor.etc.location.LocationReceiver;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.obj.LocatedObj;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.ObjLocation;
import it.selretor.etc.obj.PoiObj;
import it.selretor.etc.obj.TilesetObj;
import it.selretor.etc.obj.TrackObj;
import it.selretor.etc.sensor.SensorReader;
import it.selretor.util.Log;
import it.selretor.view.MapScaleView;
import it.selretor.view.SimpleCompassView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjMapActivity extends AppCompatActivity
implements OnMapReadyCallback {

	protected static final int COMPASS_PERIOD = 100;  // mS
	protected static final int MAP_ICON_SIDE = 36;
	protected static final int SHADOW_COLOR = 0xC0808080;
	/**
	 * Shadow polylines sit below track polylines (1 under 2), so each track is drawn over its own
	 * wider shadow.
	 */
	protected static final int SHADOW_Z_INDEX = 1;
	protected static final int TRACK_Z_INDEX = 2;

	protected App mApp = null;
	/**
	 * Offline tilesets offered in the map-type dialog, where tileset i is tagged -i-1;
	 * defaultTileset returns entry 0.
	 */
	protected TilesetObj[] mTilesets = null;
	protected Obj mParentObj = null;
	protected Obj[] mObjs = null;
	protected Obj[] mTracks = null;
	/**
	 * Route mode hides the map-type button and offers navigation instead, keeps its state in the
	 * "route" preferences file, fixes the initial map type to normal and stops objects being
	 * started from the banner.
	 */
	protected boolean mForRoute = false;
	protected String mRouteMode = null;
	/**
	 * Notice passed to the scale view on each scale update; chosen in setMapType from the first
	 * track in route mode, otherwise from the active tileset.
	 */
	protected String mCopyrights = null;

	/**
	 * Null until onMapReady; methods that can run earlier, such as moveToMyLocation, chooseMapType
	 * and updateMapScale, return early while it is null.
	 */
	GoogleMap mMap = null;
		/**
		 * Offline tileset currently drawn, or null when a standard map type is shown; saveMapState
		 * stores it by name.
		 */
		protected TilesetObj mTileset = null;
		protected TileOverlay mTileOverlay = null;
		protected OfflineTileProvider mTileProvider = null;
		/**
		 * Full display size in pixels, taken from display metrics rather than from the map view;
		 * used for the scale bar length and for the size and padding of the initial bounds fit.
		 */
		protected int mMapWidth = 0;
		protected int mMapHeight = 0;
		/**
		 * Display density relative to the 160 dpi baseline, e.g. 480 dpi gives 3.0; multiplies
		 * track widths.
		 */
		protected float mScale = 1.0f;
		/**
		 * Zoom the my-location button goes to when the map is farther out; starts at 14 and
		 * becomes the initial fit zoom plus 2 after an initial restore.
		 */
		protected float mEnhancedZoom = 14.0f;

	private SimpleCompassView mCompass = null;
	private MapScaleView mMapScale= null;
	private MapLocationSource mLocationSource = null;
		/**
		 * Callback handed over by the map when it activates the location source; null while
		 * inactive, so fixes are then not forwarded to the map.
		 */
		private LocationSource.OnLocationChangedListener mLocationChangeListener = null;
		/**
		 * Latest fix, cleared on deactivation; moveToMyLocation does nothing while it is null.
		 */
		private Location mMyLocation = null;
	private LocationReceiver mLocationReceiver = null;
	private SensorReader mSensorReader = null;
	private PowerManager.WakeLock mWakeLock = null;

	protected IconBucket mIconBucket = null;
	/**
	 * Id of the object whose marker has the selected background and fills the banner; an id rather
	 * than a Marker, because the marker is replaced whenever it is restyled.
	 */
	private String mFocusedObjId = null;
	private ObjBanner mBanner = null;
	protected ActionManager mActionManager = null;
	protected Bitmap mNormalBackground = null;
	protected Bitmap mDarkBackground = null;
	protected Bitmap mSelectedBackground = null;
	/**
	 * Maps each live marker to its object; every marker removal must be mirrored here, since
	 * findMarker and the focus handling search this map.
	 */
	protected Map<Marker, Obj> mObjIndex = new HashMap<Marker, Obj>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		setTitle(title);

		setContentView(R.layout.obj_map_layout);

		mApp = (App) getApplication();

		intent = getIntent();
		mParentObj = intent.getParcelableExtra("parentObj");
		// These objects are then sorted by their natural ordering; handleLocationReceived treats
		// each as a LocatedObj, and handleMapReady draws only those with a location.
		mObjs = Obj.toObjs(intent.getParcelableArrayExtra("objs"));
		// Each track entry must be a TrackObj, since handleMapReady casts every one.
		mTracks = Obj.toObjs(intent.getParcelableArrayExtra("tracks"));
		mTilesets = TilesetObj.toTilesets(intent.getParcelableArrayExtra("tilesets"));
		mForRoute = intent.getBooleanExtra("forRoute",false);
		mRouteMode = intent.getStringExtra("routeMode");

		Log.vv("ObjMapActivity.OnCreate: ParentObj: "+(mParentObj!=null?mParentObj.getTitle():"none")
				+", number of objs: "+(mObjs!=null?(""+mObjs.length):"none")
				+", number of tracks: "+(mTracks!=null?(""+mTracks.length):"none")
				+", Number of tilesets = "+(mTilesets!=null?(""+mTilesets.length):"none")
				+", For route = "+(mForRoute?"true":"false")
				+", Route mode = "+(mRouteMode!=null?mRouteMode:"none")
				);

		// Sort input objs
		Arrays.sort(mObjs);

		// Get display metrics, to compute drawing scale and map size
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mMapWidth = metrics.widthPixels;
		mMapHeight = metrics.heightPixels;
		// Ratio of the device density to 160 dpi, e.g. densityDpi 320 gives 2.0.
		mScale = (float)metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
		Log.vv("MapActivity: Map size = "+mMapWidth+"x"+mMapHeight+", scale = "+mScale);

		mCompass = findViewById(R.id.compass);
		if (mCompass == null) {
			Log.ee("MapActivity: Can not find compass view");
			}
		mMapScale = findViewById(R.id.map_scale);
		if (mMapScale == null) {
			Log.ee("MapActivity: Can not find scale view");
			}

		// The zoom readout is made visible only in test mode; updateMapScale fills it on each
		// camera change.
		if (mApp.isTestModeActive()) {
			TextView vZoom = findViewById(R.id.zoom);
			vZoom.setVisibility(View.VISIBLE);
		}

		// Create sensor reader; register for compass updates
		SensorReader.Listener receiver = new SensorListener();
		// The reader samples at COMPASS_PERIOD and reports to SensorListener, which turns the
		// values into a compass azimuth.
		mSensorReader = new SensorReader(this,COMPASS_PERIOD, receiver);

		// Get default location parameters from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Create location receiver
		mLocationReceiver = LocationReceiver.instantiate(this,LocationPreferences.getLocationParams(prefs));

		// Create location source
		mLocationSource = new MapLocationSource();

		// Create wake lock
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Screen-bright wake lock keeps the display on while the map is in the foreground;
		// acquired in onResume and released in onPause.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,getClass().getName());

		// Initialise click listener on my-location button
		Button vMyLocation = findViewById(R.id.my_location);
		vMyLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View w) {
					moveToMyLocation();
					}
				});

		// Initialise click listener on map-type button
		Button vMapType = findViewById(R.id.map_type);
		Button vStartNavigation = findViewById(R.id.start_navigation);
		// Route mode swaps the map-type button for a navigation button shown only when online;
		// otherwise the map-type button stays only when there is a choice, meaning online map
		// types or more than one tileset.
		if (mForRoute) {
			vMapType.setVisibility(View.GONE);
			if (mApp.isOnline()) {
				vStartNavigation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View w) {
						startNavigation();
						}
					});
			} else {
				vStartNavigation.setVisibility(View.GONE);
				}
		} else {
			vStartNavigation.setVisibility(View.GONE);
			if (mApp.isOnline() || mTilesets.length > 1) {
				vMapType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View w) {
						chooseMapType();
						}
					});
			} else {
				vMapType.setVisibility(View.GONE);
				}
			}

		// Initialize icon bucket
		mIconBucket = new IconBucket();
		// Default icons registered under fixed keys act as fallbacks in IconBucket.getIcon:
		// "defaultBannerIcon" for the banner and "defaultMapIcon", density-adjusted like fetched
		// marker icons, for markers.
		Bitmap defaultBannerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
		mIconBucket.setDefaultIcon("defaultBannerIcon",defaultBannerIcon);
		Bitmap defaultMapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_map_icon);
		mIconBucket.setDefaultIcon("defaultMapIcon",adjustIcon(defaultMapIcon));
		// Marker backgrounds; createMarkerIcon centers each object icon over the normal or the
		// selected one.
		mNormalBackground = BitmapFactory.decodeResource(getResources(),R.drawable.map_icon_background_normal);
		mDarkBackground = BitmapFactory.decodeResource(getResources(),R.drawable.map_icon_background_dark);
		mSelectedBackground = BitmapFactory.decodeResource(getResources(),R.drawable.map_icon_background_selected);

		// Create title banner
		mBanner = new ObjBanner(this,new ObjBanner.Listener(){
			@Override
			public void onBannerTouched(Obj obj) {
				handleBannerTouched(obj);
				}
			});

		// Fetch map icons from Db
		Db.Listener dbListener = new Db.Listener() {
			@Override
			public void onIcon(String iconId, String type, Bitmap iconBitmap) {
				handleIcon(iconId, type, iconBitmap);
				}
			};
		// Icons arrive asynchronously through handleIcon, which refreshes the affected markers or
		// the banner; until then markers use the default icon.
		mApp.mDb.retrieveIcons(mObjs,"map",dbListener);

		// Create action manager
		mActionManager = new ActionManager(mApp,this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.vv("MapActivity: Resuming");

		// Create map (it will eventually invoke onMapReady)
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Requested on every resume, so handleMapReady rebuilds the whole map each time the
		// activity returns to the foreground.
		fragment.getMapAsync(this);

		// Start receiving sensor information
		Display display = getWindowManager().getDefaultDisplay();
		int screenRotation = display.getRotation();
		// Compass readings start here, with the current display rotation, and stop in onPause.
		mSensorReader.startReading(screenRotation);

		// Location updates start when the map activates the location source

		mWakeLock.acquire();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		Log.vv("MapActivity: Map is ready!");
		handleMapReady();
	}

	@Override
	protected void onPause() {
		// Focus is dropped before saving, so the banner is hidden and the normal marker restored;
		// saveMapState reads the camera while the map is still there.
		Log.vv("MapActivity: Pausing");

		// Cancel all pending actions
		mActionManager.cancel();

		// Unfocus marker
		unfocusMarker();

		// Save current map state in preferences
		saveMapState();

		if (mWakeLock != null) mWakeLock.release();
		if (mSensorReader != null) mSensorReader.stopReading();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// With a banner shown, Back only closes it and restores the marker; a second Back leaves
		// the activity.
		if (mBanner.hasObj()) {
			unfocusMarker();
		} else {
			super.onBackPressed();
			}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// All permission results are forwarded to the action manager; this activity only checks
		// permissions and requests none itself.
		mActionManager.handlePermissionsResult(requestCode,permissions,grantResults);
	}

	// Handlers

	protected void handleLocationSourceActivate(LocationSource.OnLocationChangedListener changeListener) {
		// Called by the map when its my-location layer turns on; the saved listener then receives
		// each fix from handleLocationReceived, which is how the map draws the current position.
		Log.ii("MapActivity: Activating location source");

		// Save listener to be used later
		mLocationChangeListener = changeListener;

		// Start receiving location updates
		mLocationReceiver.startReceiving(new LocationListener());
	}

	/**
	 * Stopping the receiver and dropping the listener and last fix leaves the my-location button
	 * inactive until a new fix arrives after reactivation.
	 */
	protected void handleLocationSourceDeactivate() {
		Log.ii("MapActivity: Deactivating location source");

		// Stop receiving location updates
		mLocationReceiver.stopReceiving();

		// Destroy listener
		mLocationChangeListener = null;
		mMyLocation = null;
	}

	/**
	 * values[0] is an azimuth in radians; multiplying by 180/π converts it, e.g. 1.5708 rad gives
	 * about 90 degrees.
	 */
	protected void handleSensorValues(float[] values) {
		// Map radian values to degrees
		float azimuth = values[0] * 57.29578f;

		mCompass.setAzimuth(azimuth);
	}

	/**
	 * Each fix updates, in order, the compass declination, the map's position dot, the fix-time
	 * and altitude panel and the distance of every object.
	 */
	protected void handleLocationReceived(Location location) {
		Log.vv("MapActivity: Location received: "+LocationUtil.formatLocation(location));
		mMyLocation = location;

		if (mSensorReader != null) {
			mSensorReader.updateDeclination(mMyLocation);
			}

		if (mLocationChangeListener != null) {
			mLocationChangeListener.onLocationChanged(location);
			}

		updateLocationPanel(location);

		if (mObjs != null) {
			for (Obj obj : mObjs) {
				// Every entry of mObjs must be a LocatedObj here, or the cast fails.
				LocatedObj locatedObj = (LocatedObj) obj;
				locatedObj.setDistanceFrom(location);
				}
			}
	}

	protected void handleLocationStateChanged(int state) {
		Log.vv("MapActivity: Location state changed: "+LocationReceiver.stateToString(state));
		updateLocationPanel(state);
	}

	/**
	 * Runs on every camera move, keeping the scale bar and the test-mode zoom label in step with
	 * the zoom.
	 */
	protected void handleCameraChange() {
		Log.vv("MapActivity: Camera has changed position; zoom = "+mMap.getCameraPosition().zoom);
		updateMapScale();
	}

	protected void handleMapReady() {
		Log.vv("MapActivity.initMap: Clearing");
		// Clearing removes markers and polylines left by an earlier resume, which is why the
		// overlay reference and mObjIndex are reset below.
		mMap.clear();

		// Reset tiles overlay
		mTileOverlay = null;

		// Customize map user interface
		UiSettings uiSettings = mMap.getUiSettings();
		uiSettings.setCompassEnabled(false);
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);

		// Show location preference notice, if location is disabled
		boolean locationNoticeShown = mApp.mGlobals.containsKey("location-notice-shown-map");
		// The notice appears at most once while the key stays in mApp.mGlobals, and only when
		// location is disabled; confirming opens the system location settings.
		if (!locationNoticeShown && !mLocationReceiver.isEnabled()) {
			ConfirmDialogBuilder.showConfirm(ObjMapActivity.this,
					R.string.map_location_disabled,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							}
						},null);
			mApp.mGlobals.put("location-notice-shown-map","true");
			}

		// Set map location source
		mMap.setLocationSource(mLocationSource);

		// Enable my location layer; but do this only if
		// necessary permissions have been granted!
		int fineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		// Without fine location permission the my-location layer stays off, so the map does not
		// activate mLocationSource and no fixes are requested.
		if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}

		// Restore map state
		restoreMapState();

		// Attach all subsequent listeners

		// Set custom info windows (initialized to show nothing)
		Log.vv("MapActivity.initMap: Setting void window adapter");
		// Marker taps are consumed in handleMarkerTouched, so this adapter's empty window serves
		// as a fallback.
		mMap.setInfoWindowAdapter(new VoidWindowAdapter(ObjMapActivity.this));

		Log.vv("ObjMapActivity: Initializing map: Setting map & marker callbacks");
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				handleMapTouched();
				}
			});
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return handleMarkerTouched(marker);
				}
			});

		// NOTE: There should be no more calls to mMap.clear()

		// Create Marker -> Obj hash map
		Log.vv("ObjMapActivity: Initializing map: Creating index");
		// A fresh index is needed because clear() removed every marker the old index pointed to.
		mObjIndex = new HashMap<Marker, Obj>();

		// Draw POI markers on the map
		Log.vv("ObjMapActivity: Initializing map: Adding obj markers; n.objs = "+(mObjs!=null?(""+mObjs.length):"none"));
		if (mObjs != null) {
			for (Obj obj: mObjs) {
				if (obj.hasLocation()) {
					addObjMarker(obj);
					}
				}
			}

		// Draw tracks on the map
		Log.vv("ObjMapActivity: Initializing map: Adding tracks; n.tracks = "+(mTracks!=null?(""+mTracks.length):"none"));
		if (mTracks != null) {
			for (Obj obj : mTracks) {
				TrackObj track = (TrackObj) obj;
				addTrack(track);
				}
			}

		// Set camera change listener
		Log.vv("MapActivity.initMap: Setting camera change listener");
		// Registered once markers and tracks are in place; each camera movement then refreshes the
		// scale bar.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				handleCameraChange();
				}
			});
	}

	// Actions

	protected void moveToMyLocation() {
		if (mMap == null || mMyLocation == null) {
			return;
			}
		// Target zoom is mEnhancedZoom capped at the map's maximum; e.g. enhanced 16 with current
		// zoom 12 zooms in to 16, while current zoom 17 keeps 17 and only pans.
		float notTooFarZoom = mEnhancedZoom <= mMap.getMaxZoomLevel()
				? mEnhancedZoom : mMap.getMaxZoomLevel();
		LatLng latLng = new LatLng(mMyLocation.getLatitude(),mMyLocation.getLongitude());
		if (notTooFarZoom > mMap.getCameraPosition().zoom) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,notTooFarZoom));
		} else {
			// Just move there, preserving zoom
			mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			}
	}

	/**
	 * Builds a dialog of map types: normal and hybrid when online, then one offline entry per
	 * tileset; each item's tag is either the map type or, for tileset i, -i-1.
	 */
	protected void chooseMapType() {
		if (mMap == null) return;
		final List<IconizedDialogBuilder.Item> items_ = new ArrayList<IconizedDialogBuilder.Item>();
		if (mApp.isOnline()) {
			items_.add(new IconizedDialogBuilder.Item(
					R.drawable.ic_map_normal,
					R.string.map_type_normal,
					GoogleMap.MAP_TYPE_NORMAL));
			items_.add(new IconizedDialogBuilder.Item(
					R.drawable.ic_map_hybrid,
					R.string.map_type_hybrid,
					GoogleMap.MAP_TYPE_HYBRID));
			}
		if (mTilesets != null) {
			// Tags -1, -2, … identify tilesets 0, 1, …; the standard map-type constants used here
			// are non-negative, so the sign tells the cases apart.
			int code = -1;  // -code-1 = index in array
			for (TilesetObj tileset: mTilesets) {
				items_.add(new IconizedDialogBuilder.Item(
						R.drawable.ic_map_offline,
						R.string.map_type_offline,
						code));
				code--;
				}
			}
		IconizedDialogBuilder builder = new IconizedDialogBuilder(ObjMapActivity.this);
		builder.setIcon(R.drawable.ic_map_type);
		builder.setTitle(R.string.title_map_type);
		builder.setItems(items_, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// items_ is final so the listener can map the clicked position back to its item
				// and tag.
				handleMapType(items_.get(which));
				}
			});
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.create().show();
	}

	/**
	 * Decodes the tag: for tag -2, mapType becomes MAP_TYPE_NONE and the tileset index is -(-2)-1
	 * = 1; a non-negative tag is used as the map type with no tileset.
	 */
	protected void handleMapType(IconizedDialogBuilder.Item item) {
		int code = item.getTag();
		int mapType = code >= 0 ? code : GoogleMap.MAP_TYPE_NONE;
		TilesetObj tileset = code < 0 ? mTilesets[-code-1] : null;
		setMapType(mapType,tileset);
	}

	protected void setMapType(int mapType, TilesetObj tileset) {
		Log.vv("MapActivity: Setting map type to "+mapType+", tileset = "+(tileset!=null?tileset.getName():"<none>"));

		// Sanity checks
		if (tileset != null) mapType = GoogleMap.MAP_TYPE_NONE;

		// Set the actual map type
		mTileset = tileset;
		// A tileset forces MAP_TYPE_NONE just above, so only the offline tiles form the base map.
		mMap.setMapType(mapType);

		// Remove current tile overlay, if any
		if (mTileOverlay != null) {
			// The old overlay is removed before any new one is added, so two tile layers never
			// stack.
			mTileOverlay.remove();
			mTileProvider = null;
			}

		// Create and add tiles overlay for offline
		if (tileset != null) {
			// The provider is built for the tileset's name; z-index -1 keeps the tiles below the
			// other map content.
			mTileProvider = new OfflineTileProvider(this,mTileset!=null?mTileset.getName():null);
			TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
			tileOverlayOptions.tileProvider(mTileProvider);
			tileOverlayOptions.zIndex(-1);
			mTileOverlay = mMap.addTileOverlay(tileOverlayOptions);
			}

		// Set zoom limits
		if (mTileset != null) {
			// Zoom range follows the tileset; the extra 0.9 lets the camera go just short of the
			// next integer level, e.g. a tileset maximum of 16 allows zooming to 16.9.
			mMap.setMinZoomPreference(mTileset.getMinZoom());
			mMap.setMaxZoomPreference(mTileset.getMaxZoom() + 0.9f);
		} else {
			// Standard map types are confined to zoom 8 through 18.
			mMap.setMinZoomPreference(8);
			mMap.setMaxZoomPreference(18);
			}

		// Set copyright notices
		if (mForRoute && mTracks.length > 0) {
			// In route mode the first track's extra string is the notice, taking precedence over
			// any tileset notice.
			mCopyrights = mTracks[0].getExtra();
		} else if (mTileset != null) {
			mCopyrights = mTileset.getLegalNotice();
		} else {
			mCopyrights = null;
			}
	}

	protected void startNavigation() {
		// In route mode the parent obj is the destination PoiObj (mObjs is sorted by title, so the
		// destination's index is not fixed).
		PoiObj poiObj = (PoiObj) mParentObj;
		// Navigation URI to the destination's coordinates; the mode is the first letter of
		// mRouteMode, e.g. "walking" gives "&mode=w", so mRouteMode must be non-empty.
		String query = "google.navigation:q="+poiObj.getLocation().getLatitude()
				+","+poiObj.getLocation().getLongitude();
		String modeSuffix = "&mode="+mRouteMode.substring(0,1);
		Uri navigationUri = Uri.parse(query+modeSuffix);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
		// Restricting the intent to the maps app package makes it open there rather than offering
		// a chooser.
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}


	// Utilities

	protected void updateLocationPanel(Location location) {
		// Shows "-" for both fields when location is null, and for altitude alone when the fix has
		// none.
		TextView vFixTime = findViewById(R.id.fix_time);
		TextView vAltitude = findViewById(R.id.altitude);
		Resources resources = getResources();
		String timeLabel = resources.getString(R.string.label_location_fix_time);
		String altitudeLabel = resources.getString(R.string.label_location_altitude);
		if (location != null) {
			String time = LocationUtil.formatTime(location.getTime());
			String altitude = location.hasAltitude()
					? LocationUtil.formatAltitude(location.getAltitude())+" m"
					: "-";
			vFixTime.setText(timeLabel+": "+time);
			vAltitude.setText(altitudeLabel+": "+altitude);
		} else {
			vFixTime.setText(timeLabel+": -");
			vAltitude.setText(altitudeLabel+": -");
			}
	}

	protected void updateLocationPanel(int state) {
		TextView vState = findViewById(R.id.state);
		String stateLabel = getResources().getString(R.string.label_location_state);
		vState.setText(stateLabel+": "+LocationReceiver.stateToString(getResources(),state));
	}

	/**
	 * Measures the ground distance across two thirds of the shorter screen side, rounds it down to
	 * 1, 2 or 5 times a power of ten and sizes the bar in proportion. Example: width 1080 gives
	 * 720 px; 3700 m gives power 3, 1000 < 740 fails, 1000 < 1850 holds, so 2000 m and a bar of
	 * 720*2000/3700 = 389 px labelled "2 Km".
	 */
	protected void updateMapScale() {
		if (mMap == null) return;

		// Compute the distance corresponding to the middle of the map
		// 1) Determine a suitable "center size" based on map size:
		//    (2/3) of the shorter side
		int centerSize = (mMapWidth > mMapHeight ? mMapHeight : mMapWidth)*2/3;
			if (centerSize == 0) return;

		// 2) Compute corresponding meters
		int distance = horizontalDistance(centerSize);
			// A zero distance returns early, which also keeps the scaleSize division below from
			// dividing by zero.
			if (distance == 0) return;

		// 3) Make it a nice value
		int power = (int)Math.log10(distance);
			// Truncated log10 gives the power of ten not above the distance, e.g. 3700 gives 3 and
			// 1000; the checks then pick 5x when that still fits five times, else 2x when it fits
			// twice.
			int scaleMeters = (int)(Math.pow(10,power) + 0.5);
			if (scaleMeters < distance/5) {
				scaleMeters *= 5;
			} else if (scaleMeters < distance/2) {
				scaleMeters *= 2;
				}

		// 4) Compute main center size
		int scaleSize = centerSize*scaleMeters/distance;

		// Build scale string
		String scaleString = scaleMeters < 1000
				? scaleMeters+" m"
				: (scaleMeters/1000)+" Km";

		// Set map scale params
		mMapScale.setValues(scaleString,scaleSize,mCopyrights);

		// Si debug, mostra zoom
		if (mApp.isTestModeActive() && mMap != null) {
			TextView vZoom = findViewById(R.id.zoom);
			vZoom.setText(getResources().getString(R.string.label_zoom)+": "+LocationUtil.formatZoom(mMap.getCameraPosition().zoom));
			}
	}

	protected TilesetObj defaultTileset() {
		return mTilesets!=null && mTilesets.length>0 ? mTilesets[0] : null;
	}

	/**
	 * Linear search by exact name; null when there are no tilesets or no match.
	 */
	protected TilesetObj findTileset(String tilesetName) {
		if (mTilesets == null) return null;
		for (TilesetObj tileset : mTilesets) {
			if (tileset.getName().equals(tilesetName)) return tileset;
			}
		return null;
	}

	/**
	 * Converts a pixel span along the top screen edge into meters: projects screen points (0,0)
	 * and (numPixels,0) to coordinates, measures between them with Location.distanceTo and rounds
	 * to the nearest meter.
	 */
	protected int horizontalDistance(int numPixels) {
		Projection projection = mMap.getProjection();
		LatLng origin = projection.fromScreenLocation(new Point(0,0));
		LatLng offset = projection.fromScreenLocation(new Point(numPixels,0));

		Location locationOrigin = new Location("");
		locationOrigin.setLatitude(origin.latitude);
		locationOrigin.setLongitude(origin.longitude);

		Location locationOffset = new Location("");
		locationOffset.setLatitude(offset.latitude);
		locationOffset.setLongitude(offset.longitude);

		float metersFloat = locationOrigin.distanceTo(locationOffset);
		return (int) (metersFloat + 0.5f);
	}

	/**
	 * Icons of type "large" become marker icons: density-adjusted, stored, then every marker using
	 * that id is redrawn. Other types are stored as they are and shown in the banner if it
	 * currently displays an object with that icon id.
	 */
	protected void handleIcon(String iconId, String type, Bitmap bitmap) {
		if (type.equals("large")) {
			// Markers on map
			mIconBucket.putIcon(iconId,type,adjustIcon(bitmap));
			updateIcon(iconId);
		} else {
			// Banner
			mIconBucket.putIcon(iconId,type,bitmap);
			if (mBanner.hasObj() && mBanner.getObj().getIconId().equals(iconId)) {
				mBanner.setIcon(iconId,bitmap);
				}
			}
	}

	protected void handleMapTouched() {
		Log.vv("ObjMapActivity: Map touched");
		unfocusMarker();
	}

	/**
	 * Returning true consumes the tap, so the map neither shows an info window nor moves the
	 * camera to the marker.
	 */
	protected boolean handleMarkerTouched(Marker marker) {
		Log.vv("ObjMapActivity: Marker touched; marker ID = "+marker.getId());
		focusMarker(marker);
		return true;  // Do not display marker info window
	}

	protected void handleBannerTouched(Obj obj) {
		Log.vv("ObjMapActivity: Banner touched; obj ID = "+obj.getId());
		// Objects are not started from the banner in route mode; focusMarker also shows the banner
		// as not startable there.
		if(!mForRoute) {
			mActionManager.startObj(obj);
			}
	}

	/**
	 * Marker bitmaps are fixed once added, so a newly arrived icon requires removing and re-adding
	 * each marker that uses it; addObjMarker keeps the selected background if the object is
	 * focused.
	 */
	protected void updateIcon(String iconId) {
		if (mMap == null || mObjs == null) return;
		for (Obj obj : mObjs) {
			if (obj.getIconId().equals(iconId)) {
				removeObjMarker(obj);
				addObjMarker(obj);
				}
			}
	}

	/**
	 * Objects without a location get no marker and null is returned; the icon uses the selected
	 * background when the object is the focused one.
	 */
	protected Marker addObjMarker(Obj obj) {
		// Create obj marker
		ObjLocation location = obj.getLocation();
		if (location == null) return null;
		Bitmap markerIcon = createMarkerIcon(obj,obj.getId().equals(mFocusedObjId));
		BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
		// Anchor (0.5, 0.5) centers the icon on the object's coordinates.
		Marker marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(location.getLatitude(), location.getLongitude()))
				.anchor(0.5f,0.5f)
				.icon(markerDescriptor));

		// Add to obj index
		mObjIndex.put(marker,obj);

		return marker;
	}

	/**
	 * Looks the marker up by object id in mObjIndex; nothing happens if the object has no marker.
	 */
	protected void removeObjMarker(Obj obj) {
		Marker marker = findMarker(obj.getId());
		if (marker != null) {
			marker.remove();
			mObjIndex.remove(marker);
			}
	}

	protected void addTrack(TrackObj track) {
		// Draw shadow
		float width = 3 + track.getThickness();
		// The shadow is 3 units wider than the track, both scaled by density; thickness 4 at scale
		// 3 gives a 21 px shadow and a 12 px track.
		width *= mScale;
		PolylineOptions shadowOptions = new PolylineOptions();
		shadowOptions.add(track.getTrackPoints());
		mMap.addPolyline(shadowOptions
			.color(SHADOW_COLOR)
			.width(width)
			.zIndex(SHADOW_Z_INDEX));

		// Draw track
		int color = track.getColor();
		width = track.getThickness();
		width *= mScale;
		PolylineOptions trackOptions = new PolylineOptions();
		trackOptions.add(track.getTrackPoints());
		mMap.addPolyline(trackOptions
			.color(color)
			.width(width)
			.zIndex(TRACK_Z_INDEX));
	}

	/**
	 * Restyles the tapped marker as selected and fills the banner. Tapping the already focused
	 * object does nothing; tapping another first restores the previous marker.
	 */
	protected void focusMarker(Marker marker) {
		// Get Obj associated with marker
		Obj obj = mObjIndex.get(marker);
		if (obj == null) {
			Log.ee("ObjMapActivity: Obj not found");
			return;
			}

		// Check if marker already focused; if not, unfocus the focused one
		if (mFocusedObjId != null) {
			if (mFocusedObjId.equals(obj.getId())) {
				Log.vv("ObjMapActivity: Marker alredy focused; obj ID = "+mFocusedObjId);
				return;
			} else {
				unfocusMarker();
				}
			}

		// Remove marker
		marker.remove();
		// The index is keyed by Marker, so the old entry goes and the replacement marker is
		// registered below.
		mObjIndex.remove(marker);

		// Re-create marker, using Obj's icon and focused background,
		// and add it to map
		ObjLocation location = obj.getLocation();
		Bitmap markerIcon = createMarkerIcon(obj,true);
		BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
		marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(location.getLatitude(), location.getLongitude()))
				.anchor(0.5f,0.5f)
				.icon(markerDescriptor));

		// Add to obj index
		mObjIndex.put(marker,obj);

		// Set content of banner, using Obj's icon and title
		mFocusedObjId = obj.getId();
		String iconId = obj.getIconId();
		// The banner uses the "xlarge" icon once fetched, else the default banner icon.
		Bitmap icon = mIconBucket.getIcon(iconId, "xlarge", "defaultBannerIcon");
		// Starting is offered only outside route mode and only when ActionManager allows some
		// action on the object.
		boolean startable = !mForRoute && mActionManager.isAnyActionAllowed(obj);

		// Show banner
		mBanner.show(obj,icon,startable);
	}

	/**
	 * Reverse of focusMarker: replaces the focused marker with a normal one, clears mFocusedObjId
	 * and hides the banner; does nothing when nothing is focused.
	 */
	protected void unfocusMarker() {
		if (mFocusedObjId == null) return;
		Marker marker = findMarker(mFocusedObjId);
		if (marker == null) {
			Log.ee("ObjMapActivity: Marker not found");
			return;
			}

		// Get obj associated with marker
		Obj obj = mObjIndex.get(marker);

		// Remove marker
		marker.remove();
		mObjIndex.remove(marker);

		// Re-create marker (without focus)
		ObjLocation location = obj.getLocation();
		Bitmap markerIcon = createMarkerIcon(obj, false);
		BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
		marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(location.getLatitude(), location.getLongitude()))
				.anchor(0.5f, 0.5f)
				.icon(markerDescriptor));

		// Add to obj index
		mObjIndex.put(marker, obj);

		mFocusedObjId = null;

		// Hide banner
		mBanner.hide();
	}

	/**
	 * Linear scan over all markers comparing object ids; null when no marker belongs to objId.
	 */
	protected Marker findMarker(String objId){
		for (Marker marker : mObjIndex.keySet()) {
			Obj obj = mObjIndex.get(marker);
			if (obj.getId().equals(objId)) return marker;
			}
		return null;
	}

	/**
	 * Composes a bitmap the size of the background with the object icon centered on it, e.g. a 72
	 * px icon on a 96 px background is drawn at offset 12,12. Falls back to the default map icon
	 * until the "large" icon has arrived.
	 */
	protected Bitmap createMarkerIcon(Obj obj, boolean focused) {
		// Get obj icon
		String iconId = obj.getIconId();
		Bitmap iconBitmap = mIconBucket.getIcon(iconId,"large", "defaultMapIcon");

		// Compute background
		Bitmap backgroundBitmap = focused ? mSelectedBackground : mNormalBackground;

		// Merge marker background + icon
		Bitmap markerBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),backgroundBitmap.getHeight(),backgroundBitmap.getConfig());
		Canvas canvas = new Canvas(markerBitmap);
		canvas.drawBitmap(backgroundBitmap,0,0,null);
		float x = (float)(backgroundBitmap.getWidth() - iconBitmap.getWidth()) / 2;
		float y = (float)(backgroundBitmap.getHeight() - iconBitmap.getHeight()) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(x,y);
		canvas.drawBitmap(iconBitmap,matrix,null);

		return markerBitmap;
	}

	/**
	 * Changes and returns the same bitmap rather than a copy; both the default and the fetched
	 * marker icons pass through here before being stored.
	 */
	protected Bitmap adjustIcon(Bitmap bitmap) {
		// Force bitmap density to xhdpi
		bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);  // 320 = 2:1

		return bitmap;
	}

	// State management

	protected void saveMapState() {
		// Stores map type, tileset name, camera target and zoom, and sets isInitial false so the
		// next restoreMapState uses this camera rather than the initial bounds.
		if (mMap == null) return;

		// Open map shared preferences, for writing
		String prefsFile = mForRoute ? "route" : "map";
		// Route and ordinary maps keep separate files, so each reopens where it was left.
		SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Save initial state marker
		editor.putBoolean("isInitial",false);

		// Save map type
		int mapType = mMap.getMapType();
		editor.putInt("mapType",mapType);

		// Save tileset
		String tilesetName = mTileset != null ? mTileset.getName() : "";
		editor.putString("tileset",tilesetName);

		// Save cameraPosition
		CameraPosition position = mMap.getCameraPosition();
		editor.putFloat("latitude",(float)position.target.latitude);
		editor.putFloat("longitude",(float)position.target.longitude);
		editor.putFloat("zoom",position.zoom);

		// Commit data
		editor.commit();
		Log.vv("MapActivity: Saved map state; Map type = "+mapType
				+"; Tile set = "+(mTileset!=null?mTileset.getName():"none")
				+"; Location = "+position.target.latitude+","+position.target.longitude
				+"; Zoom = "+position.zoom
				);
	}

	/**
	 * Reapplies the saved map type and tileset, then positions the camera: after
	 * saveInitialMapState it fits the stored bounds, otherwise it uses the saved target and zoom,
	 * which default to 0,0 at zoom 14 when nothing was ever saved.
	 */
	protected void restoreMapState() {
		if (mMap == null) return;
		Log.vv("MapActivity: Restoring map state");

		// Open map shared preferences, for reading
		String prefsFile = mForRoute ? "route" : "map";
		SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

		// Restore map type
		int mapType = prefs.getInt("mapType", GoogleMap.MAP_TYPE_NONE);
		String tilesetName = prefs.getString("tileset", "");
		TilesetObj tileset = findTileset(tilesetName);
		setMapType(mapType, tileset);

		// Restore camera position
		boolean initial = prefs.getBoolean("isInitial",false);
		if (initial) {
			// Restore bounds
			double south = prefs.getFloat("southBound",0.0f);
			double north = prefs.getFloat("northBound",0.0f);
			double west = prefs.getFloat("westBound",0.0f);
			double east = prefs.getFloat("eastBound",0.0f);
			LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
			// Padding is 12% of the shorter screen side, e.g. 1080 px gives 129 px; the overload
			// taking explicit width and height does not depend on the map view having been laid
			// out.
			int pixelsPaddingX = (mMapWidth > mMapHeight ? mMapHeight : mMapWidth) * 12 / 100;
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,mMapWidth,mMapHeight,pixelsPaddingX));
			// Set enhanced zoom as current zoom +2
			mEnhancedZoom = mMap.getCameraPosition().zoom + 2.0f;
			Log.vv("MapActivity: Restored initial state; location = "
					+LocationUtil.formatCoordinate((south+north)/2)+","+LocationUtil.formatCoordinate((east+west)/2)
					+", zoom = "+mMap.getCameraPosition().zoom
					+", enhanced zoom = "+mEnhancedZoom
					);
		} else {
			// Restore latitude/longitude
			double latitude = prefs.getFloat("latitude",0.0f);
			double longitude = prefs.getFloat("longitude",0.0f);
			float zoom = prefs.getFloat("zoom",14.0f);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude),zoom));
			Log.vv("MapActivity: Restored state; location = "
					+LocationUtil.formatCoordinate(latitude)+","+LocationUtil.formatCoordinate(longitude)
					+", zoom = "+zoom);
			}
	}

	/**
	 * Seeds the preferences file that restoreMapState reads: initial flag, map type, first tileset
	 * and the bounds of all located objects, so the next opening fits every object on screen.
	 */
	public static void saveInitialMapState(Context context, Obj parentObj, Obj[] objs,
	                                       Obj[] tilesets, boolean forRoute) {
		// Open map shared preferences, for writing
		String prefsFile = forRoute ? "route" : "map";
		SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Save initial state marker
		editor.putBoolean("isInitial",true);

		// Save map type
		int mapType = getInitialMapType(parentObj, forRoute);
		editor.putInt("mapType",mapType);

		// Save tileset
		TilesetObj tileset = tilesets!=null && tilesets.length>0 ? (TilesetObj)tilesets[0] : null;
		// Only the first tileset is stored; an empty name is written when there is none.
		String tilesetName = tileset != null ? tileset.getName() : "";
		editor.putString("tileset",tilesetName);

		// Store bounds
		LatLngBounds bounds = getInitialBounds(objs);
		editor.putFloat("southBound",(float)bounds.southwest.latitude);
		editor.putFloat("northBound",(float)bounds.northeast.latitude);
		editor.putFloat("westBound",(float)bounds.southwest.longitude);
		editor.putFloat("eastBound",(float)bounds.northeast.longitude);

		// Commit data
		editor.commit();
		Log.vv("MapActivity: Saved initial map state; Map type = "+mapType
				+"; Tile set = "+(tileset!=null?tileset.getName():"none")
				+", Bounds = "+bounds.southwest.latitude+":"+bounds.northeast.latitude
						+","+bounds.southwest.longitude+":"+bounds.northeast.longitude
				);
	}

	/**
	 * Route maps always start as normal; otherwise the parent's own map type when it has one, else
	 * hybrid.
	 */
	protected static int getInitialMapType(Obj parentObj, boolean forRoute) {
		if (forRoute) {
			return GoogleMap.MAP_TYPE_NORMAL;
		} else {
			return parentObj.hasMapType() ? parentObj.getMapType() : GoogleMap.MAP_TYPE_HYBRID;
			}
	}

	/**
	 * Includes every object with a location; at least one must have one, since
	 * LatLngBounds.Builder.build throws when no point was included.
	 */
	protected static LatLngBounds getInitialBounds(Obj[] objs) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (Obj obj: objs) {
			if (obj.hasLocation()) {
				ObjLocation location = obj.getLocation();
				boundsBuilder = boundsBuilder.include(new LatLng(location.getLatitude(),location.getLongitude()));
				}
			}
		return boundsBuilder.build();
	}

	// Listeners

	private class SensorListener extends SensorReader.Listener {
		@Override
		public void onSensorValues(float[] values) {
			handleSensorValues(values);
		}
	}

	/**
	 * Forwards fixes and state changes from LocationReceiver to the activity handlers; created and
	 * handed over in handleLocationSourceActivate.
	 */
	private class LocationListener extends LocationReceiver.Listener {
		@Override
		public void onLocationReceived(Location location) {
			handleLocationReceived(location);
		}

		@Override
		public void onLocationStateChanged(int state) {
			handleLocationStateChanged(state);
		}
	}

	/**
	 * Bridges the map's location-source lifecycle to LocationReceiver, so location updates run
	 * only while the map has the my-location layer active.
	 */
	private class MapLocationSource implements LocationSource {
		@Override
		public void activate(OnLocationChangedListener locationChangedListener) {
			handleLocationSourceActivate(locationChangedListener);
		}

		@Override
		public void deactivate() {
			handleLocationSourceDeactivate();
		}
	}

	/**
	 * Supplies an inflated void_info_window layout as the whole window; getInfoContents is not
	 * consulted because getInfoWindow returns a non-null view.
	 */
	private class VoidWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private Context context = null;

		public VoidWindowAdapter(Context context) {
			super();
			this.context = context;
		}

		// Use an empty info window
		@Override
		public View getInfoWindow(Marker marker) {
			Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();
			return inflater.inflate(R.layout.void_info_window,null);
		}

		// No info window contents
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

}
