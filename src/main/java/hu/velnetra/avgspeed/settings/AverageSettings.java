/*
 * Shows and keeps current the summaries of the planned-trip preferences: planned average speed,
 * planned distance, and the unit chosen for each. onCreate loads the preference screen and fills
 * every summary from the shared preferences held by AvgSpeedApplication. While the fragment is
 * resumed it listens for changes and rewrites the summary of the key that changed. For list
 * preferences, the stored value is turned back into its display label through a pair of parallel
 * resource arrays.
 */
package hu.velnetra.avgspeed.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;

import java.util.Arrays;
import java.util.List;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class AverageSettings extends PreferenceFragment implements OnSharedPreferenceChangeListener {
    public AverageSettings () {
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The screen must be loaded first, because each findPreference call below looks up a key
        // declared in this XML resource.
        addPreferencesFromResource (R.xml.average_preferences);

        // Set initial summaries of planed speed unit list
        String psu = AvgSpeedApplication.preferences.getString ("planedSpeedUnit", null);
        ListPreference psup = (ListPreference) findPreference ("planedSpeedUnit");
        // The label array and the value array are parallel, so the position of the stored value
        // among the values selects the label to show. For example, a value stored as the second
        // entry of speedUnitValues gives index 1, and the summary becomes the second entry of
        // speedUnitArray. The stored value must therefore be one of the entries in the values
        // array.
        List<String> vla = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitArray));
        List<String> vls = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitValues));
        if (psu != null) {
            int ind = vls.indexOf (psu);
            psup.setSummary (vla.get (ind));
        }

        // Set initial summary of planed average speed value
        String pas = AvgSpeedApplication.preferences.getString ("planedAverageSpeed", getString (R.string.settings_average_speed_summary));
        EditTextPreference paspet = (EditTextPreference) findPreference ("planedAverageSpeed");
        paspet.setSummary (pas);

        // Set initial summaries of planed distance unit list
        String pdu = AvgSpeedApplication.preferences.getString ("planedDistanceUnit", null);
        ListPreference pdup = (ListPreference) findPreference ("planedDistanceUnit");
        List<String> vla2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitArray));
        List<String> vls2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitValues));
        if (pdu != null) {
            int ind = vls2.indexOf (pdu);
            pdup.setSummary (vla2.get (ind));
        }

        // Set initial summary of planed distance value
        String pd = AvgSpeedApplication.preferences.getString ("planedDistance", getString (R.string.settings_average_distance_summary));
        EditTextPreference pdpet = (EditTextPreference) findPreference ("planedDistance");
        pdpet.setSummary (pd);
    }

    @Override
    public void onPause () {
        super.onPause ();
        // Unregistering here and registering in onResume means summaries update live only while
        // the fragment is visible. onCreate covers the initial state.
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onResume () {
        super.onResume ();
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Each case repeats the matching lookup from onCreate for the one key that changed; keys
        // from other screens fall through and are ignored.
        switch (key) {
            case "planedAverageSpeed":
                String pas = AvgSpeedApplication.preferences.getString ("planedAverageSpeed", getString (R.string.settings_average_speed_summary));
                EditTextPreference paspet = (EditTextPreference) findPreference ("planedAverageSpeed");
                paspet.setSummary (pas);
                break;
            case "planedSpeedUnit":
                String psu = AvgSpeedApplication.preferences.getString ("planedSpeedUnit", null);
                ListPreference psup = (ListPreference) findPreference ("planedSpeedUnit");
                List<String> vla = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitArray));
                List<String> vls = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitValues));
                if (psu != null) {
                    // Same value-to-label mapping as in onCreate, so a newly picked unit shows its
                    // readable name at once.
                    int ind = vls.indexOf (psu);
                    psup.setSummary (vla.get (ind));
                }
                break;
            case "planedDistance":
                String pd = AvgSpeedApplication.preferences.getString ("planedDistance", getString (R.string.settings_average_distance_summary));
                EditTextPreference pdpet = (EditTextPreference) findPreference ("planedDistance");
                pdpet.setSummary (pd);
                break;
            case "planedDistanceUnit":
                String pdu = AvgSpeedApplication.preferences.getString ("planedDistanceUnit", null);
                ListPreference pdup = (ListPreference) findPreference ("planedDistanceUnit");
                List<String> vla2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitArray));
                List<String> vls2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitValues));
                if (pdu != null) {
                    int ind = vls2.indexOf (pdu);
                    pdup.setSummary (vla2.get (ind));
                }
                break;
        }
    }
}
