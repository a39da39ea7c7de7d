/*
 * Sets up the bus section's start screen. On creation it copies the bundled route database into
 * the app's database path, but only when the bundled version is newer than the one recorded in
 * default SharedPreferences. It then runs a route update check that repeats every few days, and
 * wires seven region buttons to RouteList.launch. Default SharedPreferences also hold the ad
 * timing and install-day values that shouldShowInterstitialAd reads on each click.
 * copyRouteDatabase always ends by calling checkDailyUpdate, so the periodic check runs whether
 * the copy was skipped, done or failed.
 */
package com.valnolix.tratime.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import tw.valnolix.bus.activity.RouteList;
import tw.valnolix.bus.data.CitySettings;
import tw.valnolix.bus.update.RouteUpdateChecker;

public class BusUnit extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle("公車動態查詢");

        // Copy routedb if needed
        copyRouteDatabase(R.raw.twbus);

        // The database copy above runs synchronously on the main thread, so the buttons are wired
        // only after it returns.
        setupRegionButtons();
    }

    private void setupRegionButtons() {
        // One listener serves all seven buttons and dispatches on the view id. Each branch passes
        // a fixed integer to RouteList.launch, along with an ad flag computed at click time rather
        // than at setup. An id that matches no branch does nothing.
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnTaipei) {
                    RouteList.launch(BusUnit.this, 1, shouldShowInterstitialAd());
                } else if (id == R.id.btnTaoyuan) {
                    RouteList.launch(BusUnit.this, 3, shouldShowInterstitialAd());
                } else if (id == R.id.btnTaichung) {
                    RouteList.launch(BusUnit.this, 5, shouldShowInterstitialAd());
                } else if (id == R.id.btnTainan) {
                    RouteList.launch(BusUnit.this, 7, shouldShowInterstitialAd());
                } else if (id == R.id.btnKaohsiung) {
                    RouteList.launch(BusUnit.this, 8, shouldShowInterstitialAd());
                } else if (id == R.id.btnHighway) {
                    RouteList.launch(BusUnit.this, 10, shouldShowInterstitialAd());
                } else if (id == R.id.btnOtherRegion) {
                    RouteList.launch(BusUnit.this, 0, shouldShowInterstitialAd());
                }
            }
        };
        findViewById(R.id.btnHighway).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnTaipei).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnTaoyuan).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnTaichung).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnTainan).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnKaohsiung).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.btnOtherRegion).setOnClickListener(buttonOnClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = ((MyApplication) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName("公車單元");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bus_unit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar behaves exactly like the back key.
                this.onBackPressed();
                return true;

            case R.id.btnCheckUpdate:
                // Check for route update
                RouteUpdateChecker routeUpdateChecker = new RouteUpdateChecker(this);
                // The menu item passes true here, while the automatic path in checkDailyUpdate
                // passes false.
                routeUpdateChecker.checkForUpdate(true);
                // Falls through to the super call below, so the returned value comes from the
                // superclass.
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The version check uses 0 as the default, so on a first run any positive bundled version
     * triggers a copy. For example, stored 3 and bundled 5 leads to a copy and then stores 5;
     * stored 5 and bundled 5 skips the copy.
     */
    protected void copyRouteDatabase(int resourceId) {
        // Get shared preferences
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check version
        int oldRouteDB = sharedPrefs.getInt("currentRouteDB", 0);
        // The bundled version is a string resource, parsed as an integer.
        int databaseVersion = Integer.valueOf(getString(R.string.includedRouteDB));
        if (oldRouteDB < databaseVersion) {
            // Old database present, or asset file newer
            try {
                // Create the database file
                File dbFile = getDatabasePath(CitySettings.getDatabaseName(this) + ".db");

                // Create folder if not exist
                if (!dbFile.getParentFile().exists()) {
                    dbFile.getParentFile().mkdir();
                }

                // Opening the stream truncates any existing database file before the raw resource
                // is written over it.
                FileOutputStream databaseOs = new FileOutputStream(dbFile);
                InputStream in = getResources().openRawResource(resourceId);
                byte[] buffer = new byte[8192];
                int readLength;
                try {
                    // read returns -1 at end of stream, so a positive length is the loop
                    // condition.
                    while ((readLength = in.read(buffer)) > 0) {
                        databaseOs.write(buffer, 0, readLength);
                        databaseOs.flush();
                    }
                } finally {
                    try {
                        in.close();
                        databaseOs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The new version is recorded only after the whole copy succeeds; any exception
                // skips this line, so the copy is tried again on the next launch.
                sharedPrefs.edit().putInt("currentRouteDB", databaseVersion).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        checkDailyUpdate();
    }

    /**
     * The preference stores the next due day, counted as a day of the year. With CHECK_INTERVAL 3,
     * a check on day 100 stores 103; days 101 and 102 skip; day 103 checks again and stores 106.
     */
    void checkDailyUpdate() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Time time = new Time();
        time.setToNow();
        final int CHECK_INTERVAL = 3; // In days

        int checkDay = preferences.getInt("checkDayB", 0);
        // A stored due day more than the interval ahead of today is reset to 0. For example, 200
        // stored while today is 10 gives 200 > 13, so it becomes 0 and today's check runs.
        if (checkDay > time.yearDay + CHECK_INTERVAL) {
            checkDay = 0; // Reset checkDay
        }
        if (time.yearDay >= checkDay || (checkDay > 364 && time.yearDay + CHECK_INTERVAL < checkDay)) {
            // Check for route update
            SharedPreferences.Editor editor = preferences.edit();
            // Time.yearDay counts from 0, so the stored value is on that same scale.
            editor.putInt("checkDayB", time.yearDay + CHECK_INTERVAL);
            // Saving before the check starts means another onCreate on the same day finds the new
            // due day and does not check again.
            editor.apply(); // Update the check time first

            RouteUpdateChecker routeUpdateChecker = new RouteUpdateChecker(BusUnit.this);
            routeUpdateChecker.checkForUpdate(false);
        }
    }

    /**
     * Returns true when at least 20 minutes (1,200,000 ms) have passed since the stored show time,
     * or that time lies in the future, and today is not the stored install day. The default of -1
     * for the show time makes the first clause true on any real clock.
     */
    protected boolean shouldShowInterstitialAd() {
        // Do not show on install day
        Calendar c = Calendar.getInstance();
        // Calendar's DAY_OF_YEAR starts at 1, so the -1 default for InstallDay never matches it.
        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);

        final long ShowInterval = 20 * 60 * 1000; // 20 min
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return ((prefs.getLong("InterstitialAdLastShownMs", -1) + ShowInterval < currentTime) || (prefs.getLong("InterstitialAdLastShownMs", -1) > currentTime))
                && prefs.getInt("InstallDay", -1) != dayOfYear;
    }
}
