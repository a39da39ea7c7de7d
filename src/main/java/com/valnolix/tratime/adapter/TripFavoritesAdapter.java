/*
 * Provides the list rows for favorite trips. Each row shows the departure and destination clean
 * names and a quick-query button. Pressing that button opens MobileQuery for the trip using the
 * current Asia/Taipei date and time. The trip reaches the shared click listener through the
 * button's tag.
 */
package com.valnolix.tratime.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.MobileQuery;
import com.valnolix.tratime.model.Trip;
import com.valnolix.tratime.util.AnalyticsHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TripFavoritesAdapter extends BaseAdapter {
    /**
     * The list is held by reference; the owner changes it and then calls notifyDataSetChanged.
     */
    private List<Trip> trips;
    private LayoutInflater inflater;
    private Context context;

    public TripFavoritesAdapter(Context context, List<Trip> trips) {
        this.context = context;
        this.trips = trips;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_favorites_trip, parent, false);
        }

        // Get the data item for this position
        Trip trip = trips.get(position);

        // Lookup view for data population
        TextView txtDept = (TextView) convertView.findViewById(R.id.txtDept);
        TextView txtDest = (TextView) convertView.findViewById(R.id.txtDest);

        // Set text
        txtDept.setText(trip.from.getCleanName());
        txtDest.setText(trip.to.getCleanName());

        Button btnQuickQuery = (Button) convertView.findViewById(R.id.btnQuickQuery);
        // The tag and listener are set on every call, so a recycled row always queries its current
        // trip.
        btnQuickQuery.setTag(trip);
        btnQuickQuery.setOnClickListener(clickListener);

        // Return the completed view to render on screen
        return convertView;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Trip trip = (Trip) v.getTag();

            TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
            Calendar calendar = Calendar.getInstance(timeZone);
            String date = calendar.get(Calendar.YEAR) + "/" +
                    twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
                    twoDigits(calendar.get(Calendar.DATE));

            // Hour and minute are zero-padded to four digits; 9:05 gives "0905", which is split
            // into "09:05" below.
            String time = String.format("%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            // The analytics label uses the raw names with 【 and 】 removed, not getCleanName.
            String tripString = (trip.from.name + "→" + trip.to.name).replaceAll("【", "").replaceAll("】", "");

            AnalyticsHelper.trackEvent(context, "台鐵單元", "行動版時刻查詢", tripString);

            Intent intent = new Intent(context, MobileQuery.class);
            intent.putExtra("title", "列車動態查詢");
            // Query type 0 with type 2, with both ends in "newCode-cleanName" form.
            intent.putExtra("queryType", 0);
            intent.putExtra("date", date);
            intent.putExtra("time", time.substring(0, 2) + ":" + time.substring(2));
            intent.putExtra("dept", trip.from.newCode + "-" + trip.from.getCleanName());
            intent.putExtra("dest", trip.to.newCode + "-" + trip.to.getCleanName());
            intent.putExtra("type", 2);
            context.startActivity(intent);
        }
    };

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable across removals.
        return position;
    }

    private static String twoDigits(int n) {
        return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);
    }
}
