/*
 * Lets the user pick an offline map file and a map source, and shows both choices as summaries.
 * Clicking the file preference opens FilePicker with a filter for ".map" files and request code 1.
 * onActivityResult then stores the chosen path under "fileChooser" and shows it as the summary.
 * The map source is a list preference whose summary is kept current by the change listener, which
 * is registered only between onResume and onPause.
 */
package hu.velnetra.avgspeed.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.filepicker.FilePicker;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MapSettings extends PreferenceFragment implements OnSharedPreferenceChangeListener {
    public MapSettings () {
    }

    // Readable directories stay visible so the user can browse, and among regular files only
    // readable ones named "*.map" are offered.
    private FileFilter getMapFileFilter () {
        return new FileFilter () {
            public boolean accept (File file) {
                return file.canRead () && (file.isDirectory () || (file.isFile () && file.getName ().endsWith (".map")));
            }
        };
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        // Only the picker's request code 1 is handled. A cancel or a missing intent leaves both
        // the stored path and the summary unchanged.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String filePath = data.getStringExtra ("selectedFile");
                        // The summary is set directly because the change listener has no case for
                        // "fileChooser".
                        Preference mcp = findPreference ("fileChooser");
                        mcp.setSummary (filePath);
                        // Write in preferences the selected file
                        AvgSpeedApplication.preferences.edit ().putString ("fileChooser", filePath).commit ();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (R.xml.map_preferences);

        // Set initial summary of map chooser key
        String mcvn = AvgSpeedApplication.preferences.getString ("fileChooser", getString (R.string.map_empty));
        Preference mcp = findPreference ("fileChooser");
        mcp.setSummary (mcvn);
        mcp.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                Intent i = new Intent (getActivity (), FilePicker.class);
                // The filter is set through a static setter before the picker starts, so it must
                // precede startActivityForResult; otherwise the picker keeps the last filter set
                // by any screen.
                FilePicker.setFileFilter (getMapFileFilter ());
                Bundle b = new Bundle ();
                b.putString ("class", getActivity ().getClass ().getName ());
                i.putExtras (b);
                startActivityForResult (i, 1);
                return true;
            }
        });

        // Set initial summaries of map source list
        String msl = AvgSpeedApplication.preferences.getString ("mapSourceKey", null);
        ListPreference mslp = (ListPreference) findPreference ("mapSourceKey");
        List<String> cb = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.mapArray));
        List<String> ckv = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.mapValues));
        if (msl != null) {
            int ind = ckv.indexOf (msl);
            mslp.setSummary (cb.get (ind));
        }
    }

    @Override
    public void onPause () {
        super.onPause ();
        AvgSpeedApplication.preferences.unregisterOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onResume () {
        super.onResume ();
        AvgSpeedApplication.preferences.registerOnSharedPreferenceChangeListener (this);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Only the map source key is handled; the file path written in onActivityResult also
        // triggers this callback but matches no case.
        switch (key) {
            case "mapSourceKey":
                String msl = AvgSpeedApplication.preferences.getString ("mapSourceKey", null);
                ListPreference mslp = (ListPreference) findPreference ("mapSourceKey");
                List<String> cb = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.mapArray));
                List<String> ckv = Arrays.asList (getActivity ().getResources ().getStringArray (R.array.mapValues));
                if (msl != null) {
                    int ind = ckv.indexOf (msl);
                    mslp.setSummary (cb.get (ind));
                }
                break;
        }
    }
}
