/*
 * Holds the process-wide state that every activity shares. onCreate sets up logging, file helpers
 * and content languages, builds a file cache and an in-memory cache, and hands both to a Db that
 * loads content from the remote base URL in online or offline mode. It also installs a default
 * Authenticator that answers the content server's login challenge. Activities use the public
 * fields and helper methods, which keep the online flag, installed version and test-mode switch in
 * the default SharedPreferences. The cache, Db and language helpers read fields that only onCreate
 * fills, so they need onCreate to have run first.
 */
package it.jalnozo.etc.viewer;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;

import it.selretor.etc.cache.FileCache;
import it.selretor.etc.cache.MemCache;
import it.selretor.etc.db.Db;
import it.selretor.etc.db.Language;
import it.selretor.etc.obj.ObjFactory;
import it.selretor.util.Files;
import it.selretor.util.Log;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;

public class App extends Application {

	//== constants ==================================================================================

	private static final String LOG_TAG = "Etc";

	// app configuration
	public static final String APP_NAME = "trekking";
	/**
	 * Passed to the Db constructor together with APP_NAME.
	 */
	public static final String CMS_SUFFIX = "";
	public static final int DEFAULT_MAP_TYPE = GoogleMap.MAP_TYPE_HYBRID;
	public static final int DEFAULT_ROUTE_MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL;

	// misc customization parameters
	public static final boolean ALLOW_POI_LIST = false;
	public static final boolean ALLOW_POI_VOTE = false;
	public static final boolean ALLOW_TREK_VOTE = false;
	public static final boolean ALLOW_TREK_DOWNLOAD = true;
	public static final boolean ALLOW_STAR = true;
	public static final boolean ALLOW_EMERGENCY = true;
	public static final boolean ALLOW_LIST_REFRESH = false;
	public static final boolean ALLOW_HELP = true;
	public static final boolean ALLOW_AD_IN_PAGE = false;
	public static final boolean ALLOW_AD_IN_MAIN = true;
	public static final boolean ALLOW_BLUETOOTH = false;
	public static final boolean ALLOW_TERRAIN_MAP = false;
	public static final boolean ALLOW_SATELLITE_MAP = false;
	public static final boolean ALLOW_POI_AR = true;

	// location settings
	public static final double DEFAULT_LATITUDE = 46.086917;
	public static final double DEFAULT_LONGITUDE = 11.120608;
	public static final float DEFAULT_ZOOM = 14.0f;

	// search params
	public static final int SEARCH_LIMIT = 20;
	/**
	 * These three ids are kept distinct: DIALOG_SEARCH_PARAMS is the managed dialog id
	 * MainActivity passes to showDialog, and DIALOG_GPLAYSERVICES_ERROR is the request code given
	 * to the Play services error dialog.
	 */
	public static final int DIALOG_SEARCH_PARAMS = 1;
	public static final String DEFAULT_DRILLED_TYPES = "topic";
	public static final String DEFAULT_SEARCHED_TYPES = "trek";
	/**
	 * TREKS_ID and SPECIAL_ID are declared further down. The qualified App.X form makes that
	 * forward reference legal, and because they are constant Strings, their values are already set
	 * here.
	 */
	public static final String[] DEFAULT_SEARCH_ROOTS = new String[] {
			// TODO: centralize resources and remove hardwired lists
			App.TREKS_ID, App.SPECIAL_ID
	};

	public static final int REQUEST_PICK_FROM_CONTACTS = 3;
	public static final int DIALOG_GPLAYSERVICES_ERROR = 2;

	// app content settings
	public static final String REMOTE_BASE_URL_STRING = "https://www.hiking-guide.example";
	/**
	 * The authenticator answers only when the requesting host equals HOSTNAME and the prompt
	 * equals REALM. Both must therefore match the server behind REMOTE_BASE_URL_STRING, or no
	 * credentials are sent.
	 */
	public static final String HOSTNAME = "www.hiking-guide.example";
	public static final String USERNAME = "YOUR_USERNAME";
	public static final String PASSWORD = "YOUR_PASSWORD";
	public static final String REALM = "hiking-guide";
	public static final String NEWS_ID = "/news";
	public static final String INFO_ID = "/app/info";
	public static final String TREKKING_ID = "/trekking";
	public static final String TREKS_ID = "/treks/europe/it";
	public static final String SPECIAL_ID = "/special";
	public static final String TEST_ID = "/test";
	public static final String ADS_ID = "/ads";
	/**
	 * Passed to Language.init. The Db gets Language.getSupportedLanguages() rather than this array
	 * directly.
	 */
	public static final String[] CONTENT_LANGUAGES = { "en", "it" };

	public static final int FILE_CACHE_CAPACITY = 10485760; // 10 MiB
	public static final int OBJ_CACHE_CAPACITY = 100;
	public static final int IMAGE_CACHE_CAPACITY = 100;

	//== attributes =================================================================================

	public FileCache mFileCache = null;
	/**
	 * Cleared on its own by onLowMemory; clearTemporaryData clears it together with the file
	 * cache.
	 */
	public MemCache mMemCache = null;
	/**
	 * The content language in force when the caches were filled. MainActivity compares it through
	 * hasLanguageChanged and resets it after clearing the caches.
	 */
	public String mCacheLanguage = null;

	/**
	 * String flags shared by all activities for the life of the process. MainActivity removes the
	 * location-notice keys on every resume.
	 */
	public HashMap<String, String> mGlobals = null;
	public Db mDb = null;

	//== overrides ==================================================================================

	public void onCreate() {
		super.onCreate();
		// Logging is set up first so that every later step can log. The starting level comes from
		// the saved log preferences.
		Log.init(this, LOG_TAG);
		Log.setLogLevel(Log.Prefs.getLogLevel());
		Log.ii("App: Starting with log level: " + Log.logLevelToString(Log.getLogLevel()));

		Files.init(this);
		// Files and Language must be ready before the Db is built, because the Db takes the
		// supported language list from Language.
		Language.init(this, CONTENT_LANGUAGES);
		Log.ii("App: Supporting " + Language.getSupportedLanguages().length + " languages; current language: " + Language.getLanguage());

		final Resources resources = getResources();
		mFileCache = new FileCache(FILE_CACHE_CAPACITY);
		mMemCache = new MemCache(OBJ_CACHE_CAPACITY, IMAGE_CACHE_CAPACITY);
		// Records the language the new caches belong to, so a later language switch can be
		// detected.
		mCacheLanguage = Language.getLanguage();
		final String[] supportedLangs = Language.getSupportedLanguages();
		final ObjFactory factory = new ObjFactory();
		// A JVM system property "etc.remoteBaseUrl", if set, overrides the built-in base URL.
		mDb = new Db(resources, mFileCache, mMemCache, APP_NAME, CMS_SUFFIX, System.getProperty("etc.remoteBaseUrl", REMOTE_BASE_URL_STRING), supportedLangs, factory);
		// Restores the last saved online mode; with nothing saved, readOnlineMode returns true.
		mDb.setOnline(readOnlineMode());

		mGlobals = new HashMap<String, String>();

		// Set authenticator
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Built-in credentials answer only the content server's host and realm
				if (!HOSTNAME.equals(getRequestingHost()) || !REALM.equals(getRequestingPrompt()))
					return null;
				// For HTTP authentication the requesting prompt holds the server's realm. A fresh
				// char array is built for each challenge.
				return new PasswordAuthentication(USERNAME, PASSWORD.toCharArray());
			}
		});
	}

	public void onLowMemory() {
		Log.ii("App: Clearing memory cache, due to low memory condition");
		// Only the in-memory cache is dropped here; the file cache and the Db stay as they are.
		mMemCache.clear();
		super.onLowMemory();
	}

	public void onTerminate() {
		// Stops any pending Db work before the application object goes away.
		mDb.cancel();
		super.onTerminate();
	}

	//== operations =================================================================================

	public void setAndSaveOnlineMode(final boolean online) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor editor = prefs.edit();
		editor.putBoolean("onlineMode", online);
		// commit writes synchronously, so the saved value is in place before the Db switches mode.
		editor.commit();

		// The Db holds the live mode; isOnline reads it from the Db, not from preferences.
		mDb.setOnline(online);
	}

	public boolean readOnlineMode() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to online when the preference has never been saved.
		return prefs.getBoolean("onlineMode", true);
	}

	public boolean isOnline() {
		return mDb.isOnline();
	}

	public void clearTemporaryData() {
		mFileCache.clear();
		mMemCache.clear();
		// The WebView cache is shared by every WebView in the app, so a throwaway instance is
		// enough to clear it; clearCache(true) also removes the cached files on disk. Creating a
		// WebView needs the main thread, so this method must be called from there.
		final WebView webView = new WebView(this);
		webView.clearCache(true);
	}

	public String getVersion() {
		final PackageManager manager = getPackageManager();
		try {
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			return info.versionName;
		}
		catch (final PackageManager.NameNotFoundException nnfe) {
			// An empty name is also what hasVersionChanged uses as its default for the saved
			// value.
			return "";
		}
	}

	public boolean hasVersionChanged() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Defaults to an empty string on first run, so any non-empty installed version counts as a
		// change.
		final String saved = prefs.getString("version", "");
		Log.vv("App: Last saved version: " + saved);
		
		final String current = getVersion();
		Log.vv("App: Installed version: " + current);
		
		// The change is consumed on detection. With "3.1" saved and "3.2" installed, "3.2" is
		// stored and true is returned; the next call sees equal strings and returns false. Only
		// the first caller after an upgrade sees true.
		if (!current.equals(saved)) {
			final Editor editor = prefs.edit();
			editor.putString("version", current);
			editor.commit();
			
			Log.vv("App: Saved installed version");
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean hasLanguageChanged() {
		// Also true when mCacheLanguage is still null, which is the case only before onCreate has
		// set it.
		return (mCacheLanguage == null || !mCacheLanguage.equals(Language.getLanguage()));
	}

	public String getDirectionsApiKey() {
		// Reads the value from the application's manifest meta-data.
		return getStringMetaData("it.selretor.directions.API_KEY");
	}

	public String getStringMetaData(final String key) {
		final PackageManager manager = getPackageManager();
		try {
			final ApplicationInfo info = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString returns null when the key is absent, so callers can get null here
			// as well as the empty string.
			return info.metaData.getString(key);
		}
		catch (final PackageManager.NameNotFoundException nnfe) {
			return "";
		}
	}
	
	public boolean isTestModeEnabled() {
		// Test mode is available only while a local file named "test.txt" exists.
		return Files.localFileExists("test.txt");
	}
	
	public boolean isTestModeActive() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both conditions are needed: the test file must exist and the "testMode" preference,
		// false by default, must be on.
		return isTestModeEnabled() && prefs.getBoolean("testMode", false);
	}
}
