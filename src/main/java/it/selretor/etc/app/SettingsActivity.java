/*
 * Shows the app's preferences from the settings XML and keeps each entry's summary showing its
 * current value. When test mode is off, onCreate first removes the test-only entries (test mode,
 * log level, location source and fixed coordinates); otherwise it limits the location source
 * choices to three. Summaries are then set for what remains. A shared preference listener,
 * registered in onCreate and unregistered in onDestroy, refreshes the changed entry's summary and
 * clears the app's temporary data when the language changes.
 */
package it.selretor.etc.app;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.R;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")  public class SettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    protected App mApp = null;

    @Override protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setTitle(R.string.title_options);
        mApp= (App)getApplication();
        addPreferencesFromResource(R.xml.settings);

        boolean testModeEnabled= mApp.isTestModeEnabled();
        // The fix methods run before initSummaries, so summaries are set only for preferences
        // still on screen.
        fixTestModePref(testModeEnabled);
        fixLocationSourcePref(testModeEnabled);
        fixLogLevelPref(testModeEnabled);
        initSummaries(getPreferenceScreen());

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override protected void onDestroy()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void initSummaries(PreferenceGroup pg)
    {
        // Walks nested groups recursively, so entries on sub-screens and in categories also get
        // summaries.
        for(int i= 0; i< pg.getPreferenceCount(); i++) {
            Preference p= pg.getPreference(i);
            if(p instanceof PreferenceGroup)
                initSummaries((PreferenceGroup)p);
            else
                setSummary(p);
        }
    }

    private void setSummary(Preference p)
    {
        if(p instanceof ListPreference) {
            ListPreference listPref = (ListPreference)p;
            // Shows the label of the selected value rather than the stored value itself.
            p.setSummary(listPref.getEntry());
        } else if(p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference)p;
            // The match ignores case, so a title such as "Proxy Password" is masked too.
            if(p.getTitle().toString().toLowerCase().contains("password"))
                p.setSummary("******");
            else
                p.setSummary(editTextPref.getText());
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Removed test-only preferences give null here; setSummary then does nothing, because
        // instanceof is false for null.
        Preference p= findPreference(key);
        setSummary(p);
        if(key.equals("language")) {
            mApp.clearTemporaryData();
        }
    }

    protected void fixLocationSourcePref(boolean testModeEnabled)
    {
        ListPreference pref= (ListPreference)findPreference("locationSource");
        if(testModeEnabled) {
            Resources rs= getResources();
            ArrayList<String> arValues= new ArrayList<String>();
            ArrayList<String> arEntries= new ArrayList<String>();
            // Each label is paired with the value at the same index, so entries and values must be
            // added in step.
            arEntries.add(rs.getString(R.string.location_source_internal));     arValues.add("1");
            arEntries.add(rs.getString(R.string.location_source_fixed));        arValues.add("3");
            arEntries.add(rs.getString(R.string.location_source_fake));         arValues.add("4");

            pref.setEntries(arEntries.toArray(new String[arEntries.size()]));
            // Both arrays hold three items, so sizing the values array from arEntries is correct.
            pref.setEntryValues(arValues.toArray(new String[arEntries.size()]));
        } else {
            PreferenceScreen ps= getPreferenceScreen();
            // Without test mode, the source choice and its fixed coordinates are all hidden.
            ps.removePreference(pref);
            ps.removePreference(findPreference("fixedLatitude"));
            ps.removePreference(findPreference("fixedLongitude"));
            ps.removePreference(findPreference("fixedAltitude"));
        }
    }

    protected void fixTestModePref(boolean testModeEnabled)
    {
        if(!testModeEnabled) {
            Preference pref= findPreference("testMode");
            getPreferenceScreen().removePreference(pref);
        }
    }

    protected void fixLogLevelPref(boolean testModeEnabled)
    {
        if(!testModeEnabled) {
            Preference pref= findPreference("logLevel");
            getPreferenceScreen().removePreference(pref);
        }
    }
}
