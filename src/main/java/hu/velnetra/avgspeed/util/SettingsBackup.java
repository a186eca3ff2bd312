/*
 * Turns the app's preferences and the measurement database into JSON text and writes it to fixed
 * file names in the app folder given by KmlExporter. Restoring takes any JSON file path and picks
 * what to import from the shape of its top-level value. Export reads through MeasurementDatabase
 * and the application's shared preferences, and import writes back through the same two. Every
 * public method returns false instead of throwing when the JSON or the file access fails.
 */
package hu.velnetra.avgspeed.util;

import android.content.SharedPreferences;

import hu.velnetra.avgspeed.AvgSpeedApplication;
import hu.velnetra.avgspeed.database.MeasurementDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Backs up measurements and preferences as JSON files in the app folder and restores them.
 * A full backup is {"settings":{...},"measurements":[...]}.
 */
public class SettingsBackup {

    /**
     * Each backup kind has one fixed file, so a new backup overwrites the previous one of that
     * kind.
     */
    private static final String PATHS_FILE = "avgspeed_paths.json";
    private static final String SETTINGS_FILE = "avgspeed_settings.json";
    private static final String FULL_FILE = "avgspeed_full.json";

    public static boolean backupPaths() {
        return write(PATHS_FILE, exportMeasurements().toString());
    }

    public static boolean backupSettings() {
        return write(SETTINGS_FILE, exportSettings().toString());
    }

    public static boolean backupFull() {
        try {
            JSONObject full = new JSONObject();
            full.put("settings", exportSettings());
            full.put("measurements", exportMeasurements());
            // put can throw JSONException, which is reported as false, the same as a write
            // failure.
            return write(FULL_FILE, full.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Restores an array as measurements, a full backup as both, any other object as settings.
     */
    public static boolean restoreFile(String path) {
        try {
            // nextValue reads only the first JSON value of the text, and the type of that value
            // decides which import runs.
            Object json = new JSONTokener(read(path)).nextValue();
            if (json instanceof JSONArray) {
                return importMeasurements((JSONArray) json);
            } else if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                // An object needs both keys to count as a full backup. For example,
                // {"settings":{...}} alone goes to importSettings, whose loop skips the nested
                // object, so only the commit runs.
                if (object.has("settings") && object.has("measurements")) {
                    // The && means the settings import runs only after the measurements import
                    // returned true.
                    return importMeasurements(object.getJSONArray("measurements"))
                            && importSettings(object.getJSONObject("settings"));
                }
                return importSettings(object);
            }
            // JSONTokener also reads bare strings and numbers
            return false;
        } catch (JSONException | IOException e) {
            return false;
        }
    }

    /**
     * Removes key by key: clear() tells the listeners a null key (Android 11 on, and this host),
     * which their switches on the key (the service's is always registered) cannot take.
     */
    public static boolean clearPreferences() {
        // All removals are collected in one editor and written by a single commit, which returns
        // false when the write fails.
        SharedPreferences.Editor editor = AvgSpeedApplication.preferences.edit();
        for (String key : AvgSpeedApplication.preferences.getAll().keySet()) {
            editor.remove(key);
        }
        return editor.commit();
    }

    private static JSONArray exportMeasurements() {
        return MeasurementDatabase.getInstance(AvgSpeedApplication.getInstance()).exportMeasurements();
    }

    private static JSONObject exportSettings() {
        // Every stored preference goes into the object under its own key.
        return new JSONObject(AvgSpeedApplication.preferences.getAll());
    }

    private static boolean importMeasurements(JSONArray measurements) throws JSONException {
        return MeasurementDatabase.getInstance(AvgSpeedApplication.getInstance()).importMeasurements(measurements);
    }

    /**
     * Numbers go back as floats: "tilt" is the only numeric preference, and org.json reads 0.0f
     * back as the Integer 0.
     */
    private static boolean importSettings(JSONObject settings) throws JSONException {
        SharedPreferences.Editor editor = AvgSpeedApplication.preferences.edit();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values of other types, such as nested objects, arrays or JSONObject.NULL, are
            // skipped. Existing keys that are absent from the file are left as they are.
            Object value = settings.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Number) {
                // For example, a stored tilt of 0.0 is read back as Integer 0 and written again as
                // 0.0f.
                editor.putFloat(key, ((Number) value).floatValue());
            }
        }
        return editor.commit();
    }

    private static boolean write(String fileName, String content) {
        // FileOutputStream replaces any earlier file with this name, and an IOException, including
        // a failed open, gives false.
        File file = new File(KmlExporter.getAppFolder(), fileName);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(String path) throws IOException {
        StringBuilder content = new StringBuilder();
        try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            // The whole file is read into memory in chunks of up to 4096 chars, and read returns
            // -1 at the end.
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                content.append(buffer, 0, count);
            }
        }
        return content.toString();
    }
}
