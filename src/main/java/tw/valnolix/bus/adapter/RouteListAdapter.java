/*
 * Binds a list of routes to rows showing the name, the endpoint text, a region label and a pin
 * button. Pinned routes are stored as a set of keys that is loaded from FavoriteStore when the
 * adapter is built. A click on a row's button flips that Route's sticked flag, adds or removes its
 * key, saves the whole set, loads it back and redraws the list.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnolix.tratime.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import tw.valnolix.bus.data.FavoriteStore;
import tw.valnolix.bus.model.Route;

public class RouteListAdapter extends BaseAdapter {

    private ArrayList<Route> routes;
    private LayoutInflater inflater;
    private Context context;
    HashSet<String> stickedKeys;

    /**
     * Indexed by Route.region, so a region must lie between 0 and 10; the empty entries show no
     * label.
     */
    final String[] regionNames = { "", "台北", "新北", "桃園", "", "台中", "", "台南", "高雄", "", "客運" };

    public RouteListAdapter(Context context, ArrayList<Route> routes, int mode) {
        this.context = context;
        this.routes = routes;
        this.inflater = LayoutInflater.from(context);
        this.stickedKeys = FavoriteStore.load(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_route_list, parent, false);
        }

        Route r = routes.get(position);
        ((TextView)view.findViewById(R.id.routeName)).setText(r.name);

        TextView routeOD = (TextView)view.findViewById(R.id.routeOD);
        // odText wins when present; otherwise with both ends, for example backTerminal "A" and
        // forwardTerminal "B", the row shows "A - B", and with no backTerminal only the forward
        // end is shown after "往".
        if (r.odText != null) {
            routeOD.setText(r.odText);
        } else if (r.backTerminal != null) {
            String directionText = r.backTerminal + " - " + r.forwardTerminal;
            routeOD.setText(directionText);
        } else {
            routeOD.setText("往  " + r.forwardTerminal);
        }

        TextView txtRegion = (TextView)view.findViewById(R.id.txtRegion);
        // Region 0 with a city shows that name instead of the table's empty entry.
        if (r.region == 0 && r.city != null) {
            txtRegion.setText(r.city);
        } else {
            txtRegion.setText(regionNames[r.region]);
        }

        //將route物件設定在按鈕的Tag屬性中，指定置頂鍵/解除置頂鍵的drawable
        ImageButton btnStick = (ImageButton)view.findViewById(R.id.btnStick);
        // One listener serves all rows; the Route kept in the tag tells it which row was tapped,
        // and rebinding a recycled view replaces the tag.
        btnStick.setOnClickListener(stickClickListener);
        btnStick.setTag(R.id.TAG_DATA, r);
        if (r.sticked == true) {
            btnStick.setImageResource(R.drawable.icon_stick);
        } else {
            btnStick.setImageResource(R.drawable.icon_unstick);
        }
        return view;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int i) {
        return routes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    /**
     * 置頂鍵的監聽者
     */
    View.OnClickListener stickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Route route = (Route)v.getTag(R.id.TAG_DATA);

            String routeKey;
            // A route with routeId -1 and a code is keyed by code, for example region 1 and code
            // "R5" gives "1,R5"; otherwise region 1 and routeId 307 gives "1,307".
            if (route.routeId == -1 && route.routeCode != null) {
                routeKey = String.format("%d,%s", route.region, route.routeCode);
            } else {
                routeKey = String.format("%d,%d", route.region, route.routeId);
            }

            if (route.sticked == true) {
                //從置頂路線清單中拿掉
                route.sticked = false;
                stickedKeys.remove(routeKey);
            } else {
                //將路線置頂
                route.sticked = true;
                stickedKeys.add(routeKey);
            }

            //將置頂路線清單存檔
            String stickedRoutes = "";
            Iterator<String> it = stickedKeys.iterator();
            while (it.hasNext()) {
                stickedRoutes += (it.next() + "|");
            }
            FavoriteStore.save(context, stickedRoutes);

            //重新取出置頂路線清單
            stickedKeys = FavoriteStore.load(context);

            // Redraws the rows so the button shows the new icon; the list order itself is not
            // changed here.
            notifyDataSetChanged();
        }
    };
}
