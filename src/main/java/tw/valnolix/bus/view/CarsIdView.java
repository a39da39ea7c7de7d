package tw.valnolix.bus.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;

import java.util.ArrayList;

/**
 * The ids of the vehicles attached to a stop, one per line; shown only when asked and there are
 * any.
 */
public class CarsIdView extends TextView {
    public CarsIdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(StopArrival stop, boolean showIds) {
        if (!showIds || stop.entries.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (StopEntry entry : stop.entries)
            ids.add(entry.name);
        setText(TextUtils.join("\n", ids));
        setVisibility(View.VISIBLE);
    }
}
