/*
 * Serves content objects, icons, images and pages from three tiers in turn: an in-memory cache,
 * local content under /content, and the remote REST service reached through Downloader. Each
 * public method stores the caller's Listener in one shared field and answers through it. Cache and
 * local hits answer at once. Remote replies answer later, from download callbacks, and are then
 * cached under a key built from the query. Packages flow through prepareObjDownload, downloadObjs
 * with optional tiles, a finish notice to the server, and then installOrUpdateObjs. Favorites live
 * in a plain text file, and SearchParams scores local search results.
 */
package it.selretor.etc.db;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;

import it.jalnozo.etc.viewer.App;
import it.selretor.etc.cache.FileCache;
import it.selretor.etc.cache.MemCache;
import it.selretor.etc.downloader.Downloader;
import it.selretor.etc.downloader.FileData;
import it.selretor.etc.downloader.ImageData;
import it.selretor.etc.downloader.TextData;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.obj.GoogleRoute;
import it.selretor.etc.obj.LocatedObj;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.ObjFactory;
import it.selretor.etc.obj.PoiObj;
import it.selretor.util.Files;
import it.selretor.util.Log;
import it.selretor.util.Slug;
import it.selretor.util.Text;
import it.selretor.util.ZipFiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db {

	// Targets
	public static final String TARGET_LIST = "list";
	/**
	 * Target strings tag onObjs and onFailed calls so the listener can tell which view asked;
	 * retrieveIcons also reads them to choose icon sizes.
	 */
	public static final String TARGET_ALTIMETRY = "altimetry";
	public static final String TARGET_MAP = "map";
	public static final String TARGET_AR = "ar";
	public static final String TARGET_DIALOG = "dialog";
	
	// Stars
	public static final String STAR_DIRNAME = "/favorites";
	/**
	 * The favorites file holds one obj ID per line. initStars creates it empty, and loadStars and
	 * saveStars read it or rewrite it whole.
	 */
	public static final String STAR_FILENAME = "favorites.txt";
	
	// Last voted
	public static final String LAST_VOTED_FILENAME = "last-voted.txt";
	
	// Members
	protected boolean mIsOnline = true;
	/**
	 * Supplies the asset manager and the display metrics used to scale decoded bitmaps to the
	 * screen.
	 */
	protected Resources mResources = null;
	protected FileCache mFileCache = null;
	protected MemCache mMemCache = null;
	protected String mAppName = null;
	/**
	 * Inserted into every server path, as '/etc-cms' + suffix for REST calls and '/etc' + suffix
	 * for remote pages.
	 */
	protected String mEtcSuffix = null;
	protected String mRemoteBaseUrlString = null;
	protected String[] mLanguages = null;
	protected ObjFactory mObjFactory = null;
	protected AssetManager mAssetManager = null;	
	/**
	 * cancel stops this instance and replaces it with a new one over the same file cache, so later
	 * requests still have a downloader.
	 */
	protected Downloader mDownloader = null;
	/**
	 * Non-null only while an ObjInstaller run is in flight; its listener sets it back to null on
	 * finish or cancel, and cancel checks it to decide what to stop.
	 */
	protected ObjInstaller mInstaller = null;
	
	/**
	 * Every public entry point overwrites this field, and every callback reads it only when it
	 * fires, including those of asynchronous downloads. A reply that arrives after a newer call
	 * therefore goes to the newer listener.
	 */
	protected Listener mListener = null;
	
	// Db listener
	public static class Listener
	{
		/**
		 * Every callback has an empty body, so callers override only those they need. onFailed
		 * carries a target, or null when the failing call has none.
		 */
		public void onFailed(String target)	{}
		public void onInstalled() {}
		public void onObjVersion(int version) {}
		public void onObjs(String target, Obj[] obj) {}
		public void onIcon(String iconId, String iconSize, Bitmap bitmap) {}
		public void onImage(String imageId, int imageSide, String imageExt, Bitmap bitmap) {}
		public void onDownloadPrepared(String flags, int objZipSize, String tilesetId, int tileZipSize) {}
		public void onDownloadFinished(String objZipFilename, String tileZipFilename, String promoId) {}
		public void onGoogleRoute(String target, GoogleRoute route) {}
		public void onDownloadCanceled() {}
		public void onVoted(boolean success) {}
	}
		
	// Constructor
	public Db(
			Resources resources, 
			FileCache fileCache,
			MemCache memCache,
			String appName, 
			String etcSuffix, 
			String remoteBaseUrlString, 
			String[] languages,
			ObjFactory objFactory)
	{
		mResources = resources;
		mFileCache = fileCache;
		mMemCache = memCache;
		mAppName = appName;
		mEtcSuffix = etcSuffix;
		mRemoteBaseUrlString = remoteBaseUrlString;		
		mLanguages = languages;
		mObjFactory = objFactory;
		// The asset manager comes from the injected resources, and the downloader is built over
		// the injected file cache.
		mAssetManager = mResources.getAssets();
		mDownloader = new Downloader(mFileCache);
		// Runs at construction so the favorites dir and an empty favorites file exist before
		// loadStars or saveStars is called.
		initStars();
	}
	
	// Is online?
	public boolean isOnline() {
		return mIsOnline;
	}
	
	// Set online
	public void setOnline(boolean isOnline) {
		// Only a real change clears cached obj lists. Lists built offline come from local content
		// alone, while lists built online may come from remote queries, so the mode a list was
		// built in matters.
		if(isOnline != mIsOnline) {
			mIsOnline = isOnline;
			mMemCache.clearObjs();			
		}
	}	
	
	/* ------------------------------------------------------------
		 Cancel
	 ------------------------------------------------------------ */	
	
	// Cancel
	public void cancel()
	{
		// Cancel objs installation
		if(mInstaller != null) {
			// An installation in progress takes priority: only the installer is canceled, and the
			// downloader keeps running.
			Log.vv("Db: Canceling installation");
			mInstaller.cancel();
		}
				
		// Abort downloads, if no installation pending
		else {
			// With no installer running, the downloader is stopped and replaced, so calls made
			// after cancel still have a working one.
			Log.vv("Db: Canceling/restarting downloader");
			mDownloader.cancelAndQuit();
			mDownloader = new Downloader(mFileCache);
		}
	}
		
	/* ------------------------------------------------------------
			Init
	 ------------------------------------------------------------ */	
	
	// Install embedded content
	public void installEmbedded(Listener listener)
	{
		mListener = listener;
		Log.vv("Db: Installing embedded content");
		
		// The favorites, tiles and download dirs are created up front even when no embedded zip
		// exists, because later downloads and installs write into them.
		try {
			// Init dirs, in case they are empty
			Files.getLocalDir(STAR_DIRNAME, true);
			Files.getLocalDir("/tiles", true);
			Files.getLocalDir("/download", true);
			
			// The zip is first copied out of the app package into /download and then extracted
			// over the local root, so its entries are laid out relative to that root. The copy is
			// removed afterwards.
			if(Files.embeddedFileExists("embedded.zip")) {
				Files.getLocalDir("/content", true);
				Files.getLocalDir("/css", true);
				File zipFile = Files.getLocalFile("/download/embedded.zip");
				Files.copyEmbeddedFile("embedded.zip", zipFile);
				Log.vv("Db: Embedded zip file copied to download dir");
				File dir = Files.getLocalDir("/", true);
				ZipFiles.extract(zipFile, dir);
				Log.vv("Db: Files extracted from zip file to local storage");
				Files.removeFile(zipFile);
				Log.vv("Db: Zip file removed from download dir");				
				// Called synchronously on the caller's thread, after extraction and removal of the
				// copied zip have both completed.
				mListener.onInstalled();
			}				
			else {
				Log.ee("Db: Can not find or access embedded zip file");
				mListener.onFailed(null);				
			}					
		} 
		catch (IOException e) {
			Log.ee("Db: Can not init local content; error = " + e.getMessage());
			mListener.onFailed(null);			
		}
	}	
	
	/* ------------------------------------------------------------
			Public retrieve methods
	 ------------------------------------------------------------ */
	
	// List children
	public void listChildren(String baseId, String types, String target, Listener listener)
	{
		mListener = listener;		
		Log.vv("Db: Querying children; base ID = " + baseId + ", types to list = " + types);
		
		// Obtain cached objs
		String key = "list-children:" + baseId + ":" + types;
		// The key joins base ID and type filter; for example, base '/a' with types 'poi' gives
		// 'list-children:/a:poi', and null types gives 'list-children:/a:null'.
		if(getCachedObjs(key, target))
			return;
		
		// Obtain local objs; use only if not in all-type mode or offline
		if((types != null || !mIsOnline) && listLocalChildren(baseId, types, key, target))
			return;
	
		// Otherwise retrieve remote objects
		String query = "language=" + Language.getLanguage() + "&id=" + baseId;
		// Online with types null, the local step above was skipped, so the server is asked for
		// every type and children found only remotely are not missed.
		if(types != null)
			query += "&types=" + types;
		// On success the remote handler stores the list under this same key, so the next identical
		// call is served by getCachedObjs.
		retrieveRemoteObjs("list-children", query, key, target);
	}
	
	// List objs
	public void listObjs(String[] ids, String target, Listener listener)
	{
		// The joined IDs form both the cache key and the ids query parameter; for example,
		// ['/a','/b'] gives '/a,/b'.
		String joinedIds = Text.joinStrings(ids, ",");
		mListener = listener;		
		Log.vv("Db: Querying objs; ids = " + joinedIds);
		
		// Check if no objs to list
		if(ids.length == 0) {
			// An empty ID array is answered at once with an empty array, without touching the
			// cache, the disk or the network.
			Log.vv("Db: No objs to list");
			mListener.onObjs(target, new Obj[0]);
			return;
		}
		
		// Try to obtain objs in cache
		String key = "list-objs:" + joinedIds;
		if(getCachedObjs(key, target))
			return;
		
		// Try to obtain objs in local content
		if(listLocalObjs(ids, key, target))
			return;
		
		// Otherwise retrieve remote objects
		String query = "language=" + Language.getLanguage() + "&ids=" + joinedIds;
		// Reached when listLocalObjs returned false, which online includes a partial local result.
		// The server is then asked for all IDs, not just the missing ones.
		retrieveRemoteObjs("list-objs", query, key, target);
	}
	
	// Search objects
	public void searchContent(SearchParams params, int limit, String target, Listener listener)
	{
		mListener = listener;	
		String search = "";
		// The search string is URL-encoded before use, and the encoded form also goes into the
		// cache key, so the key matches what is sent.
		try {
			if(params.mSearchString != null)
				search = URLEncoder.encode(params.mSearchString, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			Log.ee("Db: Failed searching content; base ID: " + params.mBaseId + "; " + e.getMessage());
			mListener.onFailed(params.mBaseId);
			return;
		}
		Log.vv("Db: Searching content; params: " + params.toString());
		
		// Lookup cache
		String key = "search-content:" + params.mBaseId + ":" + search + ":" + params.mSearchedTypes + ":" + params.mDrilledTypes;
		// Range and location join the key only for ranged searches, because those results depend
		// on where the user stands. Range 500 appends ':500:' plus the formatted coordinates.
		if(params.hasRange())
			key += ":" + params.mRange + ":" + params.locationToString();
		if(getCachedObjs(key, target))
			return;
		
		// Lookup local
		if(!mIsOnline) {
			// Offline, the search walks local content directly. Online there is no local attempt
			// at all, and local results are not put into the memory cache.
			searchLocalContent(params, limit, target);
			return;
		}			
		
		// Lookup remote
		String query = "language=" + Language.getLanguage();
		// Each filter is appended only when it is set, and a limit of 0 or less sends no limit
		// parameter.
		if(params.mBaseId != null)
			query += "&id=" + params.mBaseId;
		if(search.length() > 0)
			query += "&search=" + search;
		if(params.mSearchedTypes != null) 
			query += "&types=" + params.mSearchedTypes;		
		if(params.mDrilledTypes != null) 
			query += "&drilled=" + params.mDrilledTypes;		
		if(params.hasRange()) {
			query += "&range=" + params.mRange;
			query += "&location=" + params.locationToString();			
		}
		if(limit > 0)
			query += "&limit=" + limit;
		retrieveRemoteObjs("search", query, key, target);
	}
		
	// Retrieve icons
	public void retrieveIcons(Obj[] objs, String target, Listener listener)
	{
		mListener = listener;
		
		// Align icons of objs
		Set<String> xlargeIds = new HashSet<String>();
		Set<String> largeIds = new HashSet<String>();
		for(Obj obj : objs) {
			String iconId = obj.getIconId();
			// Size choice by target: list and ar get xlarge only, dialog gets large only, and map
			// and altimetry get both. Objs with an empty icon ID are skipped.
			if((target.equals(TARGET_LIST) || target.equals(TARGET_MAP) || target.equals(TARGET_ALTIMETRY) || target.equals(TARGET_AR)) && iconId.length() > 0)
				xlargeIds.add(iconId);			
			if((target.equals(TARGET_MAP) || target.equals(TARGET_ALTIMETRY) || target.equals(TARGET_DIALOG)) && iconId.length() > 0)
				largeIds.add(iconId);
		}
		
		// Retrieve icons
		for(String iconId : xlargeIds)
			retrieveIcon(iconId, "xlarge");
				
		// Retrieve icons
		for(String iconId : largeIds)
			retrieveIcon(iconId, "large");		
	}
	
	// Retrieve icon
	protected void retrieveIcon(String iconId, String iconSize)
	{
		// Tries memory, then local content, then the network. Each of the first two reports
		// through onIcon and returns true on a hit, so later tiers run only on a miss.
		Log.vv("Db: Querying icon; iconId: " + iconId + ", size: " + iconSize);
		
		// Obtain cached icons
		if(getCachedIcon(iconId, iconSize))
			return;

		// Try to obtain local icon
		if(getLocalIcon(iconId, iconSize))
			return;
		
		// Otherwise retrieve remote
		retrieveRemoteIcon(iconId, iconSize);		
	}
	
	
	// Retrieve image
	public void retrieveImage(String imageId, int imageSide, String imageExt, Listener listener)
	{
		// Unlike icons, images skip local content and go straight from the memory cache to the
		// network.
		mListener = listener;
		Log.vv("Db: Querying image; imageId: " + imageId + ", side: " + imageSide + ", ext:" + imageExt);
		
		// Obtain cached image
		if(getCachedImage(imageId, imageSide, imageExt))
			return;
		
		// Otherwise retrieve remote
		retrieveRemoteImage(imageId, imageSide, imageExt);		
	}
	
	// Retrieve obj version
	public void retrieveObjVersion(String objId, Listener listener)
	{
		mListener = listener;
		
		// Check if online
		if(!mIsOnline) {
			Log.ee("Db: Failed checking obj version (because offline); ID: " + objId);
			mListener.onFailed(null);
			return;
		}
		
		// Build url
		String url = null;
		String query = "language=" + Language.getLanguage() + "&id=" + objId;
		Log.vv("Db: Checking version; query: " + query);
		// URL shape:
		// <base>/etc-cms<suffix>/rest-v2/check-version.php?app=<app>&language=<lang>&id=<objId>.
		url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/check-version.php" 
				+ "?app=" + mAppName + "&" + query;		
		
		// Execute request
		// The version check asks the server each time, so its answer neither reads nor writes the cache
		TextData reqText = new TextData(url, null, new Downloader.TextListener() {
			@Override public void onDownloaded(TextData reqText) {
				handleObjVersion(reqText);				
			}			
		}) {
			@Override protected boolean readFromCache(FileCache cache) { return false; }
			@Override protected void writeToCache(FileCache cache) {}
		};
		mDownloader.request(reqText);
	}

	// Handle obj version
	protected void handleObjVersion(TextData reqText)
	{
		if(reqText.isValid()) {
			try {
				JSONObject responseInfo = new JSONObject(reqText.getText());
				String status = responseInfo.getString("status");
				// A non-OK status is turned into a JSONException, so it shares the failure path
				// with malformed JSON and ends in onFailed(null).
				if(!status.equals("OK"))
					throw new JSONException("Status not OK");				
				int version = Text.looseParseInt(responseInfo.getString("version"));
				Log.vv("Db: Remote obj version = " + version);
				mListener.onObjVersion(version);
			}
			catch(JSONException e) {
				Log.ee("Db: Invalid JSON response for obj version; error = " + e.getMessage());
				mListener.onFailed(null);				
			}
		}
		else {
			Log.ee("Db: Failed obtaining obj version");
			mListener.onFailed(null);				
		}		
	}	
	
	// Get local obj version
	public int getLocalObjVersion(String objId)
	{
		// Is obj installed?
		int version = 0;
		// A missing dir or info file, or an unknown type, makes readLocalObj return null, so
		// getVersion throws and the catch yields 0. 0 therefore covers both "not installed" and
		// "unreadable".
		try {
			Obj obj = readLocalObj(objId, null);
			version = obj.getVersion();
			Log.vv("Db: Local obj version = " + version);
		}
		catch(Exception e) {
			Log.ee("Db: Can not read local obj " + objId + " for determining its version; assuming 0");
		}
		return version;		
	}
	
	// Calculate page URL
	public String getPageUrl(String objId) 
	{
		if(objId == null || objId.length() == 0) {
			Log.ee("Db: Null or void obj ID");
			return null;
		}
		
		// Compile local/remote URL
		Log.vv("Db: Determining page URL; objId: " + objId);
		String language = Language.getLanguage();
		// A local page in the current language wins even when online. Offline with no local page,
		// the result is null.
		String localUrlString = getLocalPageUrl(objId);
		if(localUrlString != null) {
			Log.vv("Db: Page found in local content");
			return localUrlString;
		}
		if(!mIsOnline) {
			Log.ee("Db: Page not found (because offline); obj ID = " + objId);
			return null;
		}
		// IDs carry a leading slash, as the '/content' + ID paths show, so language and ID are
		// joined directly. For example, language 'it' and ID '/a/b' give
		// .../<app>/it/a/b/mobile-v2.html.
		return mRemoteBaseUrlString + "/etc" + mEtcSuffix + "/" + mAppName + "/" 
				+ language + objId + "/mobile-v2.html";
	}
	
	// Prepare Obj download
	public void prepareObjDownload(final String objId, Listener listener)
	{
		mListener = listener;
		
		// Create or access downloads dir
		try {
			// The download dir must exist, because downloadObjs and downloadTiles write their zips
			// into it.
			Files.getLocalDir("/download", true);
		}
		catch(IOException e) {
			Log.ee("Db: Could not create or access download dir: " + "/download");
			mListener.onFailed(null);
			return;
		}
		
		// Check if online
		if(!mIsOnline) {
			Log.ee("Db: Failed preparing obj download (because offline); ID = " + objId);
			mListener.onFailed(null);
			return;
		}
		
		// Build url
		String url = null;
		String query = "language=" + Language.getLanguage() + "&id=" + objId;
		Log.vv("Db: Preparing obj download; query: " + query);
		url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/download-prepare.php" 
				+ "?app=" + mAppName + "&" + query;		
		
		// Execute request
		TextData reqText = new TextData(url, null, new Downloader.TextListener() {
			@Override public void onDownloaded(TextData reqText) {
				handleDownloadPrepared(reqText, objId);				
			}			
		});
		// First step of the download flow. The tileset ID that reaches onDownloadPrepared is the
		// value downloadObjs takes as its tilesetId.
		mDownloader.request(reqText);
	}
	
	// Handle download prepared
	protected void handleDownloadPrepared(TextData reqText, final String objId)
	{
		if(reqText.isValid()) {
			try {
				JSONObject responseInfo = new JSONObject(reqText.getText());
				String status = responseInfo.getString("status");
				if(!status.equals("OK"))
					throw new JSONException("Status not OK");				
				String flags = responseInfo.getString("flags");
				int objZipSize = Text.looseParseInt(responseInfo.getString("obj-zip-size"));
				// Tileset and tile size are optional: without them the tileset ID is null and the
				// size is 0. A null tileset later makes handleDownloadedObjs skip the tiles.
				String tilesetId = responseInfo.optString("tileset", null);
				int tileZipSize = Text.looseParseInt(responseInfo.optString("tile-zip-size", "0"));
				Log.vv("Db: Download prepared; flags = " + flags + ", obj zip size = " + objZipSize + ", tile zip size = " + tileZipSize);
				mListener.onDownloadPrepared(flags, objZipSize, tilesetId, tileZipSize);
			}
			catch(JSONException e) {
				Log.e("Db: Failed preparing download; id: " + objId + ", error: " + e.getMessage());
				mListener.onFailed(null);				
			}
		}
		else {
			Log.e("Db: Failed preparing download; id: " + objId);
			mListener.onFailed(null);				
		}		
	}
	
	// Download objs
	public void downloadObjs(final String objId, final String tilesetId, Listener listener)
	{
		mListener = listener;
		
		// Check if online
		if(!mIsOnline) {
			Log.ee("Db: Failed downloading objs (because offline); ID = " + objId);
			mListener.onFailed(null);
			return;
		}
		
		// Build url
		String url = null;
		String query = "language=" + Language.getLanguage() + "&id=" + objId;
		Log.vv("Db: Downloading objs; query: " + query);
		// The obj zip lands at /download/objs.zip, and handleDownloadedObjs then either chains to
		// the tiles download or goes straight to finishDownload.
		url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/download-objs.php" 
				+ "?app=" + mAppName + "&" + query;		
		
		// Execute request
		FileData reqFile = new FileData(url, "/download/objs.zip", null, new Downloader.FileListener() {
			@Override public void onDownloaded(FileData reqFile) {
				handleDownloadedObjs(reqFile, objId, tilesetId);				
			}			
		});
		mDownloader.request(reqFile);		
	}
	
	// Handle downloaded objs
	protected void handleDownloadedObjs(FileData reqFile, final String objId, final String tilesetId)
	{
		// A failed obj zip still goes through finishDownload, with null filenames, so the server
		// is sent result 'error' before the listener gets onFailed.
		if(reqFile.isValid()) {
			final String objZipFilename = reqFile.getLocalFilename();
			Log.vv("Db: Obj zip file downloaded; id: " + objId + ", filename: " + objZipFilename);
			
			// Download subsequent tiles, if any
			if(tilesetId != null)
				downloadTiles(objZipFilename, objId, tilesetId);
			else
				finishDownload(objZipFilename, null, objId);
		}
		else {
			Log.ee("Db: Failed downloading obj zip file; id: " + objId);
			finishDownload(null, null, objId);
		}		
	}
	
	// Download tiles
	protected void downloadTiles(final String objZipFilename, final String objId, String tilesetId)
	{
		// Build url
		String url = null;
		// The tiles request repeats the obj ID and adds the tileset, and the zip is saved as
		// /download/tiles.zip.
		String query = "language=" + Language.getLanguage() + "&id=" + objId + "&tileset=" + tilesetId;
		Log.vv("Db: Downloading tiles; query: " + query);
		url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/download-tiles.php" 
				+ "?app=" + mAppName + "&" + query;		
		
		// Execute request
		FileData reqFile = new FileData(url, "/download/tiles.zip", null, new Downloader.FileListener() {
			@Override public void onDownloaded(FileData reqFile) {
				handleDownloadedTiles(reqFile, objZipFilename, objId);				
			}			
		});
		mDownloader.request(reqFile);		
	}
	
	// Handle downloaded tiles
	protected void handleDownloadedTiles(FileData reqFile, final String objZipFilename, final String objId)
	{
		// The local filename is read before the validity check so that both branches can log it.
		final String tileZipFilename = reqFile.getLocalFilename();
		if(reqFile.isValid()) {
			Log.vv("Db: Tile zip file downloaded; filename: " + tileZipFilename);
			finishDownload(objZipFilename, tileZipFilename, objId);
		}
		else {
			Log.ee("Db: Failed downloading tile zip file; filename: " + tileZipFilename);
			// A tile failure discards the whole download: a null obj filename makes finishDownload
			// report 'error' and end in onFailed.
			finishDownload(null, null, objId);
		}		
	}
		
	// Finish download
	protected void finishDownload(final String objZipFilename, final String tileZipFilename, final String objId)
	{
		// Notify server
		final boolean succeeded = (objZipFilename != null);
		// Success is judged only by the obj zip filename. (objs.zip, null) reports OK, while
		// (null, null) reports error.
		String result = succeeded ? "OK" : "error";
		String query = "language=" + Language.getLanguage() + "&id=" + objId + "&result=" + result;
		Log.vv("Db: Finishing download; query: " + query);
		String url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/download-finish.php" 
				+ "?app=" + mAppName + "&" + query;		
		// The finish notice is sent whatever the outcome, so the server also hears about failed
		// downloads.
		TextData reqText = new TextData(url, null, new Downloader.TextListener() {
			@Override public void onDownloaded(TextData reqText) {
				handleDownloadFinished(reqText, objZipFilename, tileZipFilename, objId, succeeded);
			}					
		});
		mDownloader.request(reqText);
	}
	
	// Handled finish download
	public void handleDownloadFinished(TextData reqText, String objZipFilename, String tileZipFilename, String objId, boolean succeeded)
	{
		// Both the notice and the earlier download must have succeeded; a failed download ends in
		// onFailed here even when the server acknowledged the error report.
		if(reqText.isValid() && succeeded) {
			try {
				JSONObject responseInfo = new JSONObject(reqText.getText());
				String status = responseInfo.getString("status");
				if(!status.equals("OK"))
					throw new JSONException("Status not OK");				
				// promo-id is optional and comes through as null when absent.
				String promoId = responseInfo.optString("promo-id", null);
				Log.vv("Db: Download finished; id: " + objId + ", promo ID: " + promoId);
				mListener.onDownloadFinished(objZipFilename, tileZipFilename, promoId);
			}
			catch(JSONException e) {
				Log.e("Db: Failed finishing download; id: " + objId + ", error: " + e.getMessage());
				mListener.onFailed(null);				
			}
		}
		else {
			Log.vv("Db: Failed finishing download; id: " + objId);
			mListener.onFailed(null);				
		}		
	}	
	
	// Install or update objs
	public void installOrUpdateObjs(final String objId, final String objZipFilename, final String tileZipFilename, Listener listener)
	{
		mListener = listener;
		
		// Handle case of previous uninstall
		if(isObjLocal(objId)) {
			// An obj that is already installed is uninstalled first, and the install starts from
			// the uninstaller's callback rather than right after execute.
			ObjUninstaller uninstaller = new ObjUninstaller(new ObjUninstaller.Listener() {
				@Override public void onFinished(boolean succeeded) {
					// Install the new objs, regardless of the uninstall result
					installObjs(objZipFilename, tileZipFilename);									
				}
			});
			
			// Uninstall obj
			try {
				// The obj's content dir is '/content' + ID, and only that dir is handed to the
				// uninstaller.
				File localDir = Files.getLocalDir("/content" + objId);
				Log.vv("Db: Uninstalling objs from local dir " + localDir.getAbsolutePath());
				uninstaller.execute(localDir);
			}
			catch (IOException e) {
				// If the dir cannot be resolved, no install is attempted and the listener gets
				// onFailed.
				Log.ee("Db: Can not uninstall obj; ID = " + objId + ", error = " + e.getMessage());
				mListener.onFailed(null);
			}
				
		}
		
		// If this is a new install, we just proceed
		else
			installObjs(objZipFilename, tileZipFilename);
	}
	
	// Install obj zip file
	protected void installObjs(final String objZipFilename, final String tileZipFilename)
	{
		// Perform installation
		mInstaller = new ObjInstaller(new ObjInstaller.Listener() {
			@Override public void onFinished(boolean succeeded) {
				handleInstalledObjs(objZipFilename, tileZipFilename, succeeded);
				mInstaller = null;
			}
			@Override public void onCanceled() {
				mInstaller = null;
			}
		});
		Log.vv("Db: Installing objs from zip file " + objZipFilename);
		// Objs are extracted under /content. Because mInstaller holds this installer while it
		// runs, cancel can reach it.
		mInstaller.execute(objZipFilename, "/content");
	}	
	
	// Handle objs installation
	protected void handleInstalledObjs(final String objZipFilename, final String tileZipFilename, boolean succeeded)
	{		
		// Remove zip file, any relative error is hidden
		try {
			File objZipFile = Files.getLocalFile(objZipFilename);
			objZipFile.delete();
		}
		catch(IOException e) {
			Log.ee("Db: Can not delete obj zip file after download; filename = " + objZipFilename + ", error = " + e.getMessage());
		}
		
		// Install tiles on success
		if(succeeded) {
			Log.vv("Db: Objs installed; objZipFilename = " + objZipFilename);
			// With a tile zip the chain goes on into installTiles, and onInstalled waits for the
			// tiles to finish; without one, the install is complete here.
			if(tileZipFilename != null)
				installTiles(tileZipFilename);
			else
				mListener.onInstalled();
		}
					
		// Otherwise we're done with error
		else {
			Log.vv("Db: Failed installing objs; objZipFilename = " + objZipFilename);
			mListener.onFailed(null);
		}
	}
	
	// Install tiles zip file
	protected void installTiles(final String tileZipFilename)
	{
		// Perform installation
		mInstaller = new ObjInstaller(new ObjInstaller.Listener() {
			@Override public void onFinished(boolean succeeded) {
				handleInstalledTiles(tileZipFilename, succeeded);
				mInstaller = null;
			}
			@Override public void onCanceled() {
				mInstaller = null;
			}
		});
		Log.vv("Db: Installing tiles from zip file " + tileZipFilename);
		// Tiles are extracted into /tiles, the dir prepared by installEmbedded.
		mInstaller.execute(tileZipFilename, "/tiles");
	}	
	
	// Handle tiles installation
	protected void handleInstalledTiles(final String tileZipFilename, boolean succeeded)
	{
		// Remove zip file, any relative error is hidden
		try {
			File tileZipFile = Files.getLocalFile(tileZipFilename);
			tileZipFile.delete();
		}
		catch(IOException e) {
			Log.ee("Db: Can not delete tile zip file after download; filename = " + tileZipFilename);
		}
			
		// Notify listener
		if(succeeded) {
			Log.vv("Db: Tiles installed; tileZipFilename = " + tileZipFilename);
			mListener.onInstalled();
		}					
		else {
			Log.vv("Db: Failed installing tiles; tileZipFilename = " + tileZipFilename);
			mListener.onFailed(null);
		}
	}
	
	// Get google route
	public void getGoogleRoute(Location from, Location to, String type, String key, Listener listener)
	{
		mListener = listener;
		
		// Check if online
		if(!mIsOnline) {
			Log.ee("Db: Failed getting google route (because offline)");
			mListener.onFailed(TARGET_MAP);
			return;
		}
		
		// Build url
		String url = null;
		Log.vv("Db: Retrieving route; from: " + from.getLatitude() + "," + from.getLongitude() + ", to: " + to.getLatitude() + "," + to.getLongitude());
		// Coordinates use Java's default double text, for example 45.1,7.6. type becomes the
		// travel mode, and key is sent as the API key.
		String query = "origin=" + from.getLatitude() + "," + from.getLongitude() + "&destination=" + to.getLatitude() + "," + to.getLongitude() + "&mode=" + type + "&sensor=true&key=" + key;
		// The etc.directionsUrl system property can override the endpoint; otherwise the public
		// Directions JSON endpoint is used.
		url = System.getProperty("etc.directionsUrl", "https://maps.googleapis.com/maps/api/directions/json") + "?" + query;		
		
		// Execute request
		// The target and endpoints travel with the request so the handler can rebuild the route
		// with them.
		Bundle params = new Bundle();
		params.putString("target", TARGET_MAP);
		params.putParcelable("from", from);
		params.putParcelable("to", to);
		TextData reqText = new TextData(url, params, new Downloader.TextListener() {
			@Override public void onDownloaded(TextData reqText) {
				handleGoogleRoute(reqText);				
			}			
		});
		mDownloader.request(reqText);		
	}
		
	// Handle google route
	protected void handleGoogleRoute(TextData reqText)
	{
		// Target and endpoints come back from the request's own bundle rather than from fields, so
		// each reply is matched to the request that produced it.
		Bundle params = reqText.getParams();
		String target = params.getString("target");
		Location from = params.getParcelable("from");
		Location to = params.getParcelable("to");
		String responseText = reqText.getText();
		
		// Parse response
		if(reqText.isValid()) {
			try {
				Log.vv("Db: Obtained google route, target: " + target);
				GoogleRoute route = parseGoogleRoute(responseText, from, to);
				mListener.onGoogleRoute(target, route);
			}
			catch(JSONException e) {
				Log.ee("Db: Invalid JSON response for google route; target: " + target + "; error = " + e.getMessage() + "; response = " + responseText);
				mListener.onFailed(target);				
			}
		}
		else {
			Log.ee("Db: Failed obtaining google route, target: " + target);
			mListener.onFailed(target);				
		}		
	}
				
	/* ------------------------------------------------------------
		 	Cache
	 ------------------------------------------------------------ */	
	
	// Get cached objs
	protected boolean getCachedObjs(String key, String target)
	{
		// A cached empty array counts as a hit; only null from the cache is a miss.
		Obj[] objs = mMemCache.getObjs(key);
		if(objs != null) {
			Log.vv("Db: Children found in cache");
			mListener.onObjs(target, objs);
			return true;
		}
		return false;
	}
	
	// Get cached icon
	protected boolean getCachedIcon(String iconId, String iconSize)
	{
		// Icon keys are '<iconId>:<size>', for example '/cats/map/on:large'; getLocalIcon and
		// handleRetrievedIcon store under the same shape.
		Bitmap bitmap = mMemCache.getImage(iconId + ":" + iconSize);
		if(bitmap != null) {
			Log.vv("Db: Icon found in cache");
			mListener.onIcon(iconId, iconSize, bitmap);
			return true;
		}
		return false;
	}
	
	// Get cached image
	protected boolean getCachedImage(String imageId, int imageSide, String imageExt)
	{
		// Image keys add side and extension, for example '/a/photo:480:jpg', the same shape
		// handleRetrievedImage uses when storing.
		Bitmap bitmap = mMemCache.getImage(imageId + ":" + imageSide + ":" + imageExt);
		if(bitmap != null) {
			Log.vv("Db: Image found in cache");
			mListener.onImage(imageId, imageSide, imageExt, bitmap);
			return true;
		}
		return false;
	}
		
	/* ------------------------------------------------------------
			Local
	 ------------------------------------------------------------ */
	
	// List local children
	protected boolean listLocalChildren(String baseId, String types, String key, String target)
	{			
		try {
			// Each subdirectory of /content<baseId> is a candidate obj. The method returns false
			// only when that dir is absent or reading throws, and the caller then falls back to
			// remote.
			File dir = Files.getLocalDir("/content" + baseId);
			Log.vv("Db: Listing local children; baseId = " + baseId + ", dirname = " + dir.getPath());
			if(!dir.exists())
				return false;		
			String[] dirnames = Files.listDirnames(dir);
			// A null listing is treated as no subdirectories, so an existing dir yields a result,
			// possibly empty, instead of a fallback.
			if(dirnames == null)
				dirnames = new String[0];
			Log.vv("Db: Listed " + dirnames.length + " local subdirs: " + Text.joinStrings(dirnames, ","));
			List<Obj> objList = new ArrayList<Obj>();
			for(String filename : dirnames) {
				// Child IDs are built as baseId + '/' + dir name, for example '/a' and 'b' give
				// '/a/b'. Children whose type is not in types come back null and are left out.
				Obj obj = readLocalObj(baseId + "/" + filename, types);
				if(obj != null) 
					objList.add(obj);
			}			
			Log.vv("Db: Read " + objList.size() + " local objs");
			Obj[] objs = objList.toArray(new Obj[objList.size()]);
			// The result is cached even when empty, so later calls with the same key do not rescan
			// the disk.
			mMemCache.putObjs(key, objs);
			mListener.onObjs(target, objs);
			return true;
		}
		catch(IOException e) {
			Log.vv("Db: Error reading local children; error = " + e.getMessage());
			return false;
		} 
		catch (JSONException e) {
			Log.ee("Db: Invalid local children found; error = " + e.getMessage());
			return false;
		}
	}
	
	// List local objs
	protected boolean listLocalObjs(String[] ids, String key, String target)
	{
		Log.vv("Db: Listing local objs; IDs = " + Text.joinStrings(ids, ","));
				
		try {
			List<Obj> objList = new ArrayList<Obj>();
			for(String id : ids) {
				Obj obj = readLocalObj(id, null);
				if(obj != null)
					objList.add(obj);
			}
			// Example with 3 IDs and 2 found locally: online this returns false and the remote
			// query fetches all 3, while offline the 2 found are cached and delivered.
			Log.vv("Db: Read " + objList.size() + " local objs");
			Obj[] objs = objList.toArray(new Obj[objList.size()]);			
			
			// Check if all objs have been found
			if(objs.length != ids.length && mIsOnline)
				return false;
				
			// All objs found
			mMemCache.putObjs(key, objs);
			mListener.onObjs(target, objs);
			return true;
		}
		catch (Exception e) {
			Log.vv("Db: Invalid local objs found; error = " + e.getMessage());
			return false;
		}
	}
		
	// Get local icon
	protected boolean getLocalIcon(String iconId, String iconSize)
	{
		// Size maps to a pixel side, and the file read is content<iconId>/image_<side>.png; for
		// example, 'large' reads image_72.png.
		int iconSide = getIconSide(iconSize);
		Bitmap bitmap = readLocalImage(iconId, iconSide, "png");
		if(bitmap != null) {
			Log.vv("Db: Icon found in local content; size = " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", density = " + bitmap.getDensity());
			mMemCache.putImage(iconId + ":" + iconSize, bitmap);
			mListener.onIcon(iconId, iconSize, bitmap);
			return true;
		}		
		return false;
	}
	
	// Is obj local?
	public boolean isObjLocal(String objId)
	{
		Log.vv("Db: Checking whether obj is local; ID = " + objId);
		try {
			// Local means only that the obj's dir under /content exists; its contents are not
			// checked, and any error counts as not local.
			File dir = Files.getLocalDir("/content" + objId);
			if(dir.exists()) {
				Log.vv("Db: Obj is local");
				return true;
			}
			Log.vv("Db: Obj is NOT local");
			return false;
		}
		catch(Exception e) {
			Log.ee("Db: Error while checking whether obj is local");			
			return false;
		}
	}
	
	// Is obj local?
	public boolean isObjLocal(Obj obj)
	{
		return isObjLocal(obj.getId());
	}
		
	// Read local obj
	protected Obj readLocalObj(String id, String types) throws IOException, JSONException
	{
		Log.vv("Db: Reading local obj; ID = " + id + ", types = " + types);
		// Returns null, not an exception, when the dir or info file is missing, the type is
		// filtered out, or the factory knows no such type. I/O and JSON errors propagate to the
		// caller.
		File dir = Files.getLocalDir("/content" + id);
		if(!dir.exists()) {
			Log.vv("Db: Dir not found " + dir.getPath());
			return null;
		}
		
		// Read info file
		String[] infoFilenames = Files.listFilenames(dir, "-info.json");
		if(infoFilenames.length == 0) {
			Log.vv("Db: No info file found");
			return null;			
		}
		// Only the first '-info.json' name in the listing is used, and its prefix is the obj type;
		// for example, 'poi-info.json' gives type 'poi'.
		String infoFilename = infoFilenames[0];		
		String type = infoFilename.substring(0, infoFilename.length() - "-info.json".length());
		// The filter below wraps both sides in commas, so matching is by whole type name: types
		// 'poi,trek' becomes ',poi,trek,', which contains ',trek,' but not ',tre,'.
		Log.vv("Db: Found " + infoFilenames.length + " info files; info filename = " + infoFilename + ", type = " + type);
				
		// Filter obj type
		if(types != null && !("," + types + ",").contains("," + type + ",")) {
			Log.vv("Db: Object type different than expected; expected = " + types + ", actual = " + type);
			return null;
		}
		
		// Load info
		File file = Files.getLocalFile("/content" + id + "/" + infoFilename);
		String infoText = Files.readText(file);
		// parseObj returns null for an unknown type, and callers treat that like a missing obj.
		return parseObj(id, type, new JSONObject(infoText));
	}
	
	// Get local base URL, for use with html page
	public String getLocalBaseUrl(String objId) 
	{
		try {
			return "file:///" + Files.getLocalFile("content") + objId + "/";
		}
		catch (IOException e) {
			return null;
		}
	}
	
	// Read local page
	public String readLocalPage(String objId)
	{
		Log.vv("Db: Reading local page; obj ID = " + objId);
		// The page file is content<objId>/page_<language>.html; a missing file or a read error
		// yields null.
		String filename = "content" + objId + "/page_" + Language.getLanguage() + ".html";
		String html = null;
		try {
			File file = Files.getLocalFile(filename);
			Log.vv("Db: Local file = " + file.getAbsolutePath());
			if(file.exists())
				html = Files.readText(file);
		} 
		catch (IOException e) {
		}
		return html;
	}

	// Read local image
	public Bitmap readLocalImage(String objId, int side, String ext)
	{
		Log.vv("Db: Reading local image; obj ID = " + objId + ", side = " + side + "px, ext = " + ext);
		String filename = "content" + objId + "/image_" + side + "." + ext;
		Bitmap bitmap = null;
		FileInputStream stream = null;
		try {
			File file = Files.getLocalFile(filename);
			if(file.exists()) {
				stream = new FileInputStream(file);
				// Local images are treated as drawn for xhigh density (320 dpi) and scaled to the
				// screen on decode; on a 240 dpi screen a 128 px image decodes to 96 px.
				DisplayMetrics dm = mResources.getDisplayMetrics();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScreenDensity = dm.densityDpi;
				options.inTargetDensity = dm.densityDpi;
				options.inDensity = DisplayMetrics.DENSITY_XHIGH;
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			}
		} 
		catch (IOException e) {
		}			
		finally {
			// The stream is closed in finally, so a failed decode still releases the file.
			if(stream != null) 
				try { stream.close(); } 
				catch (IOException e) {}			
		}
		return bitmap;		
	}
	
	// Get local page URL
	protected String getLocalPageUrl(String objId)
	{
		Log.vv("Db: Calculating local page URL; obj ID = " + objId);
		String filename = "content" + objId + "/page_" + Language.getLanguage() + ".html";
		String url = null;
		try {
			File file = Files.getLocalFile(filename);
			if(file.exists()) 
				url = "file:///" + file.getAbsolutePath();
		}
		catch (IOException e) {			
		}
		Log.vv("Db: Calculated " + url);
		return url;		
	}
	
	// Search local content
	protected boolean searchLocalContent(final SearchParams params, final int limit, String target)
	{
		// Init roots for search
		String[] roots = (params.mBaseId != null) ? new String[] {params.mBaseId} : App.DEFAULT_SEARCH_ROOTS;
		// Without a base ID the app's default roots are searched. Every root adds to this one
		// list, which is sorted once after all the walks.
		final List<ScoredObj> objList = new ArrayList<ScoredObj>();
		for(String root : roots) {
			// The anonymous analyzer scores each obj into objList. Its return value tells
			// traverseLocalContent whether to descend into that obj's children.
			traverseLocalContent(root, new ObjSearchAnalyzer(params, objList) {
				@Override public boolean analyzeObj(Obj obj) {
					return handleSearchObjAnalysis(obj, params, objList);					
				}
			});
		}

		// Sort according to score, best first: the highest keyword score, or the nearest (scores
		// are minus the distance)
		Collections.sort(objList, new Comparator<ScoredObj>() {
			@Override public int compare(ScoredObj obj1, ScoredObj obj2) {
				// Comparing obj2 with obj1 reverses ScoredObj's ascending order, giving best
				// first; for example, scores 50, -120 and -30 sort as 50, -30, -120.
				return obj2.compareTo(obj1);
			}			
		});
		
		// Convert to array, the best ones up to the limit
		int count = (limit > 0) ? Math.min(limit, objList.size()) : objList.size();
		Obj[] objs = new Obj[count];
		for(int i = 0; i < count; i++)
			objs[i] = objList.get(i).mObj;
		Log.vv("Db: Local content search has found " + objList.size() + " objs");
		mListener.onObjs(target, objs);
		// Results are delivered synchronously and the method always returns true.
		return true;
	}
	
	// Handle local content analysis
	protected boolean handleSearchObjAnalysis(Obj obj, final SearchParams params, final List<ScoredObj> objList)
	{		
		// Analyze params
		int score = params.calculateScore(obj);		
		Log.vv("Db: Search score for obj " + obj.getId() + " = " + score);
		// Zero means no match, while negative distance-based scores are kept. Drilling is decided
		// apart from the score, so a container that does not match still has its children
		// searched.
		if(score != 0)
			objList.add(new ScoredObj(obj, score));
		
		// Decide whether deeper analysis is requested
		return params.shallDrill(obj);
	}
	
	// Traverse local content
	public void traverseLocalContent(String baseId, ObjAnalyzer analyzer)
	{
		// Depth-first walk. Each readable child goes to the analyzer and is walked in turn when
		// the analyzer returns true, using the child's own ID as the new base.
		try {
			File dir = Files.getLocalDir("/content" + baseId);
			Log.vv("Db: Traversing; baseId = " + baseId + ", dirname = " + dir.getPath());
			if(!dir.exists())
				return;		
			String[] dirnames = Files.listDirnames(dir);
			if(dirnames == null)
				dirnames = new String[0];
			Log.vv("Db: Listed " + dirnames.length + " local subdirs: " + Text.joinStrings(dirnames, ","));			
			for(String filename : dirnames) {
				// The type filter is off here, so every child obj reaches the analyzer, which does
				// its own type checks.
				Obj obj = readLocalObj(baseId + "/" + filename, null);
				if(obj != null && analyzer.analyzeObj(obj))
					traverseLocalContent(obj.getId(), analyzer);
			}						
		}
		catch(IOException e) {
			// A failure ends the walk of this level's remaining children; enclosing levels
			// continue with theirs, since each recursion has its own catch.
			Log.vv("Db: Error reading local children; error = " + e.getMessage());
		} 
		catch (JSONException e) {
			Log.ee("Db: Invalid local children found; error = " + e.getMessage());
		}
	}
	
	/* ------------------------------------------------------------
			Remote
	 ------------------------------------------------------------ */
	
	// Retrieve remote objs
	protected void retrieveRemoteObjs(String function, String query, String key, final String target)
	{
		// Check if online
		if(!mIsOnline) {
			// Offline, an empty array is reported through onObjs rather than onFailed.
			Log.ee("Db: Failed retrieving remote objs (because offline); function: " + function + ", query: " + query + ", target: " + target);
			mListener.onObjs(target, new Obj[0]);
			return;
		}
		Log.vv("Db: Retrieving objs from remote");
		
		// Build url
		String url = mRemoteBaseUrlString + "/etc-cms" + mEtcSuffix + "/rest-v2/" + function + ".php" 
				+ "?app=" + mAppName + "&" + query;		
		
		// Execute request
		Bundle params = new Bundle();
		// The bundle carries the function and cache key to handleRetrievedObjs, which stores the
		// parsed list under that key.
		params.putString("function", function);
		params.putString("key", key);
		params.putString("target", TARGET_MAP);
		TextData reqText = new TextData(url, params, new Downloader.TextListener() {
			@Override public void onDownloaded(TextData reqText) {
				handleRetrievedObjs(reqText);
			}
		});
		mDownloader.request(reqText);
	}
	
	// Handle retrieved objs
	protected void handleRetrievedObjs(TextData reqText)
	{
		Bundle params = reqText.getParams();
		String key = params.getString("key");
		String target = params.getString("target");
		String responseText = reqText.getText();
		
		// Parse response
		if(reqText.isValid()) {
			try {
				Log.vv("Db: Obtained obj list; key: " + key + ", target: " + target);
				Obj[] objs = parseObjs(responseText);
				mListener.onObjs(target, objs);
				// Parsed objs are delivered before caching. A parse error leaves the cache
				// untouched, so the next identical call queries again.
				mMemCache.putObjs(key, objs); 
			}
			catch(JSONException e) {
				Log.ee("Db: Invalid JSON response for objs; key: " + key + ", target: " + target + "; " + e.getMessage());
				mListener.onFailed(target);				
			}
		}
		else {
			Log.ee("Db: Failed retrieving objs; key: " + key + ", target: " + target);
			mListener.onFailed(target);				
		}
	}
	
	// Is obj remote?
	public boolean isObjRemote(String objId)
	{
		// Remote simply means not installed locally, and an error while checking counts as remote.
		return !isObjLocal(objId);
	}
	
	// Is obj remote?
	public boolean isObjRemote(Obj obj)
	{
		return !isObjLocal(obj);
	}
	
	// Retrieve remote icon
	protected void retrieveRemoteIcon(String iconId, String iconSize)
	{
		// Offline, the request is not made and the listener gets no callback for this icon.
		if(!mIsOnline) {
			Log.ee("Db: Failed retrieving icon (because offline); ID: " + iconId);
			return;
		}
		Log.vv("Db: Retrieving icon from remote");
				
		// Build url
		int side = getIconSide(iconSize);
		// Remote icons mirror the local layout, <base>/etc-<app>/content<iconId>/image_<side>.png;
		// for example, 'xlarge' fetches image_128.png.
		String url = mRemoteBaseUrlString + "/etc-" + mAppName + "/content" + iconId + "/image_" + side + ".png";
			
		// Execute request
		Bundle params = new Bundle();
		params.putString("iconId", iconId);
		params.putString("size", iconSize);
		DisplayMetrics dm = mResources.getDisplayMetrics();
		ImageData reqImage = new ImageData(url, params, dm, new Downloader.ImageListener() {
			@Override public void onDownloaded(ImageData reqImage) {
				handleRetrievedIcon(reqImage);
			}
		});
		mDownloader.request(reqImage);
	}
	
	// Handle retrieved icon
	protected void handleRetrievedIcon(ImageData reqImage)
	{
		// Only a valid reply is cached and delivered; an invalid one produces no callback.
		if(reqImage.isValid()) {
			Bundle params = reqImage.getParams();
			String iconId = params.getString("iconId");
			String iconSize = params.getString("size");
			Log.vv("Db: Obtained icon; iconId: " + iconId + ", size: " + iconSize);
			Bitmap bitmap = reqImage.getImage();
			mMemCache.putImage(iconId + ":" + iconSize, bitmap);
			mListener.onIcon(iconId, iconSize, bitmap);
		}
	}
	
	// Retrieve remote image
	protected void retrieveRemoteImage(final String imageId, final int imageSide, String imageExt)
	{
		if(!mIsOnline) {
			Log.ee("Db: Failed retrieving image (because offline); ID: " + imageId);
			return;
		}
		Log.vv("Db: Retrieving image from remote");
				
		// Build url
		String url = mRemoteBaseUrlString + "/etc-" + mAppName + "/content" + imageId 
				+ ((imageSide > 0) ? ("_" + imageSide) : "") + "." + imageExt;
			
		// Execute request
		Bundle params = new Bundle();
		// The URL appends '_<side>' only for a positive side. ID '/a/photo', side 480 and ext
		// 'jpg' give .../content/a/photo_480.jpg, while side 0 gives .../content/a/photo.jpg. The
		// bundle keeps all three values to rebuild the cache key.
		params.putString("imageId", imageId);
		params.putInt("side", imageSide);
		params.putString("ext", imageExt);
		DisplayMetrics dm = mResources.getDisplayMetrics();
		ImageData reqImage = new ImageData(url, params, dm, new Downloader.ImageListener() {
			@Override public void onDownloaded(ImageData reqImage) {
				handleRetrievedImage(reqImage);
			}
		});
		mDownloader.request(reqImage);
	}
	
	// Handle retrieved image
	protected void handleRetrievedImage(ImageData reqImage)
	{
		if(reqImage.isValid()) {
			Bundle params = reqImage.getParams();
			String imageId = params.getString("imageId");
			int imageSide = params.getInt("side");
			String imageExt = params.getString("ext");
			Log.vv("Db: Obtained image; imageId: " + imageId + ", side: " + imageSide + ", ext: " + imageExt);
			Bitmap bitmap = reqImage.getImage();
			// This key matches getCachedImage's, including side 0, so a later retrieveImage with
			// the same arguments hits the cache.
			mMemCache.putImage(imageId + ":" + imageSide + ":" + imageExt, bitmap);
			mListener.onImage(imageId, imageSide, imageExt, bitmap);
		}
	}
	
	/* ------------------------------------------------------------
			Stars
	 ------------------------------------------------------------- */
	
	// Init stars
	protected void initStars() {
		
		// If the dir does not exists, create it
		File starDir = null;
		try {
			starDir = Files.getLocalDir(STAR_DIRNAME);
		} 
		catch (IOException e) {
		}
		// If the dir cannot be created, the error is only logged and creating the file below is
		// still attempted.
		if(starDir == null || (!starDir.exists() && !starDir.mkdirs()))
			Log.ee("Db: Could not create dir for favorites file");
		
		// If no star file exists, create one
		File starFile = new File(starDir, STAR_FILENAME);
		// An existing file is left untouched, so saved favorites survive restarts.
		if(!starFile.exists()) {
			BufferedWriter writer;
			try {
				writer = new BufferedWriter(new FileWriter(starFile));
				writer.write("");
				writer.close();
			} 
			catch (IOException e) {
				Log.ee("Db: Could not create initial favorites file; error: " + e);
			}
		}
	}
	
	// Load stars
	public List<String> loadStars()
	{
		// Each line is one obj ID, kept in file order. A read error returns whatever was read
		// before it, possibly nothing.
		List<String> objIds = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			File starFile = Files.getLocalFile(STAR_DIRNAME, STAR_FILENAME);
			reader = new BufferedReader(new FileReader(starFile));
			String id;
			while((id = reader.readLine()) != null)
				objIds.add(id);
		} catch (IOException e) {
			Log.ee("Db: Could not read favorites file; error: " + e);
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				} 
			}
		}
		return objIds;		
	}
	
	// Save stars
	public void saveStars(List<String> objIds)
	{
		BufferedWriter writer = null;
		try {
			File starFile = Files.getLocalFile(STAR_DIRNAME, STAR_FILENAME);
			writer = new BufferedWriter(new FileWriter(starFile));
			// The file is truncated and rewritten from the list, one ID and newline per entry, so
			// an empty list leaves an empty file.
			for(String objId : objIds)
				writer.write(objId + "\n");
		} catch (IOException e) {
			Log.ee("Db: Could not save favorites to file; error: " + e);
		}
		finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				} 
			}
		}		
	}
		
	/* ------------------------------------------------------------
			Parsing
	 ------------------------------------------------------------ */
	
	// Parse objs
	protected Obj[] parseObjs(String response) throws JSONException
	{
		JSONObject responseInfo = new JSONObject(response);
		String status = responseInfo.getString("status");
		// A non-OK status becomes a JSONException carrying the server's 'error' text, and
		// handleRetrievedObjs reports it as onFailed.
		if(!status.equals("OK"))
			throw new JSONException("Obj: Error; " + responseInfo.getString("error"));
		
		JSONArray listInfo = responseInfo.getJSONArray("items");
		List<Obj> objList = new ArrayList<Obj>();
		for(int i = 0; i < listInfo.length(); i++) {
			JSONObject objInfo = listInfo.getJSONObject(i);
			// Each item needs id, type and info. Items whose type the factory does not know are
			// dropped, while a missing field fails the whole list.
			Obj obj = parseObj(objInfo.getString("id"), objInfo.getString("type"), objInfo.getJSONObject("info"));
			if(obj != null)
				objList.add(obj);				
		}
		Log.vv("Db: Parsed obj list; number of objs: " + objList.size());
		return objList.toArray(new Obj[objList.size()]);
	}
	
	// Parse obj
	protected Obj parseObj(String id, String type, JSONObject info) throws JSONException
	{
		Log.vv("Db: Parsing obj; id = " + id + ", type = " + type);
		// The factory picks the Obj subclass from the type string, and the new obj then fills
		// itself from the info object.
		Obj obj = mObjFactory.newObj(id, type);
		if(obj != null) {
			obj.parseJson(info);
			Log.vv("Db: Parsed object: " + obj.toString());
		}
		return obj;
	}
	
	// Parse google route
	protected GoogleRoute parseGoogleRoute(String response, Location from, Location to) throws JSONException
	{
		JSONObject routeInfo = new JSONObject(response);
		
		// Status
		String status = routeInfo.getString("status");
		if(!"OK".equals(status))
			throw new JSONException("Error while retrieving route; " + status);
		
		// Routes
		JSONArray routesInfo = routeInfo.getJSONArray("routes");
		if(routesInfo.length() == 0)
			throw new JSONException("Invalid response, contanining no routes");
		// Exactly one route with exactly one leg is accepted, matching a query that asks for
		// neither alternatives nor waypoints; any other count throws.
		if(routesInfo.length() != 1)
			throw new JSONException("Invalid response, containing multiple routes: " + routesInfo.length());
		GoogleRoute route = new GoogleRoute();
		JSONObject routeObj = routesInfo.getJSONObject(0);
		route.setCopyrights(routeObj.getString("copyrights"));

		// Bounds
		JSONObject boundsInfo = routeObj.getJSONObject("bounds");
		JSONObject ne = boundsInfo.getJSONObject("northeast");
		JSONObject sw = boundsInfo.getJSONObject("southwest");
		// The RectF holds left = west lng, top = north lat, right = east lng and bottom = south
		// lat, so top is numerically greater than bottom, unlike screen rectangles.
		RectF bounds = new RectF((float)sw.getDouble("lng"), (float)ne.getDouble("lat"), (float)ne.getDouble("lng"), (float)sw.getDouble("lat"));		
		route.setBounds(bounds);
		
		// Overview
		JSONObject overviewInfo = routeObj.getJSONObject("overview_polyline");
		String overview = overviewInfo.getString("points");
		route.setOverviewPolyline(overview);

		// Legs
		JSONArray legsInfo = routeObj.getJSONArray("legs");
		if(legsInfo.length() == 0)
			throw new JSONException("Invalid route, containing no legs");
		if(legsInfo.length() != 1)
			throw new JSONException("Invalid route, containing multiple legs: " + legsInfo.length());
		JSONObject legInfo = legsInfo.getJSONObject(0);
		JSONObject durationInfo = legInfo.getJSONObject("duration");
		// The numeric 'value' fields are used, which the Directions API gives in seconds for
		// duration and meters for distance.
		int duration = durationInfo.getInt("value");
		JSONObject distanceInfo = legInfo.getJSONObject("distance");
		int distance = distanceInfo.getInt("value");
		String startAddress = legInfo.getString("start_address");
		String endAddress = legInfo.getString("end_address");
		GoogleRoute.Leg leg = new GoogleRoute.Leg(duration, distance, startAddress, endAddress);

		// Steps
		JSONArray stepsInfo = legInfo.getJSONArray("steps");
		if(stepsInfo.length() < 1)
			throw new JSONException("Invalid leg, containing no steps");
		// Only each step's end location is kept, so the leg becomes a chain of points. The route's
		// endpoints come from the request's own locations, not from the response.
		for(int i = 0; i < stepsInfo.length(); i++) {
			JSONObject stepObj = stepsInfo.getJSONObject(i);
			JSONObject locationInfo = stepObj.getJSONObject("end_location");
			float latitude = (float)locationInfo.getDouble("lat");
			float longitude = (float)locationInfo.getDouble("lng");
			GoogleRoute.Step step = new GoogleRoute.Step(latitude, longitude);
			leg.addStep(step);			
		}			
		
		// Done
		route.addLeg(leg);		
		route.setFrom(from);
		route.setTo(to);
		return route;		
	}
	
	/* ------------------------------------------------------------
			Helpful
	 ------------------------------------------------------------ */
	
	// Get parent ID
	static public String getParentId(String id)
	{
		// For example, '/a/b' gives '/a', and both '/a' and an ID with no slash give the empty
		// string.
		int k = id.lastIndexOf('/');
		if(k < 0)
			return "";		
		return id.substring(0, k);
	}
	
	// Get category icon ID
	static public String getCategoryIconId(String target, String state)
	{
		// For example, target 'map' and state 'on' give '/cats/map/on', an ID that the icon
		// lookups resolve like any other.
		return "/cats/" + target + "/" + state;
	}
	
	// Get icon side
	static public int getIconSide(String iconSize)
	{
		// 'small' is 32 px, 'xlarge' is 128, and every other value, including 'large', is 72.
		return iconSize.equals("small") ? 32 : iconSize.equals("xlarge") ? 128 : 72;
	}
	
	// ETC url to obj ID
	static public String urlToObjId(String url)
	{
		// Only the three-part form 'etc:<x>:<id>' is accepted, for example 'etc:obj:/a/b' gives
		// '/a/b'. Any other number of colons, including an ID that itself contains one, gives
		// null.
		if(url.startsWith("etc:")) {
			String[] parts = url.split(":");
			if(parts.length == 3) 
				return parts[2];
		}
		return null;
	}
	
	/* ------------------------------------------------------------
			Aux
	 ------------------------------------------------------------ */
	
	/* Scored obj */
	public static class ScoredObj
	{
		protected Obj mObj;
		protected int mScore;
		
		public ScoredObj(Obj obj, int score) {
			mObj = obj;
			mScore = score;
		}
		
		public int compareTo(ScoredObj obj)
		{
			// Ascending by score; searchLocalContent reverses it to put the best first.
			return mScore - obj.mScore;
		}		
	}
	
	/* Search params */
	public static class SearchParams
	{
		// Input
		protected String mBaseId = null;
		protected String mSearchString = null;
		protected String mSearchedTypes = null;
		protected String mDrilledTypes = null;
		protected int mRange = 0;
		protected Location mLocation = null;
		
		// Compiled
		protected String[] mBaseIds = null;
		/**
		 * Derived from the inputs by compile, which must run again if they change. setLocation
		 * needs no recompile, because the location is read directly while scoring.
		 */
		protected String[] mKeywords = null;
		protected String[] mDelimitedKeywords = null;
		protected String[] mShortKeywords = null;
		protected String mDelimitedSearchedTypes = null;
		protected String mDelimitedDrilledTypes = null;
		
		// Constructor with all params
		public SearchParams(String baseId, String searchString, String searchedTypes, String drilledTypes, int range, Location location)
		{
			mBaseId = baseId;
			mSearchString = searchString;
			mSearchedTypes = searchedTypes;
			mDrilledTypes = drilledTypes;
			mRange = range;
			mLocation = location;
			// Compiling here means every SearchParams is ready for calculateScore and shallDrill
			// as soon as it is constructed.
			compile();
		}		
		
		// Constructor without range
		public SearchParams(String baseId, String searchString, String searchedTypes, String drilledTypes)
		{
			// Range 0 turns off range filtering, so the null location is never read during
			// scoring.
			this(baseId, searchString, searchedTypes, drilledTypes, 0, null);
		}

		// Access		
		public String getBaseId() {
			return mBaseId;
		}
		public String getSearchString() {
			return mSearchString;
		}
		public String getSearchedTypes() {
			return mSearchedTypes;
		}
		public String getDrilledTypes() {
			return mDrilledTypes;
		}
		public int getRange() {
			return mRange;
		}
		public boolean hasRange() {
			return mRange > 0;
		}
		public Location getLocation() {
			return mLocation;
		}
		
		public void setLocation(Location location) {
			mLocation = location;			
		}
		
		// Compiled
		public void compile()
		{			
			// Compile base IDs and keywords
			mBaseIds = (mBaseId != null) ? new String[] {mBaseId} : App.DEFAULT_SEARCH_ROOTS;
			// Keywords come from the slugified string split on '-', keeping those longer than two
			// characters; for example, slug 'lago-di-como' keeps 'lago' and 'como'. A string made
			// only of short words leaves mKeywords null.
			if(mSearchString != null && mSearchString.length() > 0) {
				String slugifiedString = Slug.slugifyString(mSearchString);
				List<String> list = new ArrayList<String>();
				String[] keywords = slugifiedString.split("-");
				for(String keyword : keywords) {
					if(keyword.length() > 2)
						list.add(keyword);
				}
				if(list.size() > 0)
					mKeywords = list.toArray(new String[list.size()]);
			}
			
			// Precalculate match strings
			if(mKeywords != null) {
				mDelimitedKeywords = new String[mKeywords.length];
				mShortKeywords = new String[mKeywords.length];
				// Keywords of 5 or more characters also get a short form without their last
				// character, for example 'laghi' gives 'lagh', to match simple word endings;
				// shorter ones get null.
				for(int i = 0; i < mKeywords.length; i++) {
					mDelimitedKeywords[i] = "-" + mKeywords[i] + "-";
					
					// Short keywords
					if(mKeywords[i].length() >= 5)
						mShortKeywords[i] = mKeywords[i].substring(0, mKeywords[i].length() - 1);
					else
						mShortKeywords[i] = null;
				}
			}
			// The defaults are 'trek' for searched types and 'topic' for drilled types. Commas
			// become dashes, so 'poi,trek' turns into '-poi-trek-' for whole-type matching.
			mDelimitedSearchedTypes = "-" + ((mSearchedTypes == null) ? "trek" : mSearchedTypes).replace(',', '-') + "-";
			mDelimitedDrilledTypes = "-" + ((mDrilledTypes == null) ? "topic" : mDrilledTypes).replace(',', '-') + "-";
			Log.vv("Db.SearchParams: Compiled; base IDs = " + Text.joinStrings(mBaseIds, ",") 
					+ ", keywords = " + Text.joinStrings(mKeywords, ",")
					+ ", delimited keywords = " + Text.joinStrings(mDelimitedKeywords, ",") 
					+ ", short keywords = " + Text.joinStrings(mShortKeywords, ",")
					+ ", delimited searched types = " + mDelimitedSearchedTypes
					+ ", delimited drilled types = " + mDelimitedDrilledTypes);
		}
		
		// Calculate obj score
		public int calculateScore(Obj obj)		
		{
			// Check type
			if(!mDelimitedSearchedTypes.contains("-" + obj.getType() + "-"))
				return 0;
			
			// Filter POIs
			if(obj.getType().equals("poi") && !((PoiObj)obj).isSignificant())
				return 0;
			
			// Filter range
			int distance = 0;
			// Distance is rounded to the nearest meter. Objs without a location, or beyond the
			// range, score 0; matches within range get their distance set on the obj.
			if(mRange > 0) {
				if(!obj.hasLocation())
					return 0;
				distance = (int)(mLocation.distanceTo(obj.getLocation()) + 0.5f);
				if(distance > mRange)
					return 0;
				((LocatedObj)obj).setDistanceFromUser(distance);
			}
			
			// Calculate score for keywords; without any, every obj of the searched types counts
			int score = (mKeywords == null) ? 1 : 0;
			// In ranged searches any match is replaced by minus the distance, so 350 m becomes
			// -350 and nearer objs rank higher whatever their keyword strength. A distance of 0
			// keeps the keyword score.
			if(mKeywords != null) {
				String slugifiedTitle = Slug.slugifyString(obj.getTitle());
				String delimitedTitle = "-" + slugifiedTitle + "-";
				String slugifiedKeywords = obj.hasKeywords() ? Slug.slugifyString(obj.getKeywords()) : null;
				String delimitedKeywords = slugifiedKeywords != null ? "-" + slugifiedKeywords + "-" : null;
				for(int i = 0; i < mKeywords.length; i++) {
					String keyword = mKeywords[i];
					String delimitedKeyword = mDelimitedKeywords[i];
					String shortKeyword = mShortKeywords[i];
					
					// Calculate similarity to title
					int k = keyword.length() * keyword.length();
					if(delimitedTitle.contains(delimitedKeyword)) 
						score += k * 4;
					else if(slugifiedTitle.contains(keyword))
						score += k * 2;
					else if(shortKeyword != null && slugifiedTitle.contains(shortKeyword)) 
						score += k;
					
					// Similarity to keywords
					if(delimitedKeywords != null && delimitedKeywords.contains(delimitedKeyword)) 
						score += k * 2;
					else if((slugifiedKeywords != null && slugifiedKeywords.contains(keyword))
							|| (slugifiedKeywords != null && shortKeyword != null && slugifiedKeywords.contains(shortKeyword)))
						score += k;
				}
			}
			
			// Use location as negative score, unless keywords did not match
			if((mKeywords == null || score > 0) && distance > 0)
				score = -distance;
			
			// Return final score
			return score;
		}
		
		// Filter drill
		public boolean shallDrill(Obj obj)
		{
			// Types are checked against the delimited list, so with the default 'topic' only topic
			// objs are descended into.
			return mDelimitedDrilledTypes.contains("-" + obj.getType() + "-");
		}

		// To string
		@Override
		public String toString()
		{
			return ("Base ID = " + ((mBaseId == null) ? "<default>" : mBaseId))
					+ ", searchString = " + ((mSearchString == null) ? "<none>" : mSearchString)
					+ ", searched types = " + ((mSearchedTypes == null) ? "<default>" : mSearchedTypes)
					+ ", drilled types = " + ((mDrilledTypes == null) ? "<default>" : mDrilledTypes)
					+ ", range = " + mRange
					+ ((mRange > 0) ? (", location = " + locationToString()) : ""); 
		}
		
		// To string
		public String locationToString()
		{
			// Gives '-' when no location is set. The same text goes into the search cache key and
			// the location query parameter.
			return (mLocation != null) ? LocationUtil.formatCoordinate(mLocation.getLatitude()) + "," + LocationUtil.formatCoordinate(mLocation.getLongitude()) : "-";
		}
	}		
	
	/* Obj analyzer */
	public static class ObjAnalyzer
	{
		// Run analysis
		public boolean analyzeObj(Obj obj)
		{
			// The base analyzer descends nowhere; subclasses override analyzeObj to inspect each
			// obj and decide where to recurse.
			return false;
		}
	}
	
	/* Obj search analyzer */
	public static class ObjSearchAnalyzer extends ObjAnalyzer
	{
		/**
		 * These hold the params and result list, and in searchLocalContent the overriding
		 * analyzeObj works through handleSearchObjAnalysis with the same two objects.
		 */
		protected SearchParams mParams;
		protected List<ScoredObj> mObjList;
				
		public ObjSearchAnalyzer(SearchParams params, List<ScoredObj> objList) {
			mParams = params;
			mObjList = objList;
		}		
	}
}
