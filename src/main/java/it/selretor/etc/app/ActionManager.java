/*
 * Turns a user's choice on a content object into a screen or an external app. Objects are resolved
 * through the app's Db and then opened as list, page, map, altimetry, AR, web or star-list
 * activities, with the objects passed as intent extras. Most flows run in the same order: a
 * permission check where location or camera is needed, then an optional one-shot location fix,
 * then an asynchronous Db request under the shared JobProgress notice. A handler then finishes,
 * fails or reports an empty result before launching the next activity. The parallel sActions,
 * sActionIcons and sActionTitles arrays, together with the isXxxAllowed predicates, decide which
 * actions appear in the chooser dialog and in the toolbars. Preparing the app and downloading hold
 * a screen wake lock until they end, and cancel() stops pending Db work, a location wait, the SMS
 * receiver and the wake lock.
 */
package it.selretor.etc.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.AlertDialogBuilder;
import it.selretor.dialog.ConfirmDialogBuilder;
import it.selretor.dialog.IconizedDialogBuilder;
import it.selretor.dialog.JobProgress;
import it.selretor.etc.altimetry.ObjAltimetryActivity;
import it.selretor.etc.ar.ObjArActivity;
import it.selretor.etc.db.Db;
import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.list.StarListActivity;
import it.selretor.etc.location.LocationPreferences;
import it.selretor.etc.location.LocationReceiver;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.map.ObjMapActivity;
import it.selretor.etc.obj.AdObj;
import it.selretor.etc.obj.AltimetryObj;
import it.selretor.etc.obj.ContactObj;
import it.selretor.etc.obj.GoogleRoute;
import it.selretor.etc.obj.LocatedObj;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.PoiObj;
import it.selretor.etc.obj.TrackObj;
import it.selretor.etc.obj.TrekObj;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.etc.page.WebPageActivity;
import it.selretor.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound to one App and one Activity for its whole life. Every dialog, toast, view lookup and
 * activity start uses mActivity, so an instance serves a single screen.
 */
public class ActionManager {


	/**
	 * Gives access to the shared Db (mApp.mDb) that every data request goes through. It also
	 * supplies the online state and the directions key used for routes.
	 */
	protected App mApp = null;
	

	protected Activity mActivity = null;
	

	/**
	 * The single progress notice shared by every flow. Each jobStarts is closed by jobFinished,
	 * jobFailed or jobVoid in the matching handler, and a job started before the last one closed
	 * uses this same notice.
	 */
	protected JobProgress mProgress = null;
	

	/**
	 * Replaced by each permission-gated action. handlePermissionsResult forwards results only to
	 * the checker created last.
	 */
	protected PermissionChecker mPermissionChecker = null;
	

	/**
	 * Set while a one-shot location fix for search, route or emergency is awaited. The handlers
	 * stop and clear it once a fix arrives or the wait is canceled.
	 */
	protected LocationReceiver mLocationReceiver = null;
	

	/**
	 * When set, this receiver is registered on mActivity; cancel() unregisters it and clears the
	 * field.
	 */
	protected BroadcastReceiver mSmsResultReceiver = null;
	

	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock or cancel. The null check in
	 * releaseWakeLock makes extra release calls harmless.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	


	/**
	 * Route mode strings passed both to the route request and to the map screen as the routeMode
	 * extra. doAction picks one for each of the three route actions.
	 */
	private static final String GOOGLE_ROUTE_WALKING = "walking";
	

	private static final String GOOGLE_ROUTE_DRIVING = "driving";
	

	private static final String GOOGLE_ROUTE_TRANSIT = "transit";
	


	/**
	 * Parallel arrays: index i of sActions, sActionIcons and sActionTitles describes the same
	 * action, so all three must keep the same length (14) and the same order. The order sets the
	 * item order in the chooser dialog, and it decides which actions win the limited bottom-bar
	 * slots in adjustObjMenu.
	 */
	protected static final int[] sActions = {
		R.id.action_list,
		R.id.action_map,
		R.id.action_altimetry,
		R.id.action_ar,
		R.id.action_sheet,
		R.id.action_download,
		R.id.action_update,
		R.id.action_route_car,
		R.id.action_route_transit,
		R.id.action_route_walk,
		R.id.action_contacts,
		R.id.action_weather,
		R.id.action_refresh,
		R.id.action_star,
	};
	

	/**
	 * The icon for the action at the same index in sActions, used by chooseAction.
	 */
	protected static final int[] sActionIcons = {
		R.drawable.ic_list,
		R.drawable.ic_map,
		R.drawable.ic_altimetry,
		R.drawable.ic_ar,
		R.drawable.ic_info,
		R.drawable.ic_download,
		R.drawable.ic_update,
		R.drawable.ic_route_car,
		R.drawable.ic_route_transit,
		R.drawable.ic_route_walk,
		R.drawable.ic_contacts,
		R.drawable.ic_weather,
		R.drawable.ic_refresh,
		R.drawable.ic_star,
	};
	

	/**
	 * The title for the action at the same index in sActions, used by chooseAction.
	 */
	protected static final int[] sActionTitles = {
		R.string.action_list,
		R.string.action_map,
		R.string.action_altimetry,
		R.string.action_ar,
		R.string.action_sheet,
		R.string.action_download,
		R.string.action_update,
		R.string.action_route_car,
		R.string.action_route_transit,
		R.string.action_route_walk,
		R.string.action_contacts,
		R.string.action_weather,
		R.string.action_refresh,
		R.string.action_star
	};
	


	/**
	 * Only the progress notice is created here, against the given activity. Nothing runs until an
	 * action method is called.
	 */
	public ActionManager(App app, Activity activity) {
		mApp = app;
		mActivity = activity;
		mProgress = new JobProgress(mActivity);
	}
	


	/**
	 * Tears down whatever is in flight: pending Db requests, the progress notice, a location wait,
	 * the SMS receiver and a held wake lock. Each field is nulled after its cleanup, so a second
	 * call skips those steps.
	 */
	public void cancel() {
		mApp.mDb.cancel();
		mProgress.dismiss();
		if (mLocationReceiver != null) {
			mLocationReceiver.stopReceiving();
			mLocationReceiver = null;
		}
		if (mSmsResultReceiver != null) {
			mActivity.unregisterReceiver(mSmsResultReceiver);
			mSmsResultReceiver = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	


	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task comes forward and the
	 * activities above it are finished, instead of a new copy being stacked on top.
	 */
	public void goHome() {
		Intent intent_ = new Intent(mActivity, MainActivity.class);
		intent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent_);
	}
	


	/**
	 * Activities forward their permission results here. If no checker has been created yet, the
	 * result is dropped.
	 */
	public void handlePermissionsResult(int requestCode_, String permissions_[], int[] grantResults_) {
		if (mPermissionChecker != null) {
			mPermissionChecker.handlePermissionsResult(requestCode_, permissions_, grantResults_);
		}
	}
	


	/**
	 * Installs the embedded content into the Db. The wake lock keeps the screen on meanwhile, and
	 * both the finished handler and the failed handler release it.
	 */
	public void prepareApp() {
		acquireWakeLock();

		mProgress.jobStarts(R.string.notice_preparing_app);

		mApp.mDb.installEmbedded(new Db.Listener() {

			@Override
			public void onInstalled() {
				handlePrepareFinished();
			}
			public void onFailed(String message) {
				handlePrepareFailed();
			}

		});
	}


	/**
	 * Success path of prepareApp: closes the notice, drops the wake lock and shows a long ready
	 * toast.
	 */
	protected void handlePrepareFinished() {
		mProgress.jobFinished();

		releaseWakeLock();

		Toast.makeText(mActivity, R.string.notice_app_ready, Toast.LENGTH_LONG).show();
	}


	/**
	 * Failure path of prepareApp: the notice shows the preparation-failed message and the wake
	 * lock is released.
	 */
	protected void handlePrepareFailed() {
		mProgress.jobFailed(R.string.notice_preparation_failed);

		releaseWakeLock();
	}
	


	/**
	 * Opening by id with a null title, which makes handleObjOrNothing fall back to the object's
	 * own title.
	 */
	public void startObj(String id_) {
		startObj(id_, null);
	}


	/**
	 * Looks up one object by id and opens it. Canceling the notice cancels the Db request, and an
	 * unknown id ends in the no-content notice rather than opening anything.
	 */
	public void startObj(String id_, String title_) {
		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		String[] ids_ = { id_ };

		mApp.mDb.listObjs(ids_, null, new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleObjOrNothing(objs, title_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Only the first returned object is opened. A null title_ is replaced by that object's title,
	 * e.g. startObj("x") opens "x" under its own title.
	 */
	public void handleObjOrNothing(Obj[] objs_, String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			Obj obj = objs_[0];

			if (title_ == null) 
				title_ = obj.getTitle();
			
			startObj(objs_[0], title_);
		}
		else
			handleVoid(R.string.notice_no_content);
	}
	


	/**
	 * Uses the object's own title as the screen title.
	 */
	public void startObj(Obj obj_) {
		startObj(obj_, obj_.getTitle());
	}


	/**
	 * Opens the screen that fits the object type. Folder and topic open a child list, article
	 * opens a page, trek and poi go through their own checks, and any other type opens nothing.
	 */
	public void startObj(Obj obj_, String title_) {

		// A redirect that resolves to an id restarts the whole lookup by id, and that lookup may
		// redirect again. A redirect that does not resolve falls through, and the object itself is
		// dispatched by type.
		if (obj_.hasRedirect()) {
			String id_ = Db.urlToObjId(obj_.getRedirect());

			if (id_ != null) {
				startObj(id_);
				return;
			} else
				Log.ee("ActionManager: Invalid redirect in " + obj_.getId());
		} 

		String type_ = obj_.getType();

		if (type_.equals("folder"))
			startList(obj_, title_, R.string.notice_no_content); 
		else if (type_.equals("article"))
			startPage(obj_, title_); 
		else if (type_.equals("topic"))
			startList(obj_, title_, R.string.notice_no_content);
		else if (type_.equals("trek"))
			startTrek((TrekObj) obj_, title_);
		else if (type_.equals("poi"))
			startPoi((PoiObj) obj_, title_); 
		else
			Log.ee("ActionManager: Can not navigate to object type " + type_);

	}


	/**
	 * A trek with its own page opens that page, titled from the object rather than from title_. A
	 * trek without a page offers the allowed actions instead.
	 */
	protected void startTrek(TrekObj obj_, String title_) {
		if (obj_.hasPage()) {
			startPage(obj_, obj_.getTitle());
		}
		else {
			chooseAction(obj_);
		}
	}


	/**
	 * A POI opens a page when it has either page content or an image. Otherwise the action chooser
	 * is shown.
	 */
	protected void startPoi(PoiObj obj_, String title_) {
		if (obj_.hasPage() || obj_.hasImage()) {
			startPage(obj_, obj_.getTitle());
		}
		else {
			chooseAction(obj_);
		}
	}


	/**
	 * The object travels as an intent extra, so Obj must be Parcelable or Serializable for these
	 * putExtra calls to compile.
	 */
	public void startPage(Obj obj_, String title_) {
		Intent intent_ = new Intent(mActivity, ObjPageActivity.class);
		intent_.putExtra("obj", obj_);
		intent_.putExtra("title", title_);
		mActivity.startActivity(intent_);
	}
	


	/**
	 * Builds the chooser from sActions in order and keeps only the actions isActionAllowed
	 * accepts. When no action passes, no dialog appears and the call has no visible effect.
	 */
	protected void chooseAction(final Obj obj_) {
		IconizedDialogBuilder builder_ = new IconizedDialogBuilder(mActivity);
		builder_.setIcon(R.drawable.ic_more);
		builder_.setTitle(R.string.title_actions);

		final List<IconizedDialogBuilder.Item> items_ = new ArrayList<IconizedDialogBuilder.Item>();

		// Example: an offline POI with contacts and no page or image passes only action_contacts,
		// so the dialog has one item.
		for (int i = 0; i < sActions.length; i++) {
			if (isActionAllowed(obj_, sActions[i])) {
				items_.add(new IconizedDialogBuilder.Item(sActionIcons[i], sActionTitles[i], sActions[i]));
			}
		}

		if (items_.size() > 0) {
			// which indexes items_, not sActions, because filtered-out actions leave gaps; the
			// item's tag carries the real action id back to doAction.
			builder_.setItems(items_, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					IconizedDialogBuilder.Item item = items_.get(which);
					doAction(obj_, item.getTag());
				}
			});

			builder_.setNegativeButton(R.string.button_cancel, null);
			Dialog dialog_ = builder_.create();
			dialog_.show();		
		}
	}
	


	/**
	 * Runs the action for a menu or chooser id. It returns false for ids without a case, such as
	 * action_refresh, so the caller can tell the id was not handled. The casts need a TrekObj for
	 * altimetry, AR, sheet and weather, and a PoiObj for the route and contact actions.
	 */
	public boolean doAction(Obj obj_, int actionId_) {
		boolean success_ = true;

		switch (actionId_) {
		case R.id.action_list:
			startList(obj_, obj_.getTitle(), R.string.notice_no_content); break;
		case R.id.action_map:
			startMap(obj_, obj_.getTitle()); break;
		case R.id.action_altimetry:
			startAltimetry((TrekObj) obj_, obj_.getTitle()); break;
		case R.id.action_ar:
			startAr((TrekObj) obj_, obj_.getTitle()); break;
		case R.id.action_sheet:
			startSheet((TrekObj) obj_); break;
		case R.id.action_download:
			startDownload(obj_, false); break;
		case R.id.action_update:
			startUpdate(obj_); break;
		case R.id.action_route_car:
			startRoute((PoiObj) obj_, GOOGLE_ROUTE_DRIVING); break;
		case R.id.action_route_transit:
			startRoute((PoiObj) obj_, GOOGLE_ROUTE_TRANSIT); break;
		case R.id.action_route_walk:
			startRoute((PoiObj) obj_, GOOGLE_ROUTE_WALKING); break;
		case R.id.action_contacts:
			startContacts((PoiObj) obj_); break;
		case R.id.action_weather:
			startWeather((TrekObj) obj_); break;
		case R.id.action_star:
			confirmAddStar(obj_); break;
		default:
			success_ = false;
			break;
		}

		return success_;
	}
	


	/**
	 * Lists the children of parentObj_. A trek limits them to POI children, while every other
	 * parent passes a null child type. noticeId_ is shown when nothing comes back.
	 */
	public void startList(Obj parentObj_, final String title_, final int noticeId_) {

		String type_ = parentObj_.getType();

		String childType_ = null;

		if (type_.equals("trek"))
			childType_ = "poi";
		else
			childType_ = null;

		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.listChildren(parentObj_.getId(), childType_, "list", new Db.Listener(){

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleObjsForList(parentObj_, objs, title_, noticeId_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Sorts the results in place by Obj's natural ordering (compareTo) before opening
	 * ObjListActivity. An empty result shows noticeId_ and leaves the current screen in place.
	 */
	protected void handleObjsForList(Obj parentObj_, Obj[] objs_, String title_, int noticeId_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			Arrays.sort(objs_);
			startList(parentObj_, objs_, title_);
		}
		else
			handleVoid(noticeId_);
	}
	


	/**
	 * The map needs fine location before any data is fetched. A denial shows an info dialog and
	 * the flow stops there.
	 */
	public void startMap(final Obj parentObj_, final String title_) {
		mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, R.string.map_permissions_please);
		mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
			public void granted() {
				handleStartMapPermitted(parentObj_, title_);
			}
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.map_permissions_sorry, null);
			}
		});
	}
	


	/**
	 * Picks which children to load for the map. Topics and every type other than trek pass null. A
	 * trek asks for POIs and tracks, plus tilesets when the Db does not report it as remote, e.g.
	 * a stored trek requests "poi,track,tileset" and a remote one "poi,track".
	 */
	protected void handleStartMapPermitted(Obj parentObj_, final String title_) {
		String type_ = parentObj_.getType();

		String childType_ = null;

		if (type_.equals("topic")) {
			childType_ = null;
		} else if (type_.equals("trek")) {
			if (mApp.mDb.isObjRemote(parentObj_))
				childType_ = "poi,track";
			else
				childType_ = "poi,track,tileset";
		}

		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.listChildren(parentObj_.getId(), childType_, "map", new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs_) {
				handleObjsForMap(parentObj_, objs_, title_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}

	
	/**
	 * Splits the children into tracks, tilesets and objects with a location. The three filters are
	 * independent, so one object can land in more than one array. The map opens only when there is
	 * a track or a located object; tilesets alone count as no content.
	 */
	protected void handleObjsForMap(final Obj parentObj_, final Obj[] objs_, final String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			final Obj[] tracks_ = Obj.filterObjs(objs_, new Obj.Filter() {
				public boolean keepObj(Obj obj) {
					return obj.getType().equals("track");
				}
			});

			final Obj[] tilesets_ = Obj.filterObjs(objs_, new Obj.Filter() {
				public boolean keepObj(Obj obj) {
					return obj.getType().equals("tileset");
				}
			});

			final Obj[] locatedObjs_ = Obj.filterObjs(objs_, new Obj.Filter() {
				public boolean keepObj(Obj obj) {
					return obj.hasLocation();
				}
			});

			if (tracks_.length > 0 || locatedObjs_.length > 0)
				startMap(parentObj_, locatedObjs_, tracks_, tilesets_, title_, false, "");
			else
				handleVoid(R.string.notice_no_content);
		}
		else
			handleVoid(R.string.notice_no_content);
	}
	


	/**
	 * Altimetry asks for fine location and camera in one request and proceeds only through
	 * granted.
	 */
	public void startAltimetry(final TrekObj parentObj_, final String title_) {
		mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA }, R.string.altimetry_permissions_please);
		mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
			public void granted() {
				handleStartAltimetryPermitted(parentObj_, title_);
			}
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.altimetry_permissions_sorry, null);
			}
		});
	}


	/**
	 * Loads the altimetry and POI children of the trek, using "ar" as the request target.
	 */
	protected void handleStartAltimetryPermitted(final TrekObj parentObj_, final String title_) {
		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		String types_ = "altimetry,poi";

		mApp.mDb.listChildren(parentObj_.getId(), types_, "ar", new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleObjsForAltimetry(parentObj_, objs, title_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}

	
	/**
	 * The altimetry screen requires an altimetry child, and the one filterObj returns is cast to
	 * AltimetryObj. POIs are optional, so an empty pois_ array still opens the screen.
	 */
	protected void handleObjsForAltimetry(final Obj parentObj_, final Obj[] objs_, final String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			final AltimetryObj altimetry_ = (AltimetryObj) Obj.filterObj(objs_, new Obj.Filter() {
				public boolean keepObj(Obj obj) {
					return obj.getType().equals("altimetry");
				}
			});

			final Obj[] pois_ = Obj.filterObjs(objs_, new Obj.Filter() {
				public boolean keepObj(Obj obj) {
					return obj.getType().equals("poi");
				}
			});

			if (altimetry_ != null) {
				startAltimetry(parentObj_, altimetry_, pois_, title_);
			}
			else
				handleVoid(R.string.notice_no_content);
		}
		else
			handleVoid(R.string.notice_no_content);
	}
	


	/**
	 * AR, like altimetry, needs fine location and camera together before any data is loaded.
	 */
	public void startAr(final TrekObj parentObj_, final String title_) {
        mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA }, R.string.ar_permissions_please);
        mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
            public void granted() {
                handleStartArPermitted(parentObj_, title_);
            }
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.ar_permissions_sorry, null);
			}
        });
    }


	/**
	 * Only POI children are loaded for the AR view.
	 */
	protected void handleStartArPermitted(final TrekObj parentObj_, final String title_) {
		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.listChildren(parentObj_.getId(), "poi", "ar", new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleObjsForAr(parentObj_, objs, title_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Opens the AR view only when at least one POI came back; otherwise the no-content notice is
	 * shown.
	 */
	protected void handleObjsForAr(TrekObj obj_, Obj[] objs_, String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			startAr(obj_, objs_, title_);
		}
		else
			handleVoid(R.string.notice_no_content);
	}
	


	/**
	 * A text search without a range needs no permission or location, so it goes straight to
	 * doSearch.
	 */
	public void startSearch(String query_, String title_) {
		Db.SearchParams params_ = new Db.SearchParams(null, query_, null, null);
		doSearch(params_, title_);
	}


	/**
	 * A ranged search needs the user's position. After the location permission is granted, it
	 * waits for a fix, stores the fix in the params and only then searches.
	 */
	public void startSearch(String query_, int range_, final String title_) {
		final Db.SearchParams params_ = new Db.SearchParams(null, query_, null, null, range_, null);
		mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, R.string.search_permissions_please);
		mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
			public void granted() {
				handleStartSearchPermitted(params_, title_);
			}
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.search_permissions_sorry, null);
			}
		});
	}
	


	/**
	 * Builds the receiver from the location settings kept in the default preferences. If location
	 * is enabled, a cancelable notice waits for the first fix. Otherwise a confirm dialog offers
	 * the system location settings, and declining clears the receiver. Routes and the emergency
	 * SMS follow the same pattern.
	 */
	protected void handleStartSearchPermitted(final Db.SearchParams params_, final String title_) {
		SharedPreferences preferences_ = PreferenceManager.getDefaultSharedPreferences(mActivity);
		Bundle locationParams_ = LocationPreferences.getLocationParams(preferences_);
		mLocationReceiver = LocationReceiver.instantiate(mActivity, locationParams_);
		if (mLocationReceiver.isEnabled()) {
			mProgress.jobStarts(R.string.notice_acquiring_location, new JobProgress.Listener() {
				public void onCancel() {
					handleLocationCanceled();
				}
			});
			mLocationReceiver.startReceiving(new LocationReceiver.Listener() {
				public void onLocationReceived(Location location) {
					handleUserLocationForSearch(params_, title_, location);
				}
			});
		} else {
			ConfirmDialogBuilder.showConfirm(mActivity, R.string.search_location_disabled, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mLocationReceiver = null;
				}
			});
		}
	}
	


	/**
	 * Stops listening after the first fix, so that later updates do not start the search again,
	 * then attaches the fix to the params. The null check covers a receiver already cleared by
	 * cancel.
	 */
	protected void handleUserLocationForSearch(Db.SearchParams params, String title, Location location_) {
		if (mLocationReceiver != null) {
			mLocationReceiver.stopReceiving();
			mLocationReceiver = null;
		}
		mProgress.jobFinished();
		params.setLocation(location_);
		doSearch(params, title);
	}
	


	/**
	 * Asks for at most App.SEARCH_LIMIT results, for the list target.
	 */
	public void doSearch(final Db.SearchParams params_, final String title_) {
		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.searchContent(params_, App.SEARCH_LIMIT, "list", new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleSearchedObjs(objs, params_, title_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * For a ranged search, every result is cast to LocatedObj and given its distance from the
	 * search location, so such a search must return only located objects. The list opens with no
	 * parent object.
	 */
	protected void handleSearchedObjs(Obj[] objs_, Db.SearchParams params_, String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();

			if (params_.hasRange())
				for (Obj obj: objs_)
					((LocatedObj) obj).setDistanceFrom(params_.getLocation());

	        startList(null, objs_, title_);
		}
		else
			handleVoid(R.string.notice_no_content);
	}
	


	/**
	 * Star ids are read synchronously. With none stored, the Db is never queried and the started
	 * notice turns into the no-stars message. Otherwise the objects are fetched for the list under
	 * the title_stars heading.
	 */
	public void startStars() {
		mProgress.jobStarts(R.string.notice_acquiring, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});
		List<String> list_ = mApp.mDb.loadStars();
		String[] ids_ = list_.toArray(new String[list_.size()]);
		if (ids_.length > 0) {
			final String title_ = mActivity.getResources().getString(R.string.title_stars);
			mApp.mDb.listObjs(ids_, "list", new Db.Listener() {

				@Override
				public void onObjs(String target, Obj[] objs) {
					handleStarObjs(objs, title_);
				}

				public void onFailed(String message) {
					handleFailed();
				}

			});
		} else
			handleVoid(R.string.notice_no_stars);
	}
	


	/**
	 * Ids stored as stars may no longer resolve to objects, in which case this shows the no-stars
	 * message instead of an empty list.
	 */
	protected void handleStarObjs(Obj[] objs_, String title_) {
		if (objs_.length > 0) {
			mProgress.jobFinished();
			startStars(objs_, title_);
		}
		else
			handleVoid(R.string.notice_no_stars);
	}
	


	/**
	 * Resolves an id to its object first. forUpdate_ is carried through every step and picks the
	 * update or download wording at the end.
	 */
	public void startDownload(String id_, final boolean forUpdate_) {
		mProgress.jobStarts(R.string.notice_preparing, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		String[] ids_ = { id_ };

		mApp.mDb.listObjs(ids_, null, new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleObjOrNothingForDownload(objs, forUpdate_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Only the first returned object is downloaded. The notice is not closed here because
	 * startDownload(Obj) starts its own job on the same notice.
	 */
	protected void handleObjOrNothingForDownload(Obj[] objs_, boolean forUpdate_) {
		if (objs_.length > 0)
			startDownload(objs_[0], forUpdate_);
		else
			handleVoid(R.string.notice_no_content);
	}


	/**
	 * Asks the Db for the download sizes and the tileset id before anything is fetched, so the
	 * confirmation can show both.
	 */
	public void startDownload(final Obj obj_, final boolean forUpdate_) {
		mProgress.jobStarts(R.string.notice_preparing, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.prepareObjDownload(obj_.getId(), new Db.Listener() {

			@Override
			public void onDownloadPrepared(String flags, final int trekSize_, final String tilesetId_, final int mapSize_) {
				handleDownloadPrepared(obj_, trekSize_, tilesetId_, mapSize_, forUpdate_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Sizes are rounded to the nearest multiple of 1024 by adding 512 before dividing, e.g. 1535
	 * gives 1 and 1536 gives 2. The map line appears only when mapSize_ is positive, and
	 * tilesetId_ is passed on to the download unchanged either way.
	 */
	protected void handleDownloadPrepared(final Obj obj_, final int trekSize_, final String tilesetId_, final int mapSize_, final boolean forUpdate_) {
		mProgress.jobFinished();

		Resources res = mActivity.getResources();
		String name = obj_.getTitle();
		boolean hasTileset = mapSize_ > 0; 

		String message_ = res.getString(forUpdate_ ? R.string.message_confirm_update : R.string.message_confirm_download, name);
		message_ += "\n" + res.getString(R.string.message_trek_size, (trekSize_ + 512) / 1024);
		if (hasTileset) {
			message_ += "\n" + res.getString(R.string.message_map_size, (mapSize_ + 512) / 1024);
		}

		// Confirming starts the download; declining closes the notice and shows a canceled toast.
		ConfirmDialogBuilder.showConfirm(mActivity, message_, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				handleDownload(obj_, tilesetId_, forUpdate_);
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				handleDownloadCanceled(forUpdate_);
			}
		});
	}


	/**
	 * Holds the wake lock across download and install. Canceling from the notice cancels the Db
	 * request and releases the lock, while success and failure release it in their own handlers.
	 */
	protected void handleDownload(final Obj obj_, final String tilesetId_, final boolean forUpdate_) {
		acquireWakeLock();

		mProgress.jobStarts(R.string.notice_downloading, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
				releaseWakeLock();
			}
		});

		mApp.mDb.downloadObjs(obj_.getId(), tilesetId_, new Db.Listener() {

			@Override
			public void onDownloadFinished(String objFile, String tilesetFile, String promoId_) {
				handleDownloadFinished(obj_, objFile, tilesetFile, promoId_, forUpdate_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Switches the notice to installing or updating without a cancel listener, so the install step
	 * cannot be canceled from the notice. An install failure is reported as a download or update
	 * failure, not as the generic acquisition failure.
	 */
	protected void handleDownloadFinished(final Obj obj_, String objFile, String tilesetFile, final String promoId_, final boolean forUpdate_) {
		mProgress.jobFinished();

		int messageId_ = forUpdate_ ? R.string.notice_updating : R.string.notice_installing;
		mProgress.jobStarts(messageId_);

		mApp.mDb.installOrUpdateObjs(obj_.getId(), objFile, tilesetFile, new Db.Listener() {

			@Override
			public void onInstalled() {
				handleInstallFinished(obj_, promoId_, forUpdate_, true);
			}

			public void onFailed(String message) {
				handleInstallFailed(forUpdate_);
			}
		});
	}	
	


	/**
	 * Finishes a download. It releases the wake lock, stars the object and refreshes the visible
	 * toolbars so that actions depending on local or remote state are recomputed. With a promo id
	 * it opens that object titled with the completion text; without one it shows a toast.
	 * Temporary data is cleared last.
	 */
	protected void handleInstallFinished(final Obj obj_, final String promoId_, boolean forUpdate_, boolean installed_) {
		mProgress.jobFinished();

		releaseWakeLock();

		addToStars(obj_.getId());

		// The toolbars are looked up in the current layout. A screen without a bottom toolbar
		// skips the menu refresh, and a missing page toolbar is passed as null.
		ActionMenuView bottomToolbar_ = (ActionMenuView) mActivity.findViewById(R.id.bottom_toolbar);
		Menu bottomMenu_ = null;
		if (bottomToolbar_ != null)
			bottomMenu_ = bottomToolbar_.getMenu();

		Toolbar pageToolbar_ = (Toolbar) mActivity.findViewById(R.id.page_toolbar);
		Menu pageMenu_ = null;
		if (pageToolbar_ != null)
			pageMenu_ = pageToolbar_.getMenu();

		if (bottomMenu_ != null)
			this.adjustObjMenu(obj_, bottomMenu_, pageMenu_);

		int messageId_ = forUpdate_ ? R.string.update_complete : R.string.download_complete;

		if (promoId_ != null)
			startObj(promoId_, mActivity.getResources().getString(messageId_));
		else
			Toast.makeText(mActivity, messageId_, Toast.LENGTH_LONG).show();

		mApp.clearTemporaryData();
	}


	/**
	 * The wake lock is released here because the install step started under handleDownload's lock.
	 */
	protected void handleInstallFailed(boolean forUpdate_) {
		mProgress.jobFailed(forUpdate_ ? R.string.update_failed : R.string.download_failed);
		releaseWakeLock();
	}


	/**
	 * The notice from the preparation step is closed before the toast, because no download was
	 * started.
	 */
	protected void handleDownloadCanceled(boolean forUpdate_) {
		mProgress.jobFinished();
		Toast.makeText(mActivity, forUpdate_ ? R.string.update_canceled : R.string.download_canceled, Toast.LENGTH_LONG).show();
	}
	


	/**
	 * Resolves an id to its object, then checks that object for a newer version.
	 */
	public void startUpdate(String id_) {
		mProgress.jobStarts(R.string.notice_checking, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		String[] ids_ = { id_ };

		mApp.mDb.listObjs(ids_, null, new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs_) {
				handleObjOrNothingForUpdate(objs_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * Only the first returned object is checked. An empty result shows the no-content notice.
	 */
	protected void handleObjOrNothingForUpdate(Obj[] objs_) {
		if (objs_.length > 0)
			startUpdate(objs_[0]);
		else
			handleVoid(R.string.notice_no_content);
	}


	/**
	 * Fetches the remote version number so it can be compared with the local copy.
	 */
	public void startUpdate(final Obj obj_) {
		mProgress.jobStarts(R.string.notice_checking, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		mApp.mDb.retrieveObjVersion(obj_.getId(), new Db.Listener() {

			@Override
			public void onObjVersion(int version_) {
				handleObjVersion(obj_, version_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		});
	}


	/**
	 * A remote version above the local one goes straight to the update confirmation. An equal or
	 * lower version shows an up-to-date dialog that still offers a download, e.g. remote 3 against
	 * local 3 shows the dialog, while remote 4 against local 3 skips it.
	 */
	protected void handleObjVersion(final Obj obj_, int version_) {
		mProgress.jobFinished();

		if (version_ > mApp.mDb.getLocalObjVersion(obj_.getId())) {
			startDownload(obj_, true);
		} else {
			String message = mActivity.getResources().getString(R.string.notice_up_to_date);
			ConfirmDialogBuilder.showConfirm(mActivity, R.drawable.ic_dialog_info, R.string.title_info, message, R.string.button_download, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startDownload(obj_, true);
				}
			}, R.string.button_ok, null);
		}
	}
	


	/**
	 * Routes need fine location to know the starting point. A denial shows an info dialog.
	 */
	public void startRoute(final PoiObj poi_, final String routeMode_) {
		mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, R.string.route_permissions_please);
		mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
			public void granted() {
				handleStartRoutePermitted(poi_, routeMode_);
			}
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.route_permissions_sorry, null);
			}
		});
	}
	


	/**
	 * Follows the same location-wait pattern as the ranged search, ending in a route request
	 * instead.
	 */
	protected void handleStartRoutePermitted(final PoiObj poi_, final String routeMode_) {
		SharedPreferences preferences_ = PreferenceManager.getDefaultSharedPreferences(mActivity);
		Bundle locationParams_ = LocationPreferences.getLocationParams(preferences_);
		mLocationReceiver = LocationReceiver.instantiate(mActivity, locationParams_);
		if (mLocationReceiver.isEnabled()) {
			mProgress.jobStarts(R.string.notice_acquiring_location, new JobProgress.Listener() {
				public void onCancel() {
					handleLocationCanceled();
				}
			});
			mLocationReceiver.startReceiving(new LocationReceiver.Listener() {
				public void onLocationReceived(Location location) {
					handleUserLocationForRoute(location, poi_, routeMode_);
				}
			});
		} else {
			ConfirmDialogBuilder.showConfirm(mActivity, R.string.route_location_disabled, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mLocationReceiver = null;
				}
			});
		}
	}
	


	/**
	 * Stops listening after the first fix, then replaces the location notice with the
	 * route-calculation notice. The route is requested from the user's position to the POI's
	 * location, with the chosen mode and the app's directions key.
	 */
	protected void handleUserLocationForRoute(Location location, final PoiObj poi_, final String routeMode_) {
		mLocationReceiver.stopReceiving();
		mLocationReceiver = null;
		mProgress.jobFinished();

		mProgress.jobStarts(R.string.notice_calculating_route, new JobProgress.Listener() {
			public void onCancel() {
				mApp.mDb.cancel();
			}
		});

		Db.Listener listener_ = new Db.Listener() {

			@Override
			public void onGoogleRoute(String target, GoogleRoute route_) {
				handleGoogleRoute(poi_, routeMode_, route_);
			}

			public void onFailed(String message) {
				handleFailed();
			}

		};

		String directionsApiKey_ = mApp.getDirectionsApiKey();
		mApp.mDb.getGoogleRoute(location, poi_.getLocation(), routeMode_, directionsApiKey_, listener_);
	}
	


	/**
	 * Builds a two-point map: a synthetic start POI at the route origin and the destination POI,
	 * plus one track parsed from the route's overview polyline. The synthetic ids add /route-start
	 * and /route-to to the POI id, so neither can equal the POI's own id. No tilesets are passed,
	 * and forRoute is true.
	 */
	protected void handleGoogleRoute(final PoiObj obj_, final String routeMode_, GoogleRoute route_) {
		mProgress.jobFinished();

		final PoiObj startPoi_ = new PoiObj(obj_.getId() + "/route-start");
		startPoi_.setTitle(mActivity.getResources().getString(R.string.label_route_start));
		startPoi_.setCategory("poi"); 
		startPoi_.setLocation(route_.getFrom());

		TrackObj track_ = new TrackObj(obj_.getId() + "/route-to");
		track_.parseGooglePolyline(route_.getOverviewPolyline(), route_.getFrom(), route_.getTo(), route_.getCopyrights());

		final Obj[] objs_ = { startPoi_, obj_ };
		final Obj[] tracks_ = { track_ };
		final Obj[] tilesets_ = null;

		String title_ = mActivity.getResources().getString(R.string.label_route_to) + " " + obj_.getTitle();
		startMap(obj_, objs_, tracks_, tilesets_, title_, true, routeMode_);
	}
	


	/**
	 * parentObj_ may be null, as it is for search results.
	 */
	public void startList(Obj parentObj_, Obj[] objs_, String title_) {
		Intent intent_ = new Intent(mActivity, ObjListActivity.class);
		intent_.putExtra("parentObj", parentObj_);
		intent_.putExtra("objs", objs_);
		intent_.putExtra("title", title_);
		mActivity.startActivity(intent_);
	}
	


	public void startStars(Obj[] objs_, String title_) {
		Intent intent_ = new Intent(mActivity, StarListActivity.class);
		intent_.putExtra("objs", objs_);
		intent_.putExtra("title", title_);
		mActivity.startActivity(intent_);
	}
	


	/**
	 * The initial map state is saved from the same parent, objects, tilesets and route flag before
	 * the activity is started.
	 */
	public void startMap(Obj parentObj_, Obj[] objs_, Obj[] tracks_, Obj[] tilesets_, String title_, boolean forRoute_, String routeMode_) {
		Intent intent_ = new Intent(mActivity, ObjMapActivity.class);
		intent_.putExtra("parentObj", parentObj_);
		intent_.putExtra("objs", objs_);
		intent_.putExtra("tracks", tracks_);
		intent_.putExtra("tilesets", tilesets_);
		intent_.putExtra("title", title_);
		intent_.putExtra("forRoute", forRoute_);
		intent_.putExtra("routeMode", routeMode_);
		ObjMapActivity.saveInitialMapState(mActivity, parentObj_, objs_, tilesets_, forRoute_);
		mActivity.startActivity(intent_);
	}
	


	/**
	 * The POIs go under the "pois" extra, separate from the single altimetry object.
	 */
	public void startAltimetry(Obj parentObj_, AltimetryObj altimetry_, Obj[] objs_, String title_) {
		Intent intent = new Intent(mActivity, ObjAltimetryActivity.class);
		intent.putExtra("parentObj", parentObj_);
		intent.putExtra("altimetry", altimetry_);
		intent.putExtra("pois", objs_);
		intent.putExtra("title", title_);
		mActivity.startActivity(intent);
	}
	


	public void startAr(TrekObj parentObj_, Obj[] objs_, String title_) {
		Intent intent_ = new Intent(mActivity, ObjArActivity.class);
		intent_.putExtra("parentObj", parentObj_);
		intent_.putExtra("objs", objs_);
		intent_.putExtra("title", title_);
		mActivity.startActivity(intent_);
	}
	


	/**
	 * Opens the trek's sheet in the in-app web page; the URL comes from the Db for the trek's
	 * sheet id.
	 */
	public void startSheet(TrekObj obj_) {
		Intent intent_ = new Intent(mActivity, WebPageActivity.class);
		intent_.putExtra("url", mApp.mDb.getPageUrl(obj_.getSheetId()));
		intent_.putExtra("title", mActivity.getResources().getString(R.string.title_sheet));
		mActivity.startActivity(intent_);
	}
	


	/**
	 * The items depend on the online state (see getContactItems). Each item's title is the contact
	 * string and its tag the contact type, and both are handed to handleContact.
	 */
	public void startContacts(final PoiObj obj_) {
		IconizedDialogBuilder builder_ = new IconizedDialogBuilder(mActivity);
		builder_.setIcon(R.drawable.ic_contacts);
		builder_.setTitle(R.string.title_contacts);
		final List<IconizedDialogBuilder.Item> items_ = getContactItems(obj_, mApp.isOnline());
		builder_.setItems(items_, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int itemIndex) {
				handleContact(items_.get(itemIndex).getTitle(), items_.get(itemIndex).getTag());
			}
		});

		builder_.setNegativeButton(R.string.button_cancel, null);

		Dialog dialog_ = builder_.create();
		dialog_.show();
	}
	


	/**
	 * Telephone and mobile call types both open the dialer. Unknown types do nothing.
	 */
	public void handleContact(String contact, int contactType_) {
		switch (contactType_) {
		case TELEPHONE_CALL: 
			startCall(contact); break;
		case MOBILE_CALL: 
			startCall(contact); break;
		case MOBILE_SMS: 
			startSms(contact); break;
		case E_MAIL: 
			startEmail(contact); break;
		case WEB: 
			startInternet(contact); break;
		}
	}
	


	/**
	 * ACTION_DIAL only fills in the dialer and the user places the call, so no call permission is
	 * needed.
	 */
	public void startCall(String phoneNumber_) {
		Log.vv("ActionManager: Opening dialer; number: " + phoneNumber_);

		Intent intent_ = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber_));
		mActivity.startActivity(intent_);
	}
	


	public void startSms(String phoneNumber_) {
		startSms(phoneNumber_, null);
	}


	/**
	 * ACTION_SENDTO with an smsto: URI opens an SMS editor addressed to the number. The sms_body
	 * extra pre-fills the text only when text_ is given.
	 */
	public void startSms(String phoneNumber_, String text_) {
		Log.vv("ActionManager: Opening SMS editor; number: " + phoneNumber_ + (text_ != null ? "; text: " + text_ : ""));

		Intent intent_ = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber_));

		if (text_ != null)
			intent_.putExtra("sms_body", text_);

		mActivity.startActivity(intent_);
	}
	


	/**
	 * A mailto: URI with ACTION_SENDTO opens a mail composer addressed to the given address.
	 */
	public void startEmail(String email_) {
		Log.vv("ActionManager: Sending e-mail; address: " + email_);

		Intent intent_ = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email_));
		mActivity.startActivity(intent_);
	}
	


	/**
	 * ACTION_VIEW hands the parsed URI to whichever app handles it.
	 */
	public void startInternet(String url_) {
		Log.vv("ActionManager: Browsing; URL: " + url_);

		Intent intent_ = new Intent(Intent.ACTION_VIEW, Uri.parse(url_));
		mActivity.startActivity(intent_);
	}
	


	/**
	 * Opens the weather page in the in-app web view; the URL comes from the Db for the trek's
	 * weather id.
	 */
	public void startWeather(TrekObj obj_) {
		Intent intent_ = new Intent(mActivity, WebPageActivity.class);
		intent_.putExtra("url", mApp.mDb.getPageUrl(obj_.getWeatherId()));
		intent_.putExtra("title", mActivity.getResources().getString(R.string.title_weather));
		mActivity.startActivity(intent_);
	}
	


	/**
	 * The id is taken before the dialog opens, so the click handler needs only the string.
	 * Declining does nothing.
	 */
	public void confirmAddStar(Obj obj_) { 
		final String id_ = obj_.getId();

		ConfirmDialogBuilder.showConfirm(mActivity, R.string.message_confirm_add_star, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				addToStars(id_);
			}

		}, null);
	}


	/**
	 * Keeps the newest star first: a new id is inserted at index 0 and the list is saved, e.g. [a,
	 * b] plus c gives [c, a, b]. An id already present leaves both the list and the storage
	 * untouched.
	 */
	public void addToStars(String id_) { 
		List<String> list_ = mApp.mDb.loadStars();
		if (!list_.contains(id_)) {
			list_.add(0, id_);
			mApp.mDb.saveStars(list_);
		}
	}	
	


	/**
	 * An empty result: jobVoid shows the given message in place of the running notice.
	 */
	protected void handleVoid(int messageId_) {
		mProgress.jobVoid(messageId_);
	}


	/**
	 * Generic failure for data requests. Releasing the wake lock is harmless when none is held.
	 */
	protected void handleFailed() {
		mProgress.jobFailed(R.string.notice_acquisition_failed); 

		releaseWakeLock();
	}


	/**
	 * Stops the pending receiver and turns the notice into a failure message; mLocationReceiver
	 * must be non-null here.
	 */
	protected void handleLocationDisabled() {
		mLocationReceiver.stopReceiving();
		mProgress.jobFailed(R.string.notice_location_disabled); 
	}


	/**
	 * Like handleLocationDisabled, but with the acquisition-failed message; it also needs a
	 * non-null receiver.
	 */
	protected void handleLocationFailed() {
		mLocationReceiver.stopReceiving();
		mProgress.jobFailed(R.string.notice_location_acquisition_failed); 
	}
	


	/**
	 * Clears temporary data synchronously, then closes the notice after 1000 ms from a TimerTask.
	 * The task runs on the Timer's own background thread, not on the UI thread.
	 */
	public void clearTemporaryData() {
		mProgress.jobStarts(R.string.notice_clearing_tmp, null);

		mApp.clearTemporaryData();

		Timer timer_ = new Timer();
		timer_.schedule(new TimerTask() {
			public void run() {
				handleClearFinished();
			}
		}, 1000);
	}


	protected void handleClearFinished() {
		mProgress.jobFinished();
	}




	/**
	 * SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and ON_AFTER_RELEASE keeps
	 * it on a little longer after release. Each call creates a new lock and overwrites the field,
	 * so calls pair one to one with releaseWakeLock.
	 */
	public void acquireWakeLock() {
		PowerManager manager_ = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		mWakeLock = manager_.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, mActivity.getClass().getName());
		mWakeLock.acquire();
	}


	public void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	


	/**
	 * Checks only the GPS provider. When it is off, the user is offered the location settings
	 * screen, and declining does nothing.
	 */
	public void suggestEnablingLocation(int messageId_) {
		LocationManager locationManager_ = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager_.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			ConfirmDialogBuilder.showConfirm(mActivity, messageId_, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog_, int whichButton_) {
					mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, null);
		}
	}


	/**
	 * Same check as suggestEnablingLocation, but the caller's listener runs when the user
	 * declines.
	 */
	public void requestEnablingLocation(int messageId_, DialogInterface.OnClickListener cancelListener_) {
		LocationManager locationManager_ = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager_.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			ConfirmDialogBuilder.showConfirm(mActivity, messageId_, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog_, int whichButton_) {
					mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, cancelListener_);
		}
	}




	/**
	 * The emergency SMS needs fine location, so the current position can go into the message.
	 */
	public void startEmerg() {
		mPermissionChecker = new PermissionChecker(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, R.string.emerg_permissions_please);
		mPermissionChecker.checkPermission(new PermissionChecker.Listener() {
			public void granted() {
				handleStartEmergPermitted();
			}
			public void denied() {
				AlertDialogBuilder.showInfo(mActivity, R.string.emerg_permissions_sorry, null);
			}
		});
	}
	


	/**
	 * Follows the same location-wait pattern as the ranged search, ending in the emergency SMS.
	 */
	protected void handleStartEmergPermitted() {
		SharedPreferences preferences_ = PreferenceManager.getDefaultSharedPreferences(mActivity);
		Bundle locationParams_ = LocationPreferences.getLocationParams(preferences_);
		mLocationReceiver = LocationReceiver.instantiate(mActivity, locationParams_);
		if (mLocationReceiver.isEnabled()) {
			mProgress.jobStarts(R.string.notice_acquiring_location, new JobProgress.Listener() {
				public void onCancel() {
					handleLocationCanceled();
				}
			});
			mLocationReceiver.startReceiving(new LocationReceiver.Listener() {
				public void onLocationReceived(Location location) {
					handleUserLocationForEmerg(location);
				}
			});
		} else {
			ConfirmDialogBuilder.showConfirm(mActivity, R.string.emerg_location_disabled, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					mLocationReceiver = null;
				}
			});
		}
	}
	


	/**
	 * A stored smsTo number is needed. When it is empty, the user is offered the settings screen;
	 * otherwise the SMS is prepared with the fix.
	 */
	protected void handleUserLocationForEmerg(Location location_) {
		if (mLocationReceiver != null) {
			mLocationReceiver.stopReceiving();
			mLocationReceiver = null;
		}
		mProgress.jobFinished();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		final String number_ = preferences.getString("smsTo", "");		

		if (number_.length() > 0) {
			doEmerg(number_, location_);
		} else {
			ConfirmDialogBuilder.showConfirm(mActivity, R.string.message_no_emerg_number, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					Intent intent_ = new Intent(mActivity, SettingsActivity.class); 
					mActivity.startActivity(intent_);
				}
			}, null);
		}
	}
	


	protected void handleLocationCanceled() {
		if (mLocationReceiver != null) {
			mLocationReceiver.stopReceiving();
			mLocationReceiver = null;
		}
	}
	


	/**
	 * The SMS body is the stored smsText, a newline, then the formatted latitude and longitude
	 * joined by a comma. It opens the SMS editor addressed to the stored smsTo; nothing is sent
	 * from here.
	 */
	protected void doEmerg(String number_, Location location_) {
		SharedPreferences preferences_ = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String smsTo_ = preferences_.getString("smsTo", "");
		String smsText_ = preferences_.getString("smsText", "");
		String position_ = LocationUtil.formatCoordinate(location_.getLatitude()) + "," + LocationUtil.formatCoordinate(location_.getLongitude());
		startSms(smsTo_, smsText_ + "\n" + position_);
	}
	


	/**
	 * Shows an ad only when the app is online and the current layout has an ad_image view. The ad
	 * children of parentId_ are listed with a null target, and a failed lookup closes the shared
	 * notice.
	 */
	public void inflateAd(String parentId_) {
		if (!mApp.isOnline()) return;
		if (mActivity.findViewById(R.id.ad_image) == null) return;

		Log.vv("ActionManager: AD image found in layout");

		mApp.mDb.listChildren(parentId_, "ad", null, new Db.Listener() {

			@Override
			public void onObjs(String target, Obj[] objs) {
				handleAds(objs);
			}

			public void onFailed(String message) {
				mProgress.jobFinished(); 
			}

		});
	}


	/**
	 * Picks one ad uniformly at random: nextInt(n) returns 0 to n-1, so 3 ads give index 0, 1 or
	 * 2. Its image is then requested at size 720 in jpg format.
	 */
	protected void handleAds(Obj[] objs) {
		if (objs.length == 0)
			return;

		Random random_ = new Random();
		AdObj obj = (AdObj) objs[random_.nextInt(objs.length)];

		Log.vv("ActionManager: Found " + objs.length + " ads, chosen " + obj.getId());

		final String adUrl_ = obj.getUrlString();

		mApp.mDb.retrieveImage(obj.getId() + "/image", 720, "jpg", new Db.Listener() {

			@Override
			public void onImage(String objId, int size, String format_, Bitmap image_) {
				handleAdImage(image_, adUrl_);
			}
		});
	}


	/**
	 * Both ad_box and ad_image must exist. A link starting with etc: is resolved to an object id
	 * and opens that object in the app; any other link opens externally. An etc: link that does
	 * not resolve leaves the image set but returns before the box is made visible.
	 */
	protected void handleAdImage(Bitmap bitmap_, final String adUrl_) {
		LinearLayout box = (LinearLayout) mActivity.findViewById(R.id.ad_box);
		ImageView image_ = (ImageView) mActivity.findViewById(R.id.ad_image);
		if ((box != null) && (image_ != null)) {
			image_.setImageBitmap(bitmap_);

			if (adUrl_.startsWith("etc:")) {
				final String id_ = Db.urlToObjId(adUrl_);
				if (id_ != null) 
					image_.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							startObj(id_);
						}
					});
				else {
					Log.ee("ActionManager: Invalid internal link for AD content; URL = " + adUrl_);
					return;
				}
			} else { 
				image_.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startInternet(adUrl_);
					}
				});
			}

			box.setVisibility(View.VISIBLE);
		}
	}	
	


	/**
	 * Decides which allowed actions show in the bottom bar and which move to the page toolbar.
	 * Actions are taken in sActions order: while fewer than actionsAmount_ have been counted they
	 * stay in the bottom bar, and later ones that also exist in the page menu move there.
	 * Disallowed actions are hidden in both menus.
	 */
	public void adjustObjMenu(Obj obj_, Menu bottomMenu_, Menu pageMenu_) {
		// Number of action icons that fit in the screen width
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Screen width in dp (pixels * 160 / densityDpi), minus 8, divided by 56 per icon. E.g.
		// 1080 px at 480 dpi is 360 dp, and (360 - 8) / 56 gives 6 slots.
		final int actionsAmount_ = (metrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi - 8) / 56;

		int count_ = 0;
		for (int actionId_: ActionManager.sActions) {
			MenuItem bottomItem = bottomMenu_.findItem(actionId_);
			if (bottomItem != null) {
				MenuItem pageItem = (pageMenu_ != null ? pageMenu_.findItem(actionId_) : null);
				if (isActionAllowed(obj_, actionId_)) {
					// Shown again when the object changed, as after a download
					bottomItem.setVisible(true);

					// An action with no page-menu twin stays in the bottom bar and is always
					// counted, which is how count_ can exceed actionsAmount_.
					if (pageItem != null) {
						if (count_ < actionsAmount_)
							pageItem.setVisible(false);
						else {
							bottomItem.setVisible(false); 
							pageItem.setVisible(true);
							continue;
						}
					}
					count_++;
				} else {
					bottomItem.setVisible(false);
					if (pageItem != null)
						pageItem.setVisible(false);
				}
			}
		}

		// Overflow fallback, counting visible bottom items in sActions order: the item in slot
		// actionsAmount_ and every later one get SHOW_AS_ACTION_IF_ROOM. E.g. with 6 slots, the
		// 6th, 7th and later visible items.
		if (count_ > actionsAmount_) {
			int visibleCount_ = 0;
			for (int actionId_: ActionManager.sActions) {
				MenuItem item = bottomMenu_.findItem(actionId_);
				if (item != null)
					if (item.isVisible()) {
						visibleCount_++;
						if (visibleCount_ > actionsAmount_ - 1)
							item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
			}
		}
	}


	/**
	 * True as soon as any one action in sActions passes; false when none do, which is the case
	 * where chooseAction shows no dialog.
	 */
	public boolean isAnyActionAllowed(Obj obj_) {
		for (int actionId_: ActionManager.sActions)
			if (isActionAllowed(obj_, actionId_))
				return true;
		return false;
	}


	/**
	 * Maps each action id to its predicate. Ids outside sActions are never allowed.
	 */
	public boolean isActionAllowed(Obj obj_, int actionId_) {
		switch (actionId_) {
		case R.id.action_list:
			return isListAllowed(obj_);
		case R.id.action_map:
			return isMapAllowed(obj_);
		case R.id.action_altimetry:
			return isAltimetryAllowed(obj_);
		case R.id.action_ar:
			return isArAllowed(obj_);
		case R.id.action_sheet:
			return isSheetAllowed(obj_);
		case R.id.action_download:
			return isDownloadAllowed(obj_);
		case R.id.action_update:
			return isUpdateAllowed(obj_);
		case R.id.action_route_car:
			return isRouteCarAllowed(obj_);
		case R.id.action_route_transit:
			return isRouteTransitAllowed(obj_);
		case R.id.action_route_walk:
			return isRouteWalkAllowed(obj_);
		case R.id.action_contacts:
			return isContactsAllowed(obj_);
		case R.id.action_weather:
			return isWeatherAllowed(obj_);
		case R.id.action_refresh:
			return isRefreshAllowed(obj_);
		case R.id.action_star:
			return isStarAllowed(obj_);
		default:
			return false;
		}
	}



	/**
	 * Listing is offered for trek and calendar objects only.
	 */
	protected boolean isListAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek") || type_.equals("calendar")) {
			return true;
		} else
			return false;
	}
	
	
	
	/**
	 * The map is offered for topic, trek and calendar objects, matching the child types chosen in
	 * handleStartMapPermitted.
	 */
	protected boolean isMapAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("topic") || type_.equals("trek") || type_.equals("calendar")) {
			return true;
		} else
			return false;
	}
	
	
	
	/**
	 * The cast happens only after the type check, so an object of type trek must be a TrekObj; it
	 * also needs altimetry data.
	 */
	protected boolean isAltimetryAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek")) {
			TrekObj trek_ = (TrekObj) obj_;
			return trek_.hasAltimetry();
		} else
			return false;
	}
	
	
	
	/**
	 * AR is offered for trek and calendar objects, with no online check.
	 */
	protected boolean isArAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek") || type_.equals("calendar")) {
			return true;
		} else
			return false;
	}
	
	
	
	/**
	 * The sheet needs a trek that reports a sheet.
	 */
	protected boolean isSheetAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek")) {
			TrekObj trek_ = (TrekObj) obj_;
			return trek_.hasSheet();
		} else
			return false;
	}
	
	
	
	/**
	 * Download is offered for treks only while online, and only when the Db reports the trek as
	 * remote.
	 */
	protected boolean isDownloadAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek")) {
			boolean online_ = mApp.isOnline();
			return online_ && mApp.mDb.isObjRemote(obj_);
		} else
			return false;
	}
	
	
	
	/**
	 * Update is the counterpart of download: a trek, online, with a local copy in the Db.
	 */
	protected boolean isUpdateAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek")) {
			boolean online_ = mApp.isOnline();
			return online_ && mApp.mDb.isObjLocal(obj_);
		} else
			return false;
	}
	
	
	
	/**
	 * Route actions apply to poi and event objects, which are cast to PoiObj. Each mode needs the
	 * app online plus the POI's own flag for that mode.
	 */
	protected boolean isRouteCarAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		boolean result_ = type_.equals("poi") || type_.equals("event");
		if (result_) {
			boolean online_ = mApp.isOnline();
			result_ = online_ && ((PoiObj) obj_).isDriveable();
		}
		
		return result_;
	}
	
	
	
	/**
	 * Same rule as the car route, using the transit flag.
	 */
	protected boolean isRouteTransitAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		boolean result_ = type_.equals("poi") || type_.equals("event");
		if (result_) {
			boolean online_ = mApp.isOnline();
			result_ = online_ && ((PoiObj) obj_).isTransitable();
		}
		
		return result_;
	}
	
	
	
	/**
	 * Same rule as the car route, using the walking flag.
	 */
	protected boolean isRouteWalkAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		boolean result_ = type_.equals("poi") || type_.equals("event");
		if (result_) {
			boolean online_ = mApp.isOnline();
			result_ = online_ && ((PoiObj) obj_).isWalkable();
		}
		
		return result_;
	}
	
	
	
	/**
	 * Contacts need no connection here, because getContactItems drops email and web entries while
	 * offline.
	 */
	protected boolean isContactsAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		boolean result_ = type_.equals("poi") || type_.equals("event");
		if (result_) {
			result_ = ((PoiObj) obj_).hasContacts();
		}
		
		return result_;
	}
	
	
	
	/**
	 * Weather needs a trek with weather data and the app online.
	 */
	protected boolean isWeatherAllowed(Obj obj_) {
		String type_ = obj_.getType();
		
		if (type_.equals("trek")) {
			TrekObj trek_ = (TrekObj) obj_;
			boolean online_ = mApp.isOnline();
			return trek_.hasWeather() && online_;
		} else
			return false;
	}
	
	
	
	/**
	 * Refresh is offered for any type that has page content or an image.
	 */
	protected boolean isRefreshAllowed(Obj obj_) {
		boolean result_ = obj_.hasPage() || obj_.hasImage();
		
		return result_;
	}
	
	
	
	/**
	 * Starring uses the same page-or-image rule as refresh.
	 */
	protected boolean isStarAllowed(Obj obj_) {
		boolean result_ = obj_.hasPage() || obj_.hasImage();
		
		return result_;
	}




	/**
	 * Contact types used both as item tags in getContactItems and as case labels in handleContact,
	 * so the values must stay distinct.
	 */
	public static final int TELEPHONE_CALL = 0;
	public static final int MOBILE_CALL = 1;
	public static final int MOBILE_SMS = 2;
	public static final int E_MAIL = 3;
	public static final int WEB = 4;




	/**
	 * Static, so it needs no instance. Each contact adds items by category: telephone adds a call
	 * item, mobile adds a call item and an SMS item, email and web add one item only when online_
	 * is true, and any other category adds nothing. E.g. one mobile and one email contact while
	 * offline give two items.
	 */
	public static List<IconizedDialogBuilder.Item> getContactItems(PoiObj obj_, boolean online_) {

		List<IconizedDialogBuilder.Item> items_ = new ArrayList<IconizedDialogBuilder.Item>();

		for (ContactObj contact: obj_.getContacts()) {
			final String contactString_ = contact.getContact();
			final String category_ = contact.getCategory();

			if (category_.equals("telephone")) 
				items_.add(new IconizedDialogBuilder.Item(R.drawable.ic_phone, contactString_, TELEPHONE_CALL));
			else if (category_.equals("mobile")) {
				items_.add(new IconizedDialogBuilder.Item(R.drawable.ic_mobile, contactString_, MOBILE_CALL));
				items_.add(new IconizedDialogBuilder.Item(R.drawable.ic_sms, contactString_, MOBILE_SMS));
			} else if (category_.equals("email") && online_)
				items_.add(new IconizedDialogBuilder.Item(R.drawable.ic_email, contactString_, E_MAIL));
			else if (category_.equals("web") && online_)
				items_.add(new IconizedDialogBuilder.Item(R.drawable.ic_web, contactString_, WEB));
			else
				Log.ee("ActionManager: Unknown contact type: " + category_);
		}

		return items_;
	}

}
