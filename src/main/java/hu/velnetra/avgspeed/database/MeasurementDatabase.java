/*
 * Stores finished trips in a single SQLite table, MEASUREMENT, where each row holds a trip's name
 * and date, its summary statistics and its route drawing data. Callers use one shared helper from
 * getInstance. They insert rows built from a LocationInfo and a Trip, read them back as Trip,
 * LocationInfo or HistoryItem objects, and update or delete rows by ID. Listings come back newest
 * first by DATE. Export turns every row into a JSON object, and import turns such objects back
 * into rows after dropping and recreating the table. The table layout is written out in both
 * onCreate and importMeasurements, so the two must be changed together.
 */
package hu.velnetra.avgspeed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import hu.velnetra.avgspeed.history.HistoryItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database manager for avgspeed measurements
 */

public class MeasurementDatabase extends SQLiteOpenHelper {

    /**
     * Queries use this constant, but the CREATE, DROP and DELETE statements spell the table name
     * out, so both must stay equal.
     */
    static final String DATABASE_TABLE = "MEASUREMENT";
    private static MeasurementDatabase instance;
    private Context context;

    public MeasurementDatabase(Context context) {
        // The database file is avgspeed.db at schema version 7. Raising the version runs
        // onUpgrade, which discards every stored row.
        super(context, "avgspeed.db", null, 7);
        this.context = context;
    }

    /**
     * Creates the helper lazily on the first call and returns that same object afterwards. The
     * context passed on later calls is ignored.
     */
    public static MeasurementDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MeasurementDatabase(context);
        }
        return instance;
    }





    /**
     * Reads only the identity and route-drawing columns, not DATE. The result is null when no row
     * has this ID.
     */
    public Trip getMeasurement(Integer id) {
        String[] cols = new String[]{"ID",
                "NAME", "WIDTH",
                "COLOR", "COORDINATES"};

        SQLiteDatabase db = this.getReadableDatabase();
        String sel = "ID = ?";
        String[] selArgs = new String[]{id.toString()};
        Cursor cursor = db.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null);
        Trip trip;
        if (cursor.moveToNext()) {
            // Column indexes follow the order of cols: 0 ID, 1 NAME, 2 WIDTH, 3 COLOR, 4
            // COORDINATES.
            trip = new Trip(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
        } else {
            trip = null;
        }

        cursor.close();
        return trip;
    }

    /**
     * The Trip's own id is not written, so SQLite assigns a new AUTOINCREMENT ID. The return value
     * is that row ID, or -1 if the insert fails.
     */
    public Long insertMeasurement(LocationInfo locationInfo,Trip trip) {
        ContentValues values = new ContentValues();
        values.put("NAME", trip.getName());
        // Listings sort by DATE descending.
        values.put("DATE", trip.getDate());
        values.put("ELAPSED_TIME", locationInfo.getElapsedTime());
        values.put("MOVEING_TIME", locationInfo.getMovingTime());
        values.put("DISTANCE", locationInfo.getDistance());
        values.put("AVG", locationInfo.getAverageSpeed());
        values.put("MAX_SPEED", locationInfo.getMaxSpeed());
        values.put("MAX_ALTITUDE", locationInfo.getMaxAltitude());
        values.put("MIN_ALTITUDE", locationInfo.getMinAltitude());
        values.put("COLOR", trip.getColor());
        values.put("WIDTH", trip.getWidth());
        values.put("COORDINATES", trip.getEncodedRoute());
        return this.getWritableDatabase().insert(DATABASE_TABLE, null, values);
    }

    /**
     * Writes statistics only. COLOR, WIDTH and COORDINATES stay NULL, so getMeasurementSummaries
     * reports such a row as having no route.
     */
    public Long insertNamedMeasurement(String name, long date, LocationInfo locationInfo) {
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("DATE", date);
        values.put("ELAPSED_TIME", locationInfo.getElapsedTime());
        values.put("MOVEING_TIME", locationInfo.getMovingTime());
        values.put("DISTANCE", locationInfo.getDistance());
        values.put("AVG", locationInfo.getAverageSpeed());
        values.put("MAX_SPEED", locationInfo.getMaxSpeed());
        values.put("MAX_ALTITUDE", locationInfo.getMaxAltitude());
        values.put("MIN_ALTITUDE", locationInfo.getMinAltitude());

        return this.getWritableDatabase().insert(DATABASE_TABLE, null, values);
    }

    public List<Trip> getAllMeasurements() {
        LinkedList<Trip> trips = new LinkedList<>();
        String[] cols = new String[]{"ID",
                "NAME", "WIDTH",
                "COLOR", "COORDINATES","DATE"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, cols, null, null, null, null, "DATE DESC");

        while(cursor.moveToNext()) {
            Trip trip = new Trip(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5));
            trips.add(trip);
        }

        cursor.close();
        return trips;
    }

    /**
     * Changes only the name and the route drawing columns, leaving DATE and all statistics
     * untouched. If no row has the Trip's ID, nothing is changed.
     */
    public void updateMeasurement(Trip trip) {
        ContentValues values = new ContentValues();
        values.put("NAME", trip.getName());
        values.put("COLOR", trip.getColor());
        values.put("WIDTH", trip.getWidth());
        values.put("COORDINATES", trip.getEncodedRoute());
        this.getWritableDatabase().update(DATABASE_TABLE, values, "ID = ?", new String[]{Long.toString(trip.getId())});
    }

    public boolean importMeasurements(JSONArray jsonArray) throws JSONException {
        //Recreate the table before importing
        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS MEASUREMENT");
        this.getWritableDatabase().execSQL("CREATE TABLE MEASUREMENT ( ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, DATE INTEGER, ELAPSED_TIME INTEGER, MOVEING_TIME INTEGER, DISTANCE REAL, AVG REAL, MAX_SPEED REAL, MAX_ALTITUDE REAL, MIN_ALTITUDE REAL, COLOR TEXT, WIDTH INTEGER, COORDINATES TEXT )");

        for(int i = 0; i < jsonArray.length(); ++i) {
            JSONObject obj = jsonArray.getJSONObject(i);
            long elapsedTime = obj.getLong("ELAPSED_TIME");
            long movingTime = obj.getLong("MOVEING_TIME");
            float distance = (float)obj.getDouble("DISTANCE");
            double averageSpeed = obj.getDouble("AVG");
            float maxSpeed = (float)obj.getDouble("MAX_SPEED");
            double maxAltitude = obj.getDouble("MAX_ALTITUDE");
            double minAltitude = obj.getDouble("MIN_ALTITUDE");
            // Only the stored statistics are filled in, while the other constructor arguments get
            // fixed placeholder values. The date travels on the Trip instead.
            LocationInfo info = new LocationInfo(false, null,0, elapsedTime, distance, averageSpeed, maxSpeed, 0, maxAltitude, minAltitude, 0, movingTime);
            insertMeasurement(info,
                    new Trip(0, obj.getString("NAME"), obj.getInt("WIDTH"), obj.isNull("COLOR") ? null : obj.getString("COLOR"), obj.isNull("COORDINATES") ? null : obj.getString("COORDINATES"), obj.getLong("DATE")));
        }

        // The result is always true; a failure arrives as a JSONException instead.
        return true;
    }

    public LocationInfo getMeasurementStatistics(Integer id) {
        String[] cols = new String[]{"ELAPSED_TIME",
                "MOVEING_TIME",
                "DISTANCE",
                "AVG",
                "MAX_SPEED",
                "MAX_ALTITUDE",
                "MIN_ALTITUDE"};
        SQLiteDatabase db = this.getReadableDatabase();
        String sel = "ID = ?";
        String[] selArgs = new String[]{id.toString()};
        Cursor cursor = db.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null);
        LocationInfo info;
        if (cursor.moveToNext()) {
            // Arguments are taken out of query order. Elapsed time is column 0, distance column 2,
            // average column 3 and maximum speed column 4, and moving time, column 1, goes to the
            // last argument.
            info = new LocationInfo(false, null,0, cursor.getLong(0), cursor.getFloat(2), cursor.getDouble(3), cursor.getFloat(4), 0, cursor.getDouble(5), cursor.getDouble(6), 0, cursor.getLong(1));
        } else {
            info = null;
        }

        cursor.close();
        return info;
    }


    /**
     * Builds the history list newest first. Each item also records whether a route is stored and
     * what shape its points have.
     */
    public List<HistoryItem> getMeasurementSummaries() {
        LinkedList<HistoryItem> items = new LinkedList<>();
        String[] cols = new String[]{"ID",
                "NAME", "AVG",
                "DISTANCE", "ELAPSED_TIME",
                "DATE", "COORDINATES"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, cols, null, null, null, null, "DATE DESC");

        while(cursor.moveToNext()) {
            boolean hasRoute = false;
            boolean hasFourFieldPoints = false;
            String coords = cursor.getString(6);

            if (coords != null) {
                // Any route counts, even an empty one; a route with no ';' is a single point.
                hasRoute = true;
                //Check how many fields the first point of the route has
                if(coords.split(";", 2)[0].split(",").length == 4){
                    hasFourFieldPoints = true;
                }
            }

            HistoryItem item = new HistoryItem(cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getLong(4),
                    cursor.getDouble(2),
                    cursor.getFloat(3),
                    cursor.getLong(5),
                    hasRoute, hasFourFieldPoints);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Rows are exported in the database's default order, not by date. The key names match the ones
     * importMeasurements reads, so an exported array can be imported again.
     */
    public JSONArray exportMeasurements() {
        String[] cols = new String[]{"NAME",
                "DATE",
                "ELAPSED_TIME",
                "MOVEING_TIME",
                "DISTANCE",
                "AVG",
                "MAX_SPEED",
                "MAX_ALTITUDE",
                "MIN_ALTITUDE",
                "COLOR",
                "WIDTH",
                "COORDINATES"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, cols, null, null, null, null, null);
        JSONArray measurements = new JSONArray();

        while(cursor.moveToNext()) {
            Map measurement = new HashMap();
            measurement.put("NAME", cursor.getString(0));
            measurement.put("DATE", cursor.getLong(1));
            measurement.put("ELAPSED_TIME", cursor.getLong(2));
            measurement.put("MOVEING_TIME", cursor.getLong(3));
            measurement.put("DISTANCE", cursor.getFloat(4));
            measurement.put("AVG", cursor.getDouble(5));
            measurement.put("MAX_SPEED", cursor.getDouble(6));
            measurement.put("MAX_ALTITUDE", cursor.getDouble(7));
            measurement.put("MIN_ALTITUDE", cursor.getDouble(8));
            measurement.put("COLOR", cursor.getString(9));
            measurement.put("WIDTH", cursor.getInt(10));
            measurement.put("COORDINATES", cursor.getString(11));
            measurements.put(new JSONObject(measurement));
        }
        cursor.close();
        return measurements;
    }

    public void deleteMeasurement(Integer id) {
        // The id is embedded as a quoted literal. A null id becomes 'null', which matches no row.
        String delQuery = "DELETE FROM MEASUREMENT WHERE ID = '" + id + "'";
        this.getWritableDatabase().execSQL(delQuery);
    }



    @Override
    public void onCreate(SQLiteDatabase database) {
        // Called only when the database file is first created.
        database.execSQL("CREATE TABLE MEASUREMENT ( ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, DATE INTEGER, ELAPSED_TIME INTEGER, MOVEING_TIME INTEGER, DISTANCE REAL, AVG REAL, MAX_SPEED REAL, MAX_ALTITUDE REAL, MIN_ALTITUDE REAL, COLOR TEXT, WIDTH INTEGER, COORDINATES TEXT )");
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops all stored measurements and recreates an empty table.
        database.execSQL("DROP TABLE IF EXISTS MEASUREMENT");
        this.onCreate(database);

    }

}
