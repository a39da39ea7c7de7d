/*
 * Shows one bus route on a Google map, one direction at a time. onCreate reads the route and an
 * optional highlighted stop from the intent. It then wires the direction switch and asks for the
 * map asynchronously. onMapReady creates every stop marker, bus marker and one polyline per
 * direction, all hidden, and sorts them into per-direction lists. It then checks a direction,
 * which calls refreshMarkers. From then on, refreshMarkers only toggles visibility and icons
 * according to forward, showStops and carMode, which the direction listener and the menu change.
 * The camera fits all stops, or zooms to the given stop, once the map has loaded.
 */
package tw.valnolix.bus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.MyApplication;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.LinkedList;

import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;
import tw.valnolix.bus.util.TimeText;

public class RouteMap extends InterstitialBaseActivity implements OnMapReadyCallback {
    /**
     * Which direction is on screen; written only by directionListener and read by refreshMarkers.
     */
    boolean forward;
    Route route;
    /**
     * Highlighted stop from the "STOP" extra, null when started without one; it picks the red
     * label, the initial direction and the camera target.
     */
    StopArrival stop;
    Polyline forwardLine;
    Polyline backwardLine;
    GoogleMap map;
    TextView directionText;
    SegmentedGroup directionGroup;
    AdView adView;

    /**
     * Stop markers per direction and bus markers per direction, filled in onMapReady and only
     * shown or hidden afterwards.
     */
    LinkedList<Marker> forwardMarkers = new LinkedList<>();
    LinkedList<Marker> backwardMarkers = new LinkedList<>();
    LinkedList<Marker> forwardBuses = new LinkedList<>();
    LinkedList<Marker> backwardBuses = new LinkedList<>();
    // 0: hide buses, 1: bus icons, 2: bus labels
    int carMode = 1;
    boolean showStops = true;

    /**
     * Without a stop the "STOP" extra is absent, so stop stays null and the whole route is framed.
     */
    public static final void start(Context context, Route route) {
        Intent intent = new Intent(context, RouteMap.class);
        intent.putExtra("ROUTE", route);
        context.startActivity(intent);
    }

    public static final void start(Context context, Route route, StopArrival stop) {
        Intent intent = new Intent(context, RouteMap.class);
        intent.putExtra("ROUTE", route);
        intent.putExtra("STOP", stop);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // route is used right below with no null check, so the "ROUTE" extra is required.
        route = (Route) getIntent().getSerializableExtra("ROUTE");
        stop = (StopArrival) getIntent().getSerializableExtra("STOP");

        setTitle(route.name);

        // Returning here skips the map request, so onMapReady and refreshMarkers never do any
        // drawing; checkPlayServices has already shown its error dialog if one exists.
        if (!checkPlayServices()) {
            return;
        }

        directionText = (TextView) findViewById(R.id.txtDirection);
        directionGroup = (SegmentedGroup) findViewById(R.id.segDirection);
        // A tap before the map is ready reaches refreshMarkers, which returns early because
        // forwardLine is still null.
        directionGroup.setOnCheckedChangeListener(directionListener);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The banner is added only on screens taller than 640 dp: 1920 px at density 2.625 is
        // about 731 dp and gets a banner; 1280 px at density 2.0 is exactly 640 dp and does not.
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
        // Kept so refreshMarkers and onRequestPermissionsResult can reach the map later.
        this.map = map;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }
        else {
            // Request code 0 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        }

        // markers without a title (the stops) consume the click
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true suppresses the map's default click handling, so only bus markers,
                // which carry a title, open an info window with their arrival snippet.
                return marker.getTitle() == null;
            }
        });

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Clearing keeps each list limited to the markers created in this call.
        forwardMarkers.clear();
        forwardBuses.clear();
        backwardMarkers.clear();
        backwardBuses.clear();

        PolylineOptions forwardLineOptions = new PolylineOptions().width(5);
        PolylineOptions backwardLineOptions = new PolylineOptions().width(5);

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_GREEN);
        iconFactory.setContentPadding(3, 1, 3, 1);

        // If entries is null, no bus markers are added and both bus lists stay empty.
        if (route.entries != null) {
            BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
            for (StopEntry entry : route.entries) {
                LatLng position = null;
                // If either coordinate equals zero, the bus takes the position of the stop matched
                // by stopId and stopSeq; an entry with no matching stop is skipped and gets no
                // marker.
                if (entry.latitude != 0L && entry.longitude != 0L)
                    position = new LatLng(entry.latitude, entry.longitude);
                else {
                    StopArrival stop = route.findStop(entry.stopId, entry.stopSeq);
                    if (stop == null)
                        continue;
                    else
                        position = new LatLng(stop.latitude, stop.longitude);
                }

                // The title is also the text drawn on the label in carMode 2, and its being
                // non-null keeps clicks on buses unconsumed.
                Marker marker = map.addMarker(new MarkerOptions()
                        .title(entry.name)
                        .snippet(TimeText.format(entry.arrivalTime, entry.arrivalStatus, true))
                        .position(position)
                        .visible(false)
                        .icon(busIcon)
                );

                // Any direction other than route.forwardDirection counts as backward.
                boolean isForward = entry.direction == route.forwardDirection;
                if (isForward) {
                    forwardBuses.add(marker);
                }
                else {
                    backwardBuses.add(marker);
                }
            }
        }

        // each direction numbers its stops from 1
        int forwardTick = 1;
        int backwardTick = 1;
        for(StopArrival stop : route.stopArrivals) {
            // Stops decide their side by their own direction against routeDirection, not against
            // route.forwardDirection.
            boolean isForward = stop.direction == stop.routeDirection;

            LatLng position = new LatLng(stop.latitude, stop.longitude);
            int tick;
            if (isForward) {
                tick = forwardTick;
                forwardTick++;
            }
            else {
                tick = backwardTick;
                backwardTick++;
            }
            // With stops in the order F, F, B, F, the labels read 1, 2, 1 and 3 for the forward,
            // forward, backward and forward stops.
            String name =
                String.format("%d.%s",
                        tick,
                        stop.name);

            // No title is set, so the click listener consumes taps on stops.
            Marker marker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .visible(false)
            );
            if (isForward) {
                forwardMarkers.add(marker);
                // Each polyline joins its direction's stops in the order of stopArrivals.
                forwardLineOptions.add(position);
            }
            else {
                backwardMarkers.add(marker);
                backwardLineOptions.add(position);
            }

            // The style is set on every pass because the one factory is shared; only the stop
            // equal to the highlighted one turns red.
            if (stop.equals(this.stop)) {
                iconFactory.setStyle(IconGenerator.STYLE_RED);
            }
            else {
                iconFactory.setStyle(IconGenerator.STYLE_GREEN);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(name)));

            // Bounds cover the stops of both directions but not the buses.
            builder.include(marker.getPosition());
        }

        forwardLine = map.addPolyline(forwardLineOptions);
        forwardLine.setVisible(false);
        backwardLine = map.addPolyline(backwardLineOptions);
        backwardLine.setVisible(false);

        // A change of checked button fires directionListener and so refreshMarkers. It has to come
        // after both lines and all marker lists exist. Clearing first makes the check fire even
        // when a direction was tapped before the map was ready.
        directionGroup.clearCheck();
        // No highlighted stop, or one in the forward direction, opens the forward view; a backward
        // stop opens the backward view.
        if (stop == null || stop.direction == stop.routeDirection) {
            directionGroup.check(R.id.btnForward);
        }
        else {
            directionGroup.check(R.id.btnBackward);
        }

        try {
            // build() throws when no point was included, which happens when stopArrivals is empty;
            // the exception is caught and the camera is left where it is.
            final LatLngBounds bounds = builder.build();
            // The camera is moved only after loading, because newLatLngBounds with padding needs
            // the map view to have its size.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate update;
                    if (stop == null) {
                        // The 30 pixels of padding keep edge markers off the border; a highlighted
                        // stop is shown at zoom 16 instead.
                        update = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                    }
                    else {
                        update = CameraUpdateFactory.newLatLngZoom(new LatLng(stop.latitude, stop.longitude), 16);
                    }
                    RouteMap.this.map.moveCamera(update);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker mTracker = ((MyApplication) getApplication()).getTracker();
        // A screen view is sent on every onStart, so returning to this screen counts again.
        mTracker.setScreenName("路線地圖");

        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    boolean checkPlayServices() {// Check device for Play Services APK.
        // When the result is not SUCCESS, the library's dialog is shown if it supplies one for
        // that code, and false is returned either way.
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

    RadioGroup.OnCheckedChangeListener directionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Other ids, such as -1 after clearCheck, change nothing.
            if (checkedId == R.id.btnForward) {
                directionText.setText("往 " + route.forwardTerminal);
                forward = true;
                refreshMarkers();
            }
            else if (checkedId == R.id.btnBackward) {
                directionText.setText("往 " + route.backTerminal);
                forward = false;
                refreshMarkers();
            }
        }
    };

    /**
     * Re-applies direction, showStops and carMode to markers created in onMapReady and adds
     * nothing to the map. Before onMapReady there is nothing to re-apply; the modes chosen so far
     * are applied when onMapReady checks a direction.
     */
    void refreshMarkers() {
        // forwardLine is set only in onMapReady, so it tells whether the markers exist yet.
        if (forwardLine == null)
            return;
        forwardLine.setVisible(forward);
        backwardLine.setVisible(!forward);

        for (Marker m : forwardMarkers) {
            // A stop is shown only if it belongs to the chosen direction and showStops is on.
            m.setVisible(forward && showStops);
        }
        for (Marker m : backwardMarkers) {
            m.setVisible(!forward && showStops);
        }

        BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_RED);
        iconFactory.setContentPadding(3, 1, 3, 1);

        for (Marker m : forwardBuses) {
            // carMode 0 hides every bus, 1 shows the bus drawable, and 2 shows a red label with
            // the bus title; a new label bitmap is built for each bus on every refresh.
            if (carMode == 0) {
                m.setVisible(false);
            }
            else if (carMode == 1){
                m.setIcon(busIcon);
                m.setVisible(forward);
            }
            else {
                m.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(m.getTitle())));
                m.setVisible(forward);
            }
        }
        for (Marker m : backwardBuses) {
            if (carMode == 0) {
                m.setVisible(false);
            }
            else if (carMode == 1){
                m.setIcon(busIcon);
                m.setVisible(!forward);
            }
            else {
                m.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(m.getTitle())));
                m.setVisible(!forward);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each item sets a mode, reapplies visibility through refreshMarkers and returns true;
        // unhandled items go to super.
        if (id == R.id.showCars) {
            carMode = 1;
            refreshMarkers();
            return true;
        } else if (id == R.id.showCarIds) {
            carMode = 2;
            refreshMarkers();
            return true;
        } else if (id == R.id.noCars) {
            carMode = 0;
            refreshMarkers();
            return true;
        } else if (id == R.id.showStops) {
            showStops = true;
            refreshMarkers();
            return true;
        } else if (id == R.id.noStops) {
            showStops = false;
            refreshMarkers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Location is enabled only for this activity's request code 0, a grant on the first
        // permission, and an existing map.
        if (requestCode == 0 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // adView exists only when the banner was added on a tall screen.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
