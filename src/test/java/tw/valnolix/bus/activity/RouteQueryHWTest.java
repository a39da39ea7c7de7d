package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.tratime.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import tw.valnolix.bus.model.PathGroup;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;

@RunWith(RobolectricTestRunner.class)
public class RouteQueryHWTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static RouteQueryHW launch(int routeId) throws Exception {
        Route route = new Route();
        route.region = 10;
        route.routeId = routeId;
        route.name = Integer.toString(routeId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteQueryHW.class).putExtra("QUERY_ROUTE", route);
        RouteQueryHW activity = Robolectric.buildActivity(RouteQueryHW.class, intent).setup().get();
        for (int i = 0; i < 200 && activity.loadingDialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void showsThePathStopsAndOpensTheMapForATappedStop() throws Exception {
        RouteQueryHW activity = launch(1610);
        ListView list = (ListView) activity.findViewById(R.id.listStops);
        assertEquals("臺北 → 高雄", ((TextView) activity.findViewById(R.id.txtDirection)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());

        activity.showPath(1);
        shadowOf(list).performItemClick(2);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteMapHW.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("SHOW_PATH", 0));
        assertEquals("臺中朝馬轉運站", ((StopArrival) map.getSerializableExtra("STOP")).name);
        assertEquals(1610, ((PathGroup) map.getSerializableExtra("PATH_GROUP")).id);
    }

    @Test
    public void aFailedLoadShowsTheErrorDialog() throws Exception {
        launch(9999);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }
}
