/*
 * Shows the base settings, which are speed unit, distance unit, calculating method and
 * tracking-point distance, each as a list preference whose summary is the readable label of the
 * stored value. onCreate fills all four summaries once, and while the fragment is resumed,
 * onSharedPreferenceChanged updates the one whose key changed. Every label comes from a pair of
 * parallel resource arrays: the index of the stored value in the values array selects the entry in
 * the display array.
 */
package hu.velnetra.avgspeed.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;

import java.util.Arrays;
import java.util.List;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class BaseSettings  extends PreferenceFragment implements OnSharedPreferenceChangeListener {
    public BaseSettings () {
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (R.xml.base_preferences);

        // Set initial summaries of base speed unit list
        String bsu = AvgSpeedApplication.preferences.getString ("baseSpeedUnit", null);
        ListPreference bsup = (ListPreference) findPreference ("baseSpeedUnit");
        // The display array and value array must have the same order. For example, if the stored
        // value is the third entry of speedUnitValues, indexOf gives 2, and the summary is the
        // third entry of speedUnitArray. The stored value must appear in the values array.
        List<String> ca = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitArray));
        List<String> cv = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitValues));
        if (bsu != null) {
            int ind = cv.indexOf (bsu);
            bsup.setSummary (ca.get (ind));
        }
        // Set initial summaries of base distance unit list
        String bdu = AvgSpeedApplication.preferences.getString ("baseDistanceUnit", null);
        ListPreference bdup = (ListPreference) findPreference ("baseDistanceUnit");
        List<String> ca2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitArray));
        List<String> cv2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitValues));
        if (bdu != null) {
            int ind = cv2.indexOf (bdu);
            bdup.setSummary (ca2.get (ind));
        }
        // Set initial summaries of calculating method list
        String cm = AvgSpeedApplication.preferences.getString ("calculatingMethod", null);
        ListPreference cmp = (ListPreference) findPreference ("calculatingMethod");
        List<String> ca3 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.calculatingMethodArray));
        List<String> cv3 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.calculatingMethodValues));
        if (cm != null) {
            int ind = cv3.indexOf (cm);
            cmp.setSummary (ca3.get (ind));
        }
        // Set initial summaries of tracking point distance list
        String tp = AvgSpeedApplication.preferences.getString ("trackingPointDistance", null);
        ListPreference tpp = (ListPreference) findPreference ("trackingPointDistance");
        List<String> ca4 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.trackingPointDistanceArray));
        List<String> cv4 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.trackingPointDistanceValues));
        if (tp != null) {
            int ind = cv4.indexOf (tp);
            tpp.setSummary (ca4.get (ind));
        }
    }

    @Override
    public void onPause () {
        super.onPause ();
        // Paired with registration in onResume, so the listener is attached only while the
        // fragment is visible, and initial summaries come from onCreate.
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onResume () {
        super.onResume ();
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Only these four keys are handled; changes to any other key are ignored here.
        switch (key) {
            case "baseSpeedUnit":
                String bsu = AvgSpeedApplication.preferences.getString ("baseSpeedUnit", null);
                ListPreference bsup = (ListPreference) findPreference ("baseSpeedUnit");
                List<String> ca = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitArray));
                List<String> cv = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.speedUnitValues));
                if (bsu != null) {
                    int ind = cv.indexOf (bsu);
                    bsup.setSummary (ca.get (ind));
                }
                break;
            case "baseDistanceUnit":
                String bdu = AvgSpeedApplication.preferences.getString ("baseDistanceUnit", null);
                ListPreference bdup = (ListPreference) findPreference ("baseDistanceUnit");
                List<String> ca2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitArray));
                List<String> cv2 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.distanceUnitValues));
                if (bdu != null) {
                    int ind = cv2.indexOf (bdu);
                    bdup.setSummary (ca2.get (ind));
                }
                break;
            case "calculatingMethod":
                String cm = AvgSpeedApplication.preferences.getString ("calculatingMethod", null);
                ListPreference cmp = (ListPreference) findPreference ("calculatingMethod");
                List<String> ca3 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.calculatingMethodArray));
                List<String> cv3 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.calculatingMethodValues));
                if (cm != null) {
                    int ind = cv3.indexOf (cm);
                    cmp.setSummary (ca3.get (ind));
                }
                break;
            case "trackingPointDistance":
                String tp = AvgSpeedApplication.preferences.getString ("trackingPointDistance", null);
                ListPreference tpp = (ListPreference) findPreference ("trackingPointDistance");
                List<String> ca4 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.trackingPointDistanceArray));
                List<String> cv4 = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.trackingPointDistanceValues));
                if (tp != null) {
                    int ind = cv4.indexOf (tp);
                    tpp.setSummary (ca4.get (ind));
                }
                break;
        }
    }
}
