/*
 * Shows a settings screen built from the special_preferences resource and keeps the summaries of
 * the samplingTime, samplingDistance and measurementAccuary list preferences showing the label of
 * each stored value. onCreate fills those summaries once. While the fragment is resumed, it
 * listens on the application's shared preferences and refreshes the matching summary whenever one
 * of those keys changes. A change to notificationControll sends a refresh broadcast instead.
 */
package hu.velnetra.avgspeed.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.events.ServiceMessage;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SpecialSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.special_preferences);

        // Null means the key was never stored, and then the summary from the XML is left as it is.
        String usedElement = AvgSpeedApplication.preferences.getString("samplingTime", null);
        ListPreference listPreference = (ListPreference) findPreference("samplingTime");
        // The label array and the value array are matched by position: a stored value found at
        // index 2 of samplingTimeValues shows entry 2 of samplingTimeArray as the summary. Both
        // arrays must therefore keep the same order and length, and the stored value is expected
        // to be one of the listed values.
        List<String> keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.samplingTimeArray));
        List<String> values = Arrays.asList(getActivity().getResources().getStringArray(R.array.samplingTimeValues));
        if (usedElement != null)
            listPreference.setSummary(keys.get(values.indexOf(usedElement)));

        // Same lookup for the distance preference, whose labels and values come from the
        // trackingPointDistance arrays rather than arrays named after the key.
        usedElement = AvgSpeedApplication.preferences.getString("samplingDistance", null);
        listPreference = (ListPreference) findPreference("samplingDistance");
        keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.trackingPointDistanceArray));
        values = Arrays.asList(getActivity().getResources().getStringArray(R.array.trackingPointDistanceValues));
        if (usedElement != null)
            listPreference.setSummary(keys.get(values.indexOf(usedElement)));

        // Same lookup for the measurementAccuary preference, with its own pair of arrays.
        usedElement = AvgSpeedApplication.preferences.getString("measurementAccuary", null);
        listPreference = (ListPreference) findPreference("measurementAccuary");
        keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.measurementAccuaryArray));
        values = Arrays.asList(getActivity().getResources().getStringArray(R.array.measurementAccuaryValues));
        if (usedElement != null)
            listPreference.setSummary(keys.get(values.indexOf(usedElement)));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so the listener runs only while the fragment is
        // resumed and never after it has been paused.
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        // Only these four keys are handled, and changes to any other preference are ignored. The
        // three list cases repeat the onCreate lookup so that the summary follows the newly chosen
        // value.
        switch (s)
        {
            case "notificationControll":
                // Sends a broadcast with the REFRESH action, carrying ServiceMessage.NOTIFICATION
                // in the refresh extra, so receivers of that action learn that the notification
                // setting changed; no view in this fragment is touched.
                Intent intent = new Intent("android.intent.action.REFRESH").putExtra("refresh", ServiceMessage.NOTIFICATION);
                getActivity().sendBroadcast(intent);
                break;
            case "samplingTime":
                // Reading the application-wide preferences matches the sharedPreferences argument,
                // because the listener is registered on that same object.
                String usedElement = AvgSpeedApplication.preferences.getString("samplingTime", null);
                ListPreference listPreference = (ListPreference) findPreference("samplingTime");
                List<String> keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.samplingTimeArray));
                List<String> values = Arrays.asList(getActivity().getResources().getStringArray(R.array.samplingTimeValues));
                if (usedElement != null)
                    listPreference.setSummary(keys.get(values.indexOf(usedElement)));
                break;
            case "samplingDistance":
                usedElement = AvgSpeedApplication.preferences.getString("samplingDistance", null);
                listPreference = (ListPreference) findPreference("samplingDistance");
                keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.trackingPointDistanceArray));
                values = Arrays.asList(getActivity().getResources().getStringArray(R.array.trackingPointDistanceValues));
                if (usedElement != null)
                    listPreference.setSummary(keys.get(values.indexOf(usedElement)));
                break;
            case "measurementAccuary":
                usedElement = AvgSpeedApplication.preferences.getString("measurementAccuary", null);
                listPreference = (ListPreference) findPreference("measurementAccuary");
                keys = Arrays.asList(getActivity().getResources().getStringArray(R.array.measurementAccuaryArray));
                values = Arrays.asList(getActivity().getResources().getStringArray(R.array.measurementAccuaryValues));
                if (usedElement != null)
                    listPreference.setSummary(keys.get(values.indexOf(usedElement)));
                break;
        }
    }
}
