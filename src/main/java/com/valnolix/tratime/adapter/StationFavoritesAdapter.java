/*
 * Provides the list rows for favorite stations. Each row shows the station's clean name and two
 * buttons that share one click listener. A click opens MobileQuery for that station's latest
 * trains on today's Asia/Taipei date. The down-bound button adds one extra flag that the up-bound
 * button omits.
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
import com.valnolix.tratime.model.Station;
import com.valnolix.tratime.util.AnalyticsHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class StationFavoritesAdapter extends BaseAdapter {
    /**
     * The list is held by reference. The owner mutates it and must call notifyDataSetChanged
     * afterwards.
     */
    private List<Station> stations;
    private LayoutInflater inflater;
    private Context context;

    public StationFavoritesAdapter(Context context, List<Station> stations) {
        this.context = context;
        this.stations = stations;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Recycled rows are reused as they are. The text, tags and listener are all reset
            // below, so a reused row never keeps the previous station.
            convertView = inflater.inflate(R.layout.list_item_favorites_station, parent, false);
        }

        // Get the data item for this position
        Station station = stations.get(position);

        // Lookup view for data population
        TextView txtStation = (TextView) convertView.findViewById(R.id.txtStation);

        // Set text
        txtStation.setText(station.getCleanName());

        Button btnUpBound = (Button) convertView.findViewById(R.id.btnUpBound);
        // The tag carries the row's station to the shared listener, which has no position of its
        // own.
        btnUpBound.setTag(station);
        btnUpBound.setOnClickListener(clickListener);
        Button btnDownBound = (Button) convertView.findViewById(R.id.btnDownBound);
        btnDownBound.setTag(station);
        btnDownBound.setOnClickListener(clickListener);

        // Return the completed view to render on screen
        return convertView;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Station station = (Station) v.getTag();
            TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
            Calendar calendar = Calendar.getInstance(timeZone);
            // MONTH counts from 0, hence the +1; twoDigits pads month and day, giving a
            // "yyyy/MM/dd" string.
            String date = calendar.get(Calendar.YEAR) + "/" +
                    twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
                    twoDigits(calendar.get(Calendar.DATE));

            AnalyticsHelper.trackEvent(context, "台鐵單元", "行動版各站查詢", station.getCleanName());

            Intent intent = new Intent(context, MobileQuery.class);
            intent.putExtra("title", station.getCleanName() + "站最近列車");
            intent.putExtra("queryType", 1);
            intent.putExtra("queryStation", station.newCode + "-" + station.getCleanName());
            intent.putExtra("date", date);
            // This extra is the only difference between the two buttons.
            if (v.getId() == R.id.btnDownBound) {
                intent.putExtra("ShowDownBound", true);
            }
            context.startActivity(intent);
        }
    };

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when an earlier item is removed.
        return position;
    }

    private static String twoDigits(int n) {
        return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);
    }
}
