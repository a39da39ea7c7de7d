/*
 * Puts a stop's arrival text into this TextView: show passes the stop's estimate seconds and
 * status to TimeText.format with the long wording.
 */
package tw.valnolix.bus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.util.TimeText;

/**
 * Shows a stop's estimate and status.
 */
public class EstTimeView extends TextView {
    public EstTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(StopArrival stop) {
        setText(TimeText.format(stop.estimate, stop.status, false));
    }
}
