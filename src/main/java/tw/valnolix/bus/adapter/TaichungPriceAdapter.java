/*
 * Binds a list of string maps to rows that show a stop name and a one-line fare text. Each map
 * must hold the StopName, CoinAdult, CoinHalf and CardAdult values, plus CardHalf when the card
 * fare isn't "0".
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
import java.util.HashMap;

public class TaichungPriceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> items;

    public TaichungPriceAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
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

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_taichung_price, parent, false);
        }

        HashMap<String, String> item = items.get(position);

        ((TextView)view.findViewById(R.id.stopName)).setText(item.get("StopName"));

        StringBuilder sb = new StringBuilder();
        sb.append("投現：全");
        sb.append(item.get("CoinAdult"));
        sb.append("/半");
        sb.append(item.get("CoinHalf"));

        // The comparison is on text, so only exactly "0" counts as free, and a map with no
        // CardAdult throws NullPointerException here.
        if (item.get("CardAdult").equals("0")) {
            sb.append("　刷卡：免費");
        } else {
            sb.append("　刷卡：全");
            sb.append(item.get("CardAdult"));
            sb.append("/半");
            sb.append(item.get("CardHalf"));
        }
        ((TextView)view.findViewById(R.id.priceInfo)).setText(sb.toString());

        return view;
    }
}
