/*
 * Drives the settings screens through Robolectric as a user would: each preference page is opened
 * in SettingsActivity, rows are tapped in the page's list view, and FilePicker results are handed
 * back to the settings activity. The tests check list summaries, choosing a map file, JSON backups
 * under the AvgSpeed folder of external storage, restoring them, and resetting all settings. The
 * open helper keeps the activity it builds in the settings field. The started-activity, result and
 * permission checks read that field, so a page must be opened before them. Tests share state
 * through AvgSpeedApplication.preferences and the MeasurementDatabase instance.
 */
package hu.velnetra.avgspeed.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import hu.velnetra.avgspeed.AppTestCase;
import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.LocationInfo;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.filepicker.FilePicker;
import hu.velnetra.avgspeed.services.LocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Activity built by the latest open call. Every open replaces it, so checks on started
     * activities, results and permission requests always refer to the page opened last.
     */
    private Activity settings;

    private PreferenceFragment open(Class<? extends PreferenceFragment> page) {
        // The EXTRA_SHOW_FRAGMENT extra starts the activity directly on the given page, so no
        // header row has to be tapped.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // Takes the first fragment the manager lists, assuming the requested page is the one
        // attached.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of a preference, as the user does. */
    private static void click(PreferenceFragment page, String key) {
        // Rows are matched by identity (==) with the Preference object, so the row is found
        // whatever its title says.
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        Preference preference = page.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // No row view is passed; the position also serves as the item id.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row of the page's top-level list holds that preference; the key
        // becomes the failure message.
        fail(key);
    }

    /**
     * Matches a row by the toString text of its item and taps the first match, for example "maps/"
     * or "city.map" in the FilePicker list; fails with that text otherwise.
     */
    private static void tap(ListView list, String row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(row);
    }

    /**
     * Gives the text of every adapter item in list order, to compare with an expected list.
     */
    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void pagesOpenFromHeadersAndSummariesFollowTheStoredChoices() {
        grant(ACCESS_FINE_LOCATION);
        // The service is started here so that its foreground notification can be checked at the
        // end of the test.
        LocationService service = Robolectric.setupService(LocationService.class);
        // Built without the extra, the activity shows the header list.
        PreferenceActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] pages = {SpecialSettings.class.getName(), BaseSettings.class.getName(), AverageSettings.class.getName(),
                MapSettings.class.getName(), BackupAndRestoreSettings.class.getName()};
        // Exactly five headers are expected, in the order of pages.
        assertEquals(pages.length, headers.getListAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            headers.getListView().performItemClick(null, i, i);
            // Runs the fragment transaction at once, so getFragments() already holds the page that
            // header i opened.
            headers.getFragmentManager().executePendingTransactions();
            assertEquals(pages[i], headers.getFragmentManager().getFragments().get(0).getClass().getName());
            // Returns to the header list before the next header is tapped.
            headers.onBackPressed();
            headers.getFragmentManager().executePendingTransactions();
        }
        // Each list preference shows the label of the stored choice, then of a new choice.
        AvgSpeedApplication.preferences.edit().putString("planedAverageSpeed", "42.5").putString("planedDistance", "120").commit();
        // BackupAndRestoreSettings is left out of the summary checks.
        for (Class<? extends PreferenceFragment> type : new Class[]{SpecialSettings.class, BaseSettings.class, AverageSettings.class, MapSettings.class}) {
            // This first instance is used only to find the ListPreferences and their keys.
            PreferenceScreen screen = open(type).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                if (screen.getPreference(i) instanceof ListPreference) {
                    ListPreference list = (ListPreference) screen.getPreference(i);
                    // Stores entry value 1 for each list, so every list needs at least three
                    // entries, because index 2 is used below.
                    AvgSpeedApplication.preferences.edit().putString(list.getKey(), list.getEntryValues()[1].toString()).commit();
                }
            }
            // Reopens the page so that it reads the values just stored.
            PreferenceFragment page = open(type);
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                if (screen.getPreference(i) instanceof ListPreference) {
                    // The preference is looked up on the new page; the screen belongs to the
                    // previous activity.
                    ListPreference list = (ListPreference) page.findPreference(screen.getPreference(i).getKey());
                    // The summary is the entry label at index 1, not the stored value.
                    assertEquals(list.getKey(), list.getEntries()[1], list.getSummary());
                    // Setting a new value updates the summary at once, with no reopen, to the
                    // label at index 2.
                    list.setValue(list.getEntryValues()[2].toString());
                    assertEquals(list.getKey(), list.getEntries()[2], list.getSummary());
                }
            }
            if (type == AverageSettings.class) {
                assertEquals("42.5", page.findPreference("planedAverageSpeed").getSummary());
                assertEquals("120", page.findPreference("planedDistance").getSummary());
                ((EditTextPreference) page.findPreference("planedDistance")).setText("80");
                assertEquals("80", page.findPreference("planedDistance").getSummary());
            }
        }
        // The notification's controls go away when switched off.
        assertEquals(3, shadowOf(service).getLastForegroundNotification().actions.length);
        ((CheckBoxPreference) open(SpecialSettings.class).findPreference("notificationControll")).setChecked(false);
        idle();
        // After the queued work runs, the newest foreground notification has no actions array at
        // all.
        assertNull(shadowOf(service).getLastForegroundNotification().actions);
    }

    @Test
    public void aChosenMapFileBecomesTheFileChooserAndItsSummary() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Builds a folder with one .map file, a .txt file and a top-level .map file, so the
        // picker's filtering and folder rows can be checked.
        new File(root, "maps").mkdirs();
        new File(root, "maps/city.map").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, "world.map").createNewFile();
        PreferenceFragment page = open(MapSettings.class);
        // Before any choice, the summary shows the map_empty text.
        assertEquals(app.getString(R.string.map_empty), page.findPreference("fileChooser").getSummary());
        click(page, "fileChooser");
        // Tapping the row starts FilePicker for a result; the picker is then built from that same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePicker.class, started.intent).setup().get();
        ListView list = ((ListActivity) picker).getListView();
        String parent = app.getString(R.string.file_picker_parent);
        // The parent row comes first, folders end with "/", and notes.txt is not listed, so only
        // .map files and folders appear.
        assertEquals(Arrays.asList(parent, "maps/", "world.map"), rows(list.getAdapter()));
        tap(list, "maps/");
        assertEquals(Arrays.asList(parent, "city.map"), rows(list.getAdapter()));
        // Goes up and back down before choosing, so the parent row is shown to work.
        tap(list, parent);
        tap(list, "maps/");
        tap(list, "city.map");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passes the picker's result back to the settings activity as the answer to the intent it
        // started.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String path = new File(root, "maps/city.map").getAbsolutePath();
        // The absolute path is both stored under fileChooser and shown as the summary.
        assertEquals(path, AvgSpeedApplication.preferences.getString("fileChooser", ""));
        assertEquals(path, page.findPreference("fileChooser").getSummary());
    }

    private static void trip(String name) {
        // Inserts one finished trip named name. Its track holds a single point in the
        // "lon,lat,time,speed;" form that GeoUtils reads.
        MeasurementDatabase.getInstance(AvgSpeedApplication.getInstance()).insertMeasurement(
                new LocationInfo(false, null, 0, 60000, 500f, 7.5, 12f, 0, 110, 90, 0, 50000),
                new Trip(0, name, 4, "#00ff00", "19.0,47.5,1000,5.0;", 1700000000000L));
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text, for JSON parsing.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void backupsWriteJsonFilesAndAskForStorageWithoutIt() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        trip("Morning");
        // A non-default unit value that marks the settings inside the backup files.
        AvgSpeedApplication.preferences.edit().putString("baseSpeedUnit", "1").commit();
        PreferenceFragment page = open(BackupAndRestoreSettings.class);
        // Before the first backup, the summary shows the no_backup text.
        assertEquals(app.getString(R.string.no_backup), page.findPreference("backupAll").getSummary());
        File folder = new File(Environment.getExternalStorageDirectory(), "AvgSpeed");
        String[] keys = {"backupTracked", "backupSettings", "backupAll"};
        String[] files = {"avgspeed_paths.json", "avgspeed_settings.json", "avgspeed_full.json"};
        // keys[i] writes files[i] into the AvgSpeed folder.
        for (int i = 0; i < keys.length; i++) {
            click(page, keys[i]);
            // After a backup the summary becomes a timestamp of the form four digits, two, two, a
            // space, then hh:mm, with dots between the date parts.
            assertTrue(page.findPreference(keys[i]).getSummary().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
            assertEquals(app.getString(R.string.backupFinished), ShadowToast.getTextOfLatestToast());
        }
        // The paths file is a JSON array of trips keyed by NAME. The settings file is a flat
        // object of preference strings. The full file holds both, under "measurements" and
        // "settings".
        assertEquals("Morning", new JSONArray(read(new File(folder, files[0]))).getJSONObject(0).getString("NAME"));
        assertEquals("1", new JSONObject(read(new File(folder, files[1]))).getString("baseSpeedUnit"));
        JSONObject full = new JSONObject(read(new File(folder, files[2])));
        assertEquals("Morning", full.getJSONArray("measurements").getJSONObject(0).getString("NAME"));
        assertEquals("1", full.getJSONObject("settings").getString("baseSpeedUnit"));

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // The old full backup is deleted, so the check below proves that nothing was written
        // without permission.
        new File(folder, files[2]).delete();
        click(page, "backupAll");
        // Without the storage permission, the tap asks for it with request code 2 instead of
        // writing.
        assertEquals(2, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertFalse(new File(folder, files[2]).exists());
        // Simulates the user denying the request. The toast joins the two messages with a newline.
        settings.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.requestPermissionMgs) + "\n" + app.getString(R.string.storagePermissionMgs),
                ShadowToast.getTextOfLatestToast());
    }

    private void restore(PreferenceFragment page, String file) {
        // Tapping restoreAll starts FilePicker. The helper enters the AvgSpeed/ folder, picks the
        // file and forwards the picker's own result code and intent.
        click(page, "restoreAll");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ListActivity picker = Robolectric.buildActivity(FilePicker.class, started.intent).setup().get();
        tap(picker.getListView(), "AvgSpeed/");
        tap(picker.getListView(), file);
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static List<String> tripNames() {
        List<String> names = new ArrayList<String>();
        for (Trip trip : MeasurementDatabase.getInstance(AvgSpeedApplication.getInstance()).getAllMeasurements()) {
            names.add(trip.getName());
        }
        // Sorted, so the assertions do not depend on the order the database returns.
        Collections.sort(names);
        return names;
    }

    @Test
    public void aChosenBackupRestoresAndABrokenFileChangesNothing() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        trip("Morning");
        // A measurement stored by name with no Trip track, to check that it survives a round trip
        // without one.
        MeasurementDatabase.getInstance(app).insertNamedMeasurement("Untracked", 1700000001000L,
                new LocationInfo(false, null, 0, 60000, 500f, 7.5, 12f, 0, 110, 90, 0, 50000));
        AvgSpeedApplication.preferences.edit().putString("baseSpeedUnit", "1").commit();
        PreferenceFragment page = open(BackupAndRestoreSettings.class);
        // The full backup is taken before the settings backup. The changes after them (Evening,
        // unit 2.23694) show what each restore replaces.
        click(page, "backupAll");
        click(page, "backupSettings");
        trip("Evening");
        AvgSpeedApplication.preferences.edit().putString("baseSpeedUnit", "2.23694").commit();
        // Settings alone leave the measurements as they are.
        restore(page, "avgspeed_settings.json");
        assertEquals(app.getString(R.string.restoreFinished), ShadowToast.getTextOfLatestToast());
        assertEquals("1", AvgSpeedApplication.preferences.getString("baseSpeedUnit", null));
        // Evening, added after the backups, is still there after a settings-only restore.
        assertEquals(Arrays.asList("Evening", "Morning", "Untracked"), tripNames());

        AvgSpeedApplication.preferences.edit().putString("baseSpeedUnit", "2.23694").commit();
        // The unit is changed again, so the full restore must set it back to "1" itself.
        restore(page, "avgspeed_full.json");
        assertEquals(app.getString(R.string.restoreFinished), ShadowToast.getTextOfLatestToast());
        assertEquals("1", AvgSpeedApplication.preferences.getString("baseSpeedUnit", null));
        // The full restore replaces the measurements: Evening, which is not in the backup, is
        // gone.
        assertEquals(Arrays.asList("Morning", "Untracked"), tripNames());
        // A row without a track comes back without one
        assertFalse(MeasurementDatabase.getInstance(app).getMeasurementSummaries().get(0).isCompleted());

        File broken = new File(Environment.getExternalStorageDirectory(), "AvgSpeed/broken.json");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // The JSON is cut off right after the measurements array opens. The settings part
            // parses, but the file as a whole does not.
            out.write("{\"settings\": {\"baseSpeedUnit\": \"3.6\"}, \"measurements\": [".getBytes("UTF-8"));
        }
        restore(page, "broken.json");
        assertEquals(app.getString(R.string.restoreFailed), ShadowToast.getTextOfLatestToast());
        // The complete settings part of the broken file was not applied either: the unit is still
        // "1", not "3.6".
        assertEquals("1", AvgSpeedApplication.preferences.getString("baseSpeedUnit", null));
        assertEquals(Arrays.asList("Morning", "Untracked"), tripNames());
    }

    @Test
    public void resetClearsAllSettingsOnlyWhenConfirmed() {
        // The service, always running, listens to the preferences.
        grant(ACCESS_FINE_LOCATION);
        // Started so that the reset goes through while the service is listening to the
        // preferences.
        Robolectric.setupService(LocationService.class);
        AvgSpeedApplication.preferences.edit().putString("baseSpeedUnit", "1").commit();
        PreferenceFragment page = open(BackupAndRestoreSettings.class);
        click(page, "resetSettings");
        // Cancelling the confirm dialog leaves the stored value in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", AvgSpeedApplication.preferences.getString("baseSpeedUnit", null));
        click(page, "resetSettings");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.resetFinished), ShadowToast.getTextOfLatestToast());
        // Confirming removes every key, not only the keys the pages show.
        assertTrue(AvgSpeedApplication.preferences.getAll().isEmpty());
    }
}
