/*
 * Checks a RouteQueryAdapter row for one stop with a 125-second estimate and one bus. The vehicle
 * id line stays hidden until setShowCarIds(true), then shows the bus name, and is hidden again
 * after refresh is called on the stop.
 */
package tw.valnolix.bus.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnolix.tratime.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.valnolix.bus.adapter.RouteQueryAdapter;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;

@RunWith(RobolectricTestRunner.class)
public class StopRowViewsTest {
    @Test
    public void rowShowsEstimateAndVehicleIdsOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StopArrival stop = new StopArrival();
        stop.name = "臺中車站";
        stop.estimate = 125;
        StopEntry bus = new StopEntry();
        bus.name = "KKA-1234";
        stop.addEntry(bus);
        ArrayList<StopArrival> stops = new ArrayList<>();
        stops.add(stop);
        RouteQueryAdapter adapter = new RouteQueryAdapter(activity, stops);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        // 125 s gives the same text TimeText.format returns for 60 to 179 seconds with a false
        // flag.
        assertEquals("即將進站", ((TextView) row.findViewById(R.id.estTime)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.carsIdView).getVisibility());

        adapter.setShowCarIds(true);
        // Passing the old row as convertView checks that a recycled row is updated.
        row = adapter.getView(0, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.carsIdView).getVisibility());
        assertEquals("KKA-1234", ((TextView) row.findViewById(R.id.carsIdView)).getText().toString());

        stop.refresh();
        assertEquals(View.GONE, adapter.getView(0, row, parent).findViewById(R.id.carsIdView).getVisibility());
    }
}
