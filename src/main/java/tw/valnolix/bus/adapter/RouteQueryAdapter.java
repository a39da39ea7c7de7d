/*
 * Binds a list of StopArrival items to rows that show the stop name, its estimated time and its
 * vehicle numbers. The showCarIds flag is passed to each row's CarsIdView as the row is bound.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnolix.tratime.R;

import java.util.ArrayList;

import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.view.CarsIdView;
import tw.valnolix.bus.view.EstTimeView;

public class RouteQueryAdapter extends BaseAdapter {

    private ArrayList<StopArrival> items;
    private LayoutInflater inflater;
    boolean showCarIds = false;


    public RouteQueryAdapter(Context context, ArrayList<StopArrival> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_route_query, parent, false);
        }

        StopArrival arrival = items.get(position);

        ((TextView)view.findViewById(R.id.stopName)).setText(arrival.name);
        ((EstTimeView)view.findViewById(R.id.estTime)).show(arrival);        //顯示預估時間
        ((CarsIdView)view.findViewById(R.id.carsIdView)).show(arrival, showCarIds);      //設定車號顯示

        return view;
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
        return i;
    }



    /**
     * Only rows bound after the call use the new value; rows already on screen keep their state
     * until they are bound again.
     */
    public void setShowCarIds(boolean show) {
        this.showCarIds = show;
    }
}
