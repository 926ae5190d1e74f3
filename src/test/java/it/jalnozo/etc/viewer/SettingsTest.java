/*
 * Opens the settings from the main screen and checks how summaries follow values and which
 * preferences are hidden outside test mode. It also checks that a log level takes effect when main
 * resumes, and that a language change clears cached text and switches the pages' language.
 * openSettings is shared by the tests: it presses the settings button and takes the started
 * SettingsActivity.
 */
package it.jalnozo.etc.viewer;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import it.selretor.etc.app.SettingsActivity;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Package-visible and static, so other tests of this package can call it.
	 */
	static SettingsActivity openSettings(final MainActivity main) {
		main.findViewById(R.id.settings).performClick();
		return Host.openStarted(main, SettingsActivity.class);
	}

	@Test
	public void summariesFollowTheValuesAndTestModePreferencesAreHidden() {
		// Saved before the screen opens, so the summary must come from the stored value, not only
		// from a change.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("smsTo", "+39 112").commit();
		final SettingsActivity settings = openSettings(Robolectric.setupActivity(MainActivity.class));

		assertEquals("Automatic", settings.findPreference("language").getSummary());
		assertEquals("+39 112", settings.findPreference("smsTo").getSummary());
		((EditTextPreference)settings.findPreference("smsText")).setText("Help");
		assertEquals("Help", settings.findPreference("smsText").getSummary());

		// A password preference added at runtime has its summary masked: "secret", six letters,
		// shows six stars.
		final EditTextPreference password = new EditTextPreference(settings);
		password.setKey("password");
		password.setTitle("Password");
		settings.getPreferenceScreen().addPreference(password);
		password.setText("secret");
		assertEquals("******", password.getSummary());

		// Outside test mode these keys are missing from the screen; each key is the failure
		// message.
		for (final String key : new String[] { "testMode", "locationSource", "fixedLatitude", "fixedLongitude", "fixedAltitude", "logLevel" }) {
			assertNull(key, settings.findPreference(key));
		}
	}

	@Test
	public void testModeOffersThreeLocationSourcesAndTheLogLevelAppliesOnResume() throws Exception {
		// Test mode is set before main is built, so the settings offer the test preferences.
		Host.testMode();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final SettingsActivity settings = openSettings(main.get());

		final ListPreference source = (ListPreference)settings.findPreference("locationSource");
		assertEquals(Arrays.asList("Internal (GPS/network)", "Fixed", "Fake"), Arrays.asList(source.getEntries()));
		// The values skip 2, and the summary shows the entry rather than the value: "3" shows
		// "Fixed".
		assertEquals(Arrays.asList("1", "3", "4"), Arrays.asList(source.getEntryValues()));
		assertEquals("Internal (GPS/network)", source.getSummary());
		source.setValue("3");
		assertEquals("Fixed", source.getSummary());

		((ListPreference)settings.findPreference("logLevel")).setValue("2");
		assertEquals("Verbose", settings.findPreference("logLevel").getSummary());
		// The new level shows in the summary at once, but Log keeps INFO until main pauses and
		// resumes.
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
		// Choosing another language empties the file cache at once.
		assertNull(app.mFileCache.getText("http://cached"));

		main.pause().resume();
		app.mFileCache.putText("http://cached", "italiano");
		// A pause and resume with the same language keeps the cache, and the text reads back with
		// a trailing newline.
		main.pause().resume();
		assertEquals("italiano\n", app.mFileCache.getText("http://cached"));

		// the Db answers its last asker: the ads list, asked again on resume, comes first
		Host.idleUntil(() -> app.mMemCache.getObjs("list-children:" + App.ADS_ID + ":ad") != null);
		final String url = Host.loadedUrl(Host.openRow(main.get(), R.id.treks, "Trento Hills Trail"));
		// The Italian setting shows as the "it" segment after trekking in the loaded page's path.
		assertTrue(url, url.endsWith("/etc/trekking/it/treks/europe/it/colline-trento/mobile-v2.html"));
	}
}
