/*
 * Backs up tracked data, settings, or everything to storage, restores from a chosen JSON file, and
 * resets preferences to their defaults. Each backup click first checks the write-storage
 * permission: if it is granted, the backup runs; otherwise only a permission request is made, and
 * the user has to click again. A successful backup saves a timestamp under the same key as the
 * clicked preference, and onCreate shows that timestamp as its summary. Restore opens FilePicker
 * for a result with request code 1, and onActivityResult hands the chosen path to SettingsBackup.
 */
package hu.velnetra.avgspeed.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.util.PermissionHelper;
import hu.velnetra.avgspeed.util.SettingsBackup;
import hu.velnetra.avgspeed.filepicker.FilePicker;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class BackupAndRestoreSettings extends PreferenceFragment {
    public BackupAndRestoreSettings () {
    }

    // Accepts readable directories so the picker can still browse into them, and accepts readable
    // regular files only when the name ends in ".json". Anything unreadable is hidden.
    private FileFilter getJsonFileFilter () {
        return new FileFilter () {
            public boolean accept (File file) {
                return file.canRead () && (file.isDirectory () || (file.isFile () && file.getName ().endsWith (".json")));
            }
        };
    }

    // On success, stores the time of this backup and shows it as the summary. On failure, the
    // previous summary and timestamp stay unchanged and only a failure toast appears.
    private void backupTracked (Preference preference) {
        if (SettingsBackup.backupPaths ()) {
            // Formats the time as year.month.day hour:minute in 24-hour time, in the default
            // locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
            Date date = new Date ();
            String dt = dateFormat.format (date);
            // The timestamp is saved under the preference's own key, so onCreate reads it back as
            // the summary the next time the screen opens. commit writes synchronously before the
            // toast.
            AvgSpeedApplication.preferences.edit ().putString ("backupTracked", dt).commit ();
            preference.setSummary (dt);
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFinished), Toast.LENGTH_SHORT).show ();
        }
        else {
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFailed), Toast.LENGTH_SHORT).show ();
        }
    }

    // Same flow as backupTracked, but for SettingsBackup.backupSettings and the "backupSettings"
    // key.
    private void backupSettings (Preference preference) {
        if (SettingsBackup.backupSettings ()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
            Date date = new Date ();
            String dt = dateFormat.format (date);
            AvgSpeedApplication.preferences.edit ().putString ("backupSettings", dt).commit ();
            preference.setSummary (dt);
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFinished), Toast.LENGTH_SHORT).show ();
        }
        else {
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFailed), Toast.LENGTH_SHORT).show ();
        }
    }

    // Same flow again, for the full backup under the "backupAll" key.
    private void backupAll (Preference preference) {
        if (SettingsBackup.backupFull ()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
            Date date = new Date ();
            String dt = dateFormat.format (date);
            AvgSpeedApplication.preferences.edit ().putString ("backupAll", dt).commit ();
            preference.setSummary (dt);
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFinished), Toast.LENGTH_SHORT).show ();
        }
        else {
            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.backupFailed), Toast.LENGTH_SHORT).show ();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Request code 1 is the one the restore click passes to startActivityForResult. A
        // cancelled picker or a missing result intent restores nothing and shows no toast.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // FilePicker returns the chosen path in the "selectedFile" extra;
                        // SettingsBackup.restoreFile reports success or failure as a boolean.
                        String filePath = data.getStringExtra ("selectedFile");
                        if (SettingsBackup.restoreFile (filePath)) {
                            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.restoreFinished), Toast.LENGTH_SHORT).show ();
                        }
                        else {
                            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.restoreFailed), Toast.LENGTH_SHORT).show ();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (R.xml.backup_preferences);

// Backup Tracked data -----------------------------------------------------------------------------------------------------
        String bt = AvgSpeedApplication.preferences.getString ("backupTracked", getString (R.string.no_backup));
        final Preference btPreference = findPreference ("backupTracked");
        btPreference.setSummary (bt);
        btPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                // This check comes before any file access. When the permission is missing, the
                // backup does not run after the request; the result is handled in
                // SettingsActivity.onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission (getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    backupTracked (preference);
                }
                else {
                    PermissionHelper.requestStoragePermission (getActivity ());
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
// Backup Settings --------------------------------------------------------------------------------------------------------
        String bs = AvgSpeedApplication.preferences.getString ("backupSettings", getString (R.string.no_backup));
        final Preference bsPreference = findPreference ("backupSettings");
        bsPreference.setSummary (bs);
        bsPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                if (ActivityCompat.checkSelfPermission (getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    backupSettings (preference);
                }
                else {
                    PermissionHelper.requestStoragePermission (getActivity ());
                }
                return true;
            }
        });
        // Backup All -------------------------------------------------------------------------------------------------------------
        String ba = AvgSpeedApplication.preferences.getString ("backupAll", getString (R.string.no_backup));
        final Preference baPreference = findPreference ("backupAll");
        baPreference.setSummary (ba);
        baPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                if (ActivityCompat.checkSelfPermission (getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    backupAll (preference);
                }
                else {
                    PermissionHelper.requestStoragePermission (getActivity ());
                }
                return true;
            }
        });
        // Reset Settings ---------------------------------------------------------------------------------------------------------
        Preference rbPreference = findPreference ("resetSettings");
        rbPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                // The reset runs only after the user confirms with the positive button, and the
                // toast reports the boolean that clearPreferences returns.
                new AlertDialog.Builder (getActivity ()).setIcon (R.drawable.importance).setTitle (R.string.reset).setMessage (R.string.reset_default_settings).setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int which) {
                        if (SettingsBackup.clearPreferences ()) {
                            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.resetFinished), Toast.LENGTH_SHORT).show ();
                        }
                        else {
                            Toast.makeText (getActivity (), AvgSpeedApplication.getInstance ().getResources ().getString (R.string.resetFailed), Toast.LENGTH_SHORT).show ();
                        }
                    }
                }).setNegativeButton (R.string.no, new DialogInterface.OnClickListener () {
                    // Choosing no does nothing beyond letting the dialog close.
                    public void onClick (DialogInterface dialog, int which) {
                    }
                }).show ();
                return true;
            }
        });
        // restore All ---------------------------------------------------------------------------------------------------
        Preference rpPreference = findPreference ("restoreAll");
        rpPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (final Preference preference) {
                // The file filter is handed to FilePicker through a static setter, not through the
                // intent, so it must be set before the picker starts. Otherwise the picker would
                // use whatever filter was set last, for example the map filter from MapSettings.
                Intent i = new Intent (getActivity (), FilePicker.class);
                FilePicker.setFileFilter (getJsonFileFilter ());
                Bundle b = new Bundle ();
                // The calling activity's class name travels to the picker in the "class" extra.
                b.putString ("class", getActivity ().getClass ().getName ());
                i.putExtras (b);
                startActivityForResult (i, 1);
                return true;
            }
        });
    }
}
