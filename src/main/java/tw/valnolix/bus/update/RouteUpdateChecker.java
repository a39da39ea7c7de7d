/*
 * Checks for a newer route database off the UI thread. The server's latest number is compared with
 * the one stored under currentRouteDB, and only a larger one is downloaded over the city's
 * database file. Every failure ends in the single catch, and the outcome reaches a toast on the UI
 * thread only when showResult is set.
 */
package tw.valnolix.bus.update;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.FileOutputStream;

import tw.valnolix.bus.data.BikeStationApi;
import tw.valnolix.bus.data.CitySettings;

/**
 * Checks the route server for a newer route database and downloads it over the copied one.
 */
public class RouteUpdateChecker {
    Activity activity;

    public RouteUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * With showResult, a toast tells whether the database was updated, already the latest, or the
     * check failed.
     */
    public void checkForUpdate(final boolean showResult) {
        new Thread() {
            @Override
            public void run() {
                String result;
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    BikeStationApi api = new BikeStationApi(activity, 0);
                    int latest = api.latestRouteDatabase();
                    // A negative number is handled as a failure, so the stored number stays as it
                    // was.
                    if (latest < 0)
                        throw new Exception();
                    // With nothing stored, the default 0 lets any positive number trigger a
                    // download.
                    if (latest > preferences.getInt("currentRouteDB", 0)) {
                        byte[] database = api.routeDatabase();
                        if (database == null)
                            throw new Exception();
                        FileOutputStream out = new FileOutputStream(
                                activity.getDatabasePath(CitySettings.getDatabaseName(activity) + ".db"));
                        out.write(database);
                        out.close();
                        // The number is saved only after the file is written and closed, so a
                        // failed download leaves the old number and the next check tries again.
                        preferences.edit().putInt("currentRouteDB", latest).commit();
                        result = "路線資料已更新";
                    } else {
                        result = "路線資料已是最新版本";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "無法更新路線資料，請確認網路連線或稍後再嘗試";
                }
                if (showResult) {
                    // This final copy is needed because result is assigned in several branches and
                    // the Runnable can only capture a final local.
                    final String text = result;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }
}
