/*
 * Shows the saved measurements in a list backed by HistoryAdapter and turns taps into actions on
 * the shared MeasurementDatabase instance. Tapping a completed row opens its track on the map. Row
 * buttons, wired from the row layout, select rows for deletion, edit name, colour and width in a
 * dialog, export the route as KML or open its statistics. The edit, export and statistics buttons
 * read the measurement id from the view's tag, while selection works from the row position.
 * Selection state lives in the adapter, which toggleSelection fills and deleteSelected reads.
 */
package hu.velnetra.avgspeed.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.MenuActivity;
import hu.velnetra.avgspeed.database.Trip;
import hu.velnetra.avgspeed.history.HistoryAdapter;
import hu.velnetra.avgspeed.history.HistoryItem;
import hu.velnetra.avgspeed.util.GeoUtils;
import hu.velnetra.avgspeed.util.KmlExporter;

/**
 * Lists the saved measurements. The row buttons are bound in history_row.xml to the public
 * methods below; edit, kml and statistics carry the measurement id in their tag.
 */
public class HistoryActivity extends MenuActivity {

    /**
     * Kept as a field so toggleSelection can map a tapped button back to its row position.
     */
    private ListView listView;
    /**
     * Holds the rows and the selection set that toggleSelection and deleteSelected work on.
     */
    private HistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initMenu();

        listView = (ListView) findViewById(R.id.history_list);
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem item = (HistoryItem) adapter.getItem(position);
                // Only completed measurements have a track to replay
                if (item.isCompleted()) {
                    int measurementId = item.getId();
                    // The "start" extra is always true here, and "id" is the row's measurement id.
                    startActivity(new Intent(HistoryActivity.this, MapHistoryActivity.class)
                            .putExtra("id", measurementId).putExtra("start", true));
                }
            }
        });
    }

    public void toggleSelection(View view) {
        // getPositionForView finds the row that holds the tapped button, so the button does not
        // need to carry its own position.
        int position = listView.getPositionForView(view);
        // A selected row is deselected and any other row is selected, so repeated taps on the same
        // button toggle it.
        if (adapter.getSelectedItems().contains(adapter.getItem(position))) {
            adapter.deselect(position);
        } else {
            adapter.select(position, true);
        }
    }

    public void deleteSelected(View view) {
        // Each selected measurement is deleted by id, one call at a time. With nothing selected
        // the loop does nothing and only the selection clear runs.
        for (HistoryItem item : adapter.getSelectedItems()) {
            MeasurementDatabase.getInstance(this).deleteMeasurement(item.getId());
        }
        // Also reloads the list
        adapter.clearSelection();
    }

    public void editMeasurement(View view) {
        // The button's tag is cast to Integer and unboxed as the measurement id.
        final Trip trip = MeasurementDatabase.getInstance(this).getMeasurement((Integer) view.getTag());

        final EditText name = new EditText(this);
        name.setHint(R.string.history_name_hint);
        name.setText(trip.getName());
        final EditText colour = new EditText(this);
        colour.setHint(R.string.history_colour_hint);
        colour.setText(trip.getColor());
        final EditText width = new EditText(this);
        width.setHint(R.string.history_width_hint);
        // The numeric input type limits the keyboard to digits, but the text can still be empty,
        // which the parse below handles.
        width.setInputType(InputType.TYPE_CLASS_NUMBER);
        width.setText(String.valueOf(trip.getWidth()));

        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(name);
        fields.addView(colour);
        fields.addView(width);

        new AlertDialog.Builder(this).setTitle(R.string.history_edit_title).setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trip.setName(name.getText().toString());
                        trip.setColor(colour.getText().toString());
                        // An empty or too long width is 0, which isValid rejects
                        try {
                            trip.setWidth(Integer.parseInt(width.getText().toString()));
                        } catch (NumberFormatException e) {
                            trip.setWidth(0);
                        }
                        // Only a valid trip is written. Otherwise a long toast is shown and the
                        // dialog closes without saving.
                        if (trip.isValid()) {
                            MeasurementDatabase.getInstance(HistoryActivity.this).updateMeasurement(trip);
                            // Asks the list to redraw after the database update.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(HistoryActivity.this, R.string.history_invalid_trip, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void exportKml(View view) {
        // Storage permission is only checked here, not requested. Without it, a long toast shows
        // two joined messages.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Trip trip = MeasurementDatabase.getInstance(this).getMeasurement((Integer) view.getTag());
            // The stored route is decoded into track points, of which the exporter writes only
            // longitude and latitude. A successful write shows a short toast.
            if (KmlExporter.export(trip.getName(), trip.getWidth(), trip.getColor(), GeoUtils.decodeTrack(trip.getEncodedRoute()))) {
                Toast.makeText(this, getResources().getString(R.string.saved_kml), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" + getString(R.string.storagePermissionMgs), Toast.LENGTH_LONG).show();
        }
    }

    public void showStatistics(View view) {
        // Uses the same tag-as-id convention as editMeasurement, and StatisticsActivity receives
        // the id as the "id" extra.
        int measurementId = (Integer) view.getTag();
        startActivity(new Intent(this, StatisticsActivity.class).putExtra("id", measurementId));
    }
}
