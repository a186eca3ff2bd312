/*
 * Feeds the history list with trip summaries read from MeasurementDatabase and tracks which rows
 * are selected. Every notifyDataSetChanged, including the one each selection change triggers,
 * rereads the summaries, so the rows follow the database after any change. Selection is a map
 * keyed by row position. getView only tests whether a position is present, and getSelectedItems
 * maps the keys back to items. Speed and distance unit labels are resolved once, in the
 * constructor.
 */
package hu.velnetra.avgspeed.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.velnetra.avgspeed.R;
import hu.velnetra.avgspeed.database.MeasurementDatabase;
import hu.velnetra.avgspeed.database.SpeedCalculator;
import hu.velnetra.avgspeed.util.AppVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {

    /**
     * Keys are row positions, not trip ids. Only a key's presence matters: no method in this class
     * reads the Boolean value.
     */
    private Map<Integer, Boolean> selections = new HashMap<>();

    private List<HistoryItem> items;
    private String speedUnit;
    private String distanceUnit;
    private Context context;

    public HistoryAdapter(Context ctx) {
        context = ctx;
        items = MeasurementDatabase.getInstance(context).getMeasurementSummaries();
        speedUnit = SpeedCalculator.getSpeedUnitLabel(ctx.getResources().getStringArray(R.array.speedUnitValues), ctx.getResources().getStringArray(R.array.speedUnitArray));
        distanceUnit = SpeedCalculator.getDistanceLabel(ctx.getResources().getStringArray(R.array.distanceUnitValues), ctx.getResources().getStringArray(R.array.distanceUnitArray));
    }

    public void clearSelection() {
        // Swaps in a new empty map, then reloads and redraws the rows.
        selections = new HashMap<>();
        notifyDataSetChanged();
    }

    public void deselect(int pos) {
        selections.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Selecting an already selected position just overwrites its value.
     */
    public void select(int pos, boolean checkMode) {
        selections.put(pos, checkMode);
        notifyDataSetChanged();
    }

    /**
     * Items come back in HashMap key order, not necessarily row order. Each stored position must
     * still fit the current list, or getItem throws.
     */
    public List<HistoryItem> getSelectedItems() {
        List<HistoryItem> selectedItems = new ArrayList<>();
        for(Integer i : selections.keySet()) {
            selectedItems.add((HistoryItem)getItem(i));
        }
        return selectedItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;
        // First let's verify the convertView is not null
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with no parent means the layout parameters of the row root are not
            // applied.
            v = vi.inflate(R.layout.history_row, null);
        }
        HistoryItem item = (HistoryItem)getItem(i);

        TextView txtName = (TextView)v.findViewById(R.id.name);
        txtName.setText(item.getName());
        TextView txtDate= (TextView)v.findViewById(R.id.date);
        txtDate.setText(AppVersion.formatDate(item.getDate()));
        TextView txtData = (TextView)v.findViewById(R.id.data);

        // Both the shown speed and the shown distance come from SpeedCalculator, using duration,
        // stored average and stored distance together.
        Double spd = SpeedCalculator.calculateSpeed(item.getDurationMillis(), item.getAverageSpeed(), item.getDistance());
        double distance = SpeedCalculator.calculateDistance(item.getDurationMillis(), item.getAverageSpeed(), item.getDistance());
        txtData.setText(distance + " " + distanceUnit + " / " + spd + " " + speedUnit);

        ImageView editButton = (ImageView) v.findViewById(R.id.edit);
        ImageView exportButton = (ImageView) v.findViewById(R.id.kml);
        ImageView stat = (ImageView) v.findViewById(R.id.statistics);

        ImageView select = (ImageView) v.findViewById(R.id.selector);

        // Resets to grey first, because a recycled row may still show the blue selected icon.
        select.setImageResource(R.drawable.satellite_dark_grey);
        Boolean checked = selections.get(i);
        if (checked != null) {
            select.setImageResource(R.drawable.satellite_holo_blue_dark);
        }



        // Each branch sets the visibility of every button, since a recycled row keeps the previous
        // row's state. The trip id goes into each visible button's tag, so the id travels with the
        // view.
        if (item.isCompleted() == false) {
            exportButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            stat.setVisibility(View.GONE);

        } else {
            exportButton.setVisibility(View.VISIBLE);
            exportButton.setTag(item.getId());
            editButton.setVisibility(View.VISIBLE);
            editButton.setTag(item.getId());
            if (item.hasStatistics()) {
                stat.setTag(item.getId());
                stat.setVisibility(View.VISIBLE);
            } else {
                stat.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * Reloads the summaries before notifying, so positions afterwards refer to the fresh list.
     */
    @Override
    public void notifyDataSetChanged() {
        items = MeasurementDatabase.getInstance(context).getMeasurementSummaries();
        super.notifyDataSetChanged();
    }
}
