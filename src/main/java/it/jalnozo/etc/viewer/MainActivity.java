/*
 * Drives the home screen. onCreate ties each menu button to an action, most of which hand a root
 * TopicObj or FolderObj to an ActionManager that opens content lists, search results, stars or
 * emergency screens. onResume rechecks, in order, the log level, local storage, Google Play
 * services, online mode, a changed app version or content language, and the ad banner; it stops
 * after the storage check when storage is missing. The online toggle, search dialog and info page
 * go through the App object for saved preferences and page URLs. onPause cancels the
 * ActionManager's pending work.
 */
package it.jalnozo.etc.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import it.selretor.dialog.AlertDialogBuilder;
import it.selretor.dialog.ConfirmDialogBuilder;
import it.selretor.dialog.SearchPickerDialog;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.app.SettingsActivity;
import it.selretor.etc.db.Language;
import it.selretor.etc.obj.FolderObj;
import it.selretor.etc.obj.TopicObj;
import it.selretor.etc.page.WebPageActivity;
import it.selretor.util.Files;
import it.selretor.util.Log;
import it.selretor.util.SwipeDetector;

public class MainActivity extends AppCompatActivity {

	//== constants ==================================================================================

	protected static final int DEFAULT_SEARCH_RANGE = 10000;
	/**
	 * Range choices for the search dialog; DEFAULT_SEARCH_RANGE is the 10000 entry of this list.
	 */
	protected static final int[] sSearchRangeValues = new int[] { 100, 200, 300, 500, 1000, 2000, 3000, 5000, 10000, 20000, 30000 };

	//== attributes =================================================================================

	protected App mApp;
	protected SearchPickerDialog.Params mSearchParams;
	protected SwipeDetector mSwipeDetector = null;
	protected ActionManager mActionManager = null;

	//== overrides ==================================================================================

	protected void onCreate(final Bundle savedInstanceState) {
		Log.vv("MainActivity: Creating");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// retrieve objects
		mApp = (App)getApplication();
		// The cast requires App to be the application class; the ActionManager gets both the
		// application and this activity.
		mActionManager = new ActionManager(mApp, this);

		((Button)findViewById(R.id.treks)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startTreks();
			}
		});

		((Button)findViewById(R.id.search)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				chooseSearchParams();
			}
		});

		((Button)findViewById(R.id.special)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startSpecial();
			}
		});

		((Button)findViewById(R.id.trekking)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startTrekking();
			}
		});

		// enable test button if needed
		if (mApp.isTestModeActive()) {
			// When test mode is not active, the test button's visibility and listener are left
			// untouched.
			final Button testButton = (Button)findViewById(R.id.test);
			testButton.setVisibility(View.VISIBLE);
			testButton.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					startTest();
				}
			});
		}

		((Button)findViewById(R.id.news)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startNews();
			}
		});

		((Button)findViewById(R.id.line)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				toggleOnline();
			}
		});

		((Button)findViewById(R.id.info)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startInfo();
			}
		});

		((Button)findViewById(R.id.stars)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startStars();
			}
		});

		((Button)findViewById(R.id.settings)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startOptions();
			}
		});

		((Button)findViewById(R.id.emergency)).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				startEmerg();
			}
		});

		// One params object per activity instance. It is handed to the search dialog, which
		// onCreateDialog builds once and the activity then reuses.
		mSearchParams = new SearchPickerDialog.Params(sSearchRangeValues, DEFAULT_SEARCH_RANGE);
		Log.vv("MainActivity: Created");
	}

	public void onResume() {
		Log.vv("MainActivity: Resuming");
		super.onResume();

		// check if new log level must be set
		final int level = Log.Prefs.getLogLevel();
		// Reread on every resume, so a level changed in the settings screen applies on return
		// here.
		if (level != Log.getLogLevel()) {
			Log.setLogLevel(level);
			Log.ii("MainActivity: Changed log level to: " + Log.logLevelToString(Log.getLogLevel()));
		}

		// make sure we have local storage for files
		if (!Files.localDirExists()) {
			AlertDialogBuilder.showError(this, R.string.message_no_local_storage, new DialogInterface.OnDismissListener() {
				public void onDismiss(final DialogInterface dialog) {
					finish();
				}
			});
			// Returning here skips everything below, including the swipe detector. The activity
			// finishes once the user dismisses the error.
			return;
		}

		// check if we have google play services: if not, show the error dialog
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Only these three status values open Google's error dialog; any other value shows nothing
		// and the resume goes on.
		if (status == 1 || status == 2 || status == 3) {
			final Dialog error = GooglePlayServicesUtil.getErrorDialog(status, this, App.DIALOG_GPLAYSERVICES_ERROR);
			error.show();
		}

		// update GUI according to on-line mode
		updateGuiForLineMode();

		// create swipe detector
		mSwipeDetector = new SwipeDetector(this, new SwipeDetector.Listener() {
			// A downward swipe anywhere on the screen clears cached data through the
			// ActionManager.
			public void onSwipeDown() {
				mActionManager.clearTemporaryData();
			}
		});

		// if version has changed, prepare the app
		if (mApp.hasVersionChanged()) {
			Log.vv("MainActivity: Version has changed; preparing app");

			// Runs once per newly installed version, since hasVersionChanged has already saved the
			// new version name.
			mActionManager.prepareApp();
			
			// Only when the new version name is exactly "3.2", these location preferences are
			// seeded, overwriting any values already saved.
			if (mApp.getVersion().equals("3.2")) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final Editor editor = prefs.edit();
				editor.putBoolean("gpsOnly", true);
				editor.putString("altitudeOffset", "-45");
				editor.commit();
			}
		}
		else {
			Log.vv("MainActivity: Same version");
		}
		
		// if language has changed, clean up the cache
		if (mApp.hasLanguageChanged()) {
			mApp.clearTemporaryData();
			// Stores the new language so the caches are not cleared again on the next resume. On
			// the first resume after start-up, App.onCreate has already set it, so nothing is
			// cleared.
			mApp.mCacheLanguage = Language.getLanguage();
		}

		mActionManager.inflateAd(App.ADS_ID);
		
		// clear all notices
		mApp.mGlobals.remove("location-notice-shown-map");
		// Removing these keys lets each location notice appear once more after the user returns to
		// this screen.
		mApp.mGlobals.remove("location-notice-shown-ar");
		mApp.mGlobals.remove("location-notice-shown-altimetry");

		Log.vv("MainActivity: Resumed");
	}

	public void onPause() {
		Log.vv("MainActivity: Pausing");
		// Cancels pending ActionManager work whenever this screen leaves the foreground.
		mActionManager.cancel();
		super.onPause();
		Log.vv("MainActivity: Paused");
	}

	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		// Reached through the managed showDialog call in chooseSearchParams; every other id goes
		// to the default handling.
		case App.DIALOG_SEARCH_PARAMS: return dialogSearchParams(this);
		default: return super.onCreateDialog(id);
		}
	}

	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Permission results go to the ActionManager, which made the requests on this activity's
		// behalf.
		mActionManager.handlePermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean onTouchEvent(final MotionEvent event) {
		// Every touch on the screen is handed to the swipe detector, and its result is returned as
		// the handling result.
		return mSwipeDetector.onTouchEvent(event);
	}

	//== actions ====================================================================================

	protected void startTreks() {
		final String title = getResources().getString(R.string.title_treks);
		final TopicObj topic = new TopicObj(App.TREKS_ID);
		topic.setTitle(title);
		// The last argument is the string resource the list shows when it has no items.
		mActionManager.startList(topic, title, R.string.notice_no_content);
	}

	protected void chooseSearchParams() {
		showDialog(App.DIALOG_SEARCH_PARAMS);
	}

	protected Dialog dialogSearchParams(final Context context) {
		final SearchPickerDialog dialog = new SearchPickerDialog(this, mSearchParams, new SearchPickerDialog.Listener() {
			@Override
			public void onSearch(SearchPickerDialog.Params params) {
				handleSearch(params);
			}
		});
		dialog.setTitle(R.string.title_search_params);
		return dialog;
	}

	protected void handleSearch(final SearchPickerDialog.Params params) {
		// launch proper search action
		final String title = getResources().getString(R.string.title_search_result);
		// Around-me search takes precedence and may run with an empty keyword string. Without it,
		// keywords are required: with around-me off and an empty string, only a toast is shown.
		if (params.mIsAroundMe) {
			mActionManager.startSearch(params.mSearchString, params.mRange, title);
		}
		else if (params.mSearchString.length() > 0) {
			mActionManager.startSearch(params.mSearchString, title);
		}
		else {
			Toast.makeText(this, R.string.notice_no_keywords, Toast.LENGTH_LONG).show();
		}
	}

	protected void startSpecial() {
		final String title = getResources().getString(R.string.button_special);
		final TopicObj topic = new TopicObj(App.SPECIAL_ID);
		topic.setTitle(title);
		mActionManager.startList(topic, title, R.string.notice_no_special);
	}

	protected void startTrekking() {
		final String title = getResources().getString(R.string.button_trekking);
		final TopicObj topic = new TopicObj(App.TREKKING_ID);
		topic.setTitle(title);
		mActionManager.startList(topic, title, R.string.notice_no_content);
	}

	protected void startTest() {
		final String title = getResources().getString(R.string.button_test);
		final TopicObj topic = new TopicObj(App.TEST_ID);
		topic.setTitle(title);
		mActionManager.startList(topic, title, R.string.notice_no_test);
	}

	protected void startNews() {
		final String title = getResources().getString(R.string.title_news);
		final FolderObj folder = new FolderObj(App.NEWS_ID);
		folder.setTitle(title);
		// News is rooted at a FolderObj, while the other list buttons use a TopicObj.
		mActionManager.startList(folder, title, R.string.notice_no_news);
	}

	protected void toggleOnline() {
		if (mApp.isOnline()) {
			// The mode changes only when the user confirms the dialog, which then calls goOffline
			// or goOnline.
			ConfirmDialogBuilder.showConfirm(this, R.string.notice_offline, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					goOffline();
				}
			}, null);
		}
		else {
			ConfirmDialogBuilder.showConfirm(this, R.string.notice_online, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					goOnline();
				}
			}, null);
		}
	}

	protected void startInfo() {
		final String url = mApp.mDb.getPageUrl(App.INFO_ID);

		// prepare intent
		final Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", getResources().getString(R.string.app_name));
		// The page activity receives the page URL, the app name as title and a static license HTML
		// page under these extra keys.
		intent.putExtra("gps-license", getGpsLicenseHtml(this));

		// start activity
		startActivity(intent);
	}

	protected void startStars() {
		mActionManager.startStars();
	}

	protected void startEmerg() {
		mActionManager.startEmerg();
	}
	
	protected void startOptions() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	//== helpers ====================================================================================

	protected void goOnline() {
		mApp.setAndSaveOnlineMode(true);
		// The choice is saved and applied to the Db first, so the GUI refresh reads the new mode.
		updateGuiForLineMode();
	}

	protected void goOffline() {
		mApp.setAndSaveOnlineMode(false);
		updateGuiForLineMode();
	}

	protected void updateGuiForLineMode() {
		final boolean online = mApp.isOnline();

		final TextView label = (TextView)findViewById(R.id.label_viewer);
		label.setText(online ? R.string.label_viewer : R.string.label_viewer_offline);

		final Button news = (Button)findViewById(R.id.news);
		// In offline mode the news and info buttons and the info filler view are hidden, leaving
		// only the other buttons. The line button's selected state shows the current mode.
		news.setVisibility(online ? View.VISIBLE : View.GONE);

		final View infoFiller = findViewById(R.id.info_filler);
		infoFiller.setVisibility(online ? View.VISIBLE : View.GONE);

		final Button info = (Button)findViewById(R.id.info);
		info.setVisibility(online ? View.VISIBLE : View.GONE);

		final Button button = (Button)findViewById(R.id.line);
		button.setSelected(online);
	}

	protected String getGpsLicenseHtml(Context context) {
		StringBuilder builder = new StringBuilder();
		// Builds a fixed HTML page that does not depend on the context or any app state; the
		// stylesheet is linked by a relative path.
		builder.append("<html>")
				.append("<head>")
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/mobile-style.css\" />")
				.append("</head>")
				.append("<body style=\"text-align:center;\">")
				.append("<p>This product includes software from the The Android Open Source Project ")
				.append("Copyright (c) 2005-2008, The Android Open Source Project ")
				.append("Licensed under the Apache License, Version 2.0 (the \"License\"); ")
				.append("you may not use this file except in compliance with the License. ")
				.append("Unless required by applicable law or agreed to in writing, software distributed under ")
				.append("the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ")
				.append("ANY KIND, either express or implied. See the License for the specific language ")
				.append("governing permissions and limitations under the License.")
				.append("</p>")
				.append("<p>")
				.append("<a href=\"http://www.apache.org/licenses/\">Apache License Version 2.0</a>")
				.append("</p>")
				.append("<br/>")
				.append("</body>")
				.append("</html>");
		return builder.toString();
	}
}
