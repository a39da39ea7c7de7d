/*
 * Shows one path of a path group on a Google map and redraws it from scratch on every change.
 * onCreate reads the group and an optional highlighted stop from the intent and builds a
 * path-picker dialog. It then asks for the map asynchronously. onMapReady draws the path given by
 * the "SHOW_PATH" extra through showPath. showPath clears the map and adds bus markers according
 * to carMode, numbered stop markers according to showStops, and one polyline. Both the picker and
 * the menu items go through showPath, with the menu items reusing selectedPath.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.MyApplication;

import java.util.ArrayList;

import tw.valnolix.bus.model.Path;
import tw.valnolix.bus.model.PathGroup;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;

public class RouteMapHW extends InterstitialBaseActivity implements OnMapReadyCallback {
    GoogleMap map;
    PathGroup pathGroup;
    StopArrival stop;
    TextView pathText;
    /**
     * Builder kept so the change button can show the picker each time.
     */
    AlertDialog.Builder pathDialog;
    /**
     * Index of the last drawn path, reused by the menu items; it stays 0 until showPath runs with
     * a ready map.
     */
    int selectedPath;
    AdView adView;

    // 0: hide buses, 1: bus icons, 2: bus labels
    int carMode = 1;
    boolean showStops = true;

    /**
     * showPath is an index into pathGroup.paths; the overload without a stop leaves stop null, so
     * the camera frames the whole path.
     */
    public static final void start(Context context, PathGroup pathGroup, int showPath) {
        Intent intent = new Intent(context, RouteMapHW.class);
        intent.putExtra("PATH_GROUP", pathGroup);
        intent.putExtra("SHOW_PATH", showPath);
        context.startActivity(intent);
    }

    public static final void start(Context context, PathGroup pathGroup, int showPath, StopArrival stop) {
        Intent intent = new Intent(context, RouteMapHW.class);
        intent.putExtra("PATH_GROUP", pathGroup);
        intent.putExtra("STOP", stop);
        intent.putExtra("SHOW_PATH", showPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map_hw);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pathGroup = (PathGroup) getIntent().getSerializableExtra("PATH_GROUP");
        stop = (StopArrival) getIntent().getSerializableExtra("STOP");

        // Without a group the activity shows a toast and stays open with an empty layout, since
        // neither the map request nor the button listener is set up.
        if (pathGroup == null) {
            Toast.makeText(this, "發生錯誤", Toast.LENGTH_LONG).show();
            return;
        }

        // The title is the group id written in decimal.
        setTitle(Integer.toString(pathGroup.id));

        // Items follow the order of paths, so the picked index maps straight to a path: the third
        // item draws paths.get(2).
        String[] items = new String[pathGroup.paths.size()];
        int i = 0;
        for (Path p : pathGroup.paths) {
            items[i] = p.name;
            i++;
        }

        pathDialog = new AlertDialog.Builder(this);
        pathDialog.setTitle("選擇行駛路線");
        pathDialog.setCancelable(false);
        pathDialog.setItems(items, pathClickListener);
        // The later setCancelable call wins, so the picker can be cancelled.
        pathDialog.setCancelable(true);

        // Returning here leaves map null, so every later showPath call returns at once.
        if (!checkPlayServices()) {
            return;
        }

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        pathText = (TextView) findViewById(R.id.txtDirection);

        Button changeButton = (Button) findViewById(R.id.btnChangePath);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pathDialog.show();
            }
        });

        // The banner uses the same rule as the route map: only screens taller than 640 dp get one.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        float dpHeight = metrics.heightPixels / density;
        if (dpHeight > 640){
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_key_banner_ad));
            adView.setAdSize(AdSize.SMART_BANNER);
            ((ViewGroup) findViewById(R.id.ADView)).addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }
        else {
            // Request code 0 matches the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        }

        // A missing "SHOW_PATH" extra falls back to the first path.
        int showPath = getIntent().getIntExtra("SHOW_PATH", 0);
        showPath(showPath);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker mTracker = ((MyApplication) getApplication()).getTracker();
        mTracker.setScreenName("路線地圖");

        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    boolean checkPlayServices() {// Check device for Play Services APK.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                this, 0);
            if (dialog != null)
                dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing before the map is ready; onMapReady then draws with the modes chosen so far. An
     * index outside paths makes get() throw; the null check covers only a null element.
     */
    void showPath(int path) {
        if (map == null)
            return;
        selectedPath = path;
        Path p = pathGroup.paths.get(path);
        if (p == null)
            return;
        ArrayList<StopArrival> stopArrivals = p.stopArrivals;
        pathText.setText(p.name);

        // Clear
        map.clear();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        PolylineOptions lineOptions = new PolylineOptions().width(5);
        IconGenerator markerIconFactory = new IconGenerator(this);
        // Bus labels are made red; the factory is switched to green before the stop loop starts.
        markerIconFactory.setStyle(IconGenerator.STYLE_RED);
        markerIconFactory.setContentPadding(3, 1, 3, 1);

        BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
        // As in the route map, either coordinate equal to zero falls back to the stop with the
        // same stopSeq in this path, and an entry with no match is skipped; in carMode 0 no bus
        // marker is created at all.
        for (StopEntry entry : p.stopEntries) {
            LatLng position = null;
            if (entry.latitude != 0L && entry.longitude != 0L)
                position = new LatLng(entry.latitude, entry.longitude);
            else {
                StopArrival stop = p.findStop(entry.stopSeq);
                if (stop == null)
                    continue;
                else
                    position = new LatLng(stop.latitude, stop.longitude);
            }
            // No marker click listener is set here, so taps on buses and stops both get the map's
            // default handling.
            if (carMode == 1) {
                map.addMarker(new MarkerOptions()
                        .title(entry.name)
                        .position(position)
                        .icon(busIcon)
                );
            }
            else if (carMode == 2) {
                map.addMarker(new MarkerOptions()
                                .title(entry.name)
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerIconFactory.makeIcon(entry.name)))
                );
            }
        }

        markerIconFactory.setStyle(IconGenerator.STYLE_GREEN);

        int tickCount = 1;
        // Stops are numbered once through the whole path: the fourth stop is labelled "4."
        // followed by its name.
        for (StopArrival stop : stopArrivals) {
            LatLng position = new LatLng(stop.latitude, stop.longitude);
            String name =
                    String.format("%d.%s",
                            tickCount,
                            stop.name);
            tickCount++;

            // Hidden stops still extend the bounds and the polyline, so the camera framing does
            // not depend on showStops.
            Marker marker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .visible(showStops)
            );
            lineOptions.add(position);
            // The shared factory is reset on every pass; only the stop equal to the highlighted
            // one turns red.
            if (stop.equals(this.stop)) {
                markerIconFactory.setStyle(IconGenerator.STYLE_RED);
            }
            else {
                markerIconFactory.setStyle(IconGenerator.STYLE_GREEN);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIconFactory.makeIcon(name)));

            boundsBuilder.include(marker.getPosition());
        }

        // The polyline is always visible, whatever showStops is.
        map.addPolyline(lineOptions);

        try {
            // build() throws when the path has no stops; the exception is caught and the camera is
            // not moved.
            final LatLngBounds bounds = boundsBuilder.build();
            // The camera is moved once the map has loaded, because newLatLngBounds with padding
            // needs the view's size; the highlighted stop is shown at zoom 16 instead.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate update;
                    if (RouteMapHW.this.stop == null) {
                        update = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                    }
                    else {
                        update = CameraUpdateFactory.newLatLngZoom(new LatLng(RouteMapHW.this.stop.latitude, RouteMapHW.this.stop.longitude), 16);
                    }
                    RouteMapHW.this.map.moveCamera(update);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    DialogInterface.OnClickListener pathClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the clicked item's position, which equals its index in pathGroup.paths.
            showPath(which);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item sets its mode and redraws the selected path in full through showPath, then
        // returns true; other items go to super.
        if (id == R.id.showCars) {
            carMode = 1;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.showCarIds) {
            carMode = 2;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.noCars) {
            carMode = 0;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.showStops) {
            showStops = true;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.noStops) {
            showStops = false;
            showPath(selectedPath);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Location is enabled only for request code 0, a grant on the first permission, and a map
        // that is already set.
        if (requestCode == 0 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // adView is non-null only when a banner was added on a tall screen.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
