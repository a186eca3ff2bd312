/*
 * Builds a settings screen with one persistent checkbox for each stored trip that has both an
 * encoded route and a color. The checkbox key is made from the trip id. While the screen is
 * resumed it listens to the app's shared preferences. Any change to them rebuilds the list and
 * broadcasts a base map reload request.
 */
package hu.velnetra.avgspeed.map;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import java.util.List;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.util.AppVersion;

@TargetApi(14)
public class LayerSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The category is looked up again on every rebuild, from the hierarchy that onCreate loaded
     * from XML.
     */
    PreferenceCategory layerCategory;

    private void refreshLayers() {
        populateLayers();
    }

    private void populateLayers(){
        layerCategory = (PreferenceCategory) findPreference("categoryLayersKey");

        // Every row is removed first, so rebuilding after each preference change does not add
        // duplicate checkboxes.
        layerCategory.removeAll();

        List<Trip> measurements = MeasurementDatabase.getInstance(getActivity()).getAllMeasurements();
        for(Trip measurement : measurements){
            // A trip missing either its route or its color has nothing to draw as a layer, so it
            // gets no checkbox.
            if(measurement.getEncodedRoute()==null || measurement.getColor()==null){
                continue;
            }

            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
            // Because the preference is persistent, its checked state is stored under a key built
            // from the trip id. For example, trip 42 is stored as "layer_42".
            checkBoxPreference.setKey("layer_" + Long.toString(measurement.getId()));
            checkBoxPreference.setPersistent(true);
            checkBoxPreference.setTitle(measurement.getName());
            checkBoxPreference.setSummary(AppVersion.format(measurement.getDate()));

            layerCategory.addPreference(checkBoxPreference);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layer preferences from an XML resource
        addPreferencesFromResource(R.xml.layer_preferences);

        // This must run after addPreferencesFromResource, because findPreference can only find the
        // category once the XML hierarchy is loaded.
        refreshLayers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is attached only between onResume and onPause, so the callback runs while
        // the fragment has an activity to broadcast from.
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String s) {
        refreshLayers();
        // The broadcast is sent for any changed key, including the layer checkboxes themselves.
        Intent i = new Intent("android.intent.action.reloadBaseMap").putExtra("reloadBaseMap", true);
        getActivity().sendBroadcast(i);
    }
}
