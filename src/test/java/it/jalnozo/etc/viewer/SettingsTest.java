package it.jalnozo.etc.viewer;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import it.selretor.etc.app.SettingsActivity;
import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;
import it.selretor.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static SettingsActivity openSettings(final MainActivity main) {
		main.findViewById(R.id.settings).performClick();
		return Host.openStarted(main, SettingsActivity.class);
	}

	/** Taps the row of a list that shows the given title. */
	static void tapRow(final ObjListActivity list, final String title) {
		final RecyclerView rows = (RecyclerView)list.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (title.equals(((TextView)rows.getChildAt(i).findViewById(R.id.obj_title)).getText().toString())) {
				rows.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("No row " + title);
	}

	@Test
	public void summariesFollowTheValuesAndTestModePreferencesAreHidden() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("smsTo", "+39 112").commit();
		final SettingsActivity settings = openSettings(Robolectric.setupActivity(MainActivity.class));

		assertEquals("Automatic", settings.findPreference("language").getSummary());
		assertEquals("+39 112", settings.findPreference("smsTo").getSummary());
		((EditTextPreference)settings.findPreference("smsText")).setText("Help");
		assertEquals("Help", settings.findPreference("smsText").getSummary());

		final EditTextPreference password = new EditTextPreference(settings);
		password.setKey("password");
		password.setTitle("Password");
		settings.getPreferenceScreen().addPreference(password);
		password.setText("secret");
		assertEquals("******", password.getSummary());

		for (final String key : new String[] { "testMode", "locationSource", "fixedLatitude", "fixedLongitude", "fixedAltitude", "logLevel" }) {
			assertNull(key, settings.findPreference(key));
		}
	}

	@Test
	public void testModeOffersThreeLocationSourcesAndTheLogLevelAppliesOnResume() throws Exception {
		Files.getLocalFile("test.txt").createNewFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("testMode", true).commit();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final SettingsActivity settings = openSettings(main.get());

		final ListPreference source = (ListPreference)settings.findPreference("locationSource");
		assertEquals(Arrays.asList("Internal (GPS/network)", "Fixed", "Fake"), Arrays.asList(source.getEntries()));
		assertEquals(Arrays.asList("1", "3", "4"), Arrays.asList(source.getEntryValues()));
		assertEquals("Internal (GPS/network)", source.getSummary());
		source.setValue("3");
		assertEquals("Fixed", source.getSummary());

		((ListPreference)settings.findPreference("logLevel")).setValue("2");
		assertEquals("Verbose", settings.findPreference("logLevel").getSummary());
		assertEquals(Log.INFO, Log.getLogLevel());
		main.pause().resume();
		assertEquals(Log.VERBOSE, Log.getLogLevel());
	}

	@Test
	public void languageChangeClearsTheTemporaryDataAndPagesComeInThatLanguage() {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final App app = (App)main.get().getApplication();
		app.mFileCache.putText("http://cached", "english");
		final SettingsActivity settings = openSettings(main.get());

		((ListPreference)settings.findPreference("language")).setValue("it");
		assertEquals("Italian", settings.findPreference("language").getSummary());
		assertNull(app.mFileCache.getText("http://cached"));

		main.pause().resume();
		app.mFileCache.putText("http://cached", "italiano");
		main.pause().resume();
		assertEquals("italiano\n", app.mFileCache.getText("http://cached"));

		// the Db answers its last asker: the ads list, asked again on resume, comes first
		Host.idleUntil(() -> app.mMemCache.getObjs("list-children:" + App.ADS_ID + ":ad") != null);
		main.get().findViewById(R.id.treks).performClick();
		final ObjListActivity list = Host.openStarted(main.get(), ObjListActivity.class);
		tapRow(list, "Trento Hills Trail");
		final ObjPageActivity page = Host.openStarted(list, ObjPageActivity.class);
		final String url = shadowOf((WebView)page.findViewById(R.id.page)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/etc/trekking/it/treks/europe/it/colline-trento/mobile-v2.html"));
	}
}
