/*
 * Shows a map of public bike stations for the chosen city, where a two-way switch shows either the
 * rent markers or the return markers. onCreate checks Play Services, then shows a spinner, asks
 * for the map and builds the location client; onStart connects that client, and onConnected checks
 * the permission before centering on the user. onMapReady sets the city's default camera and
 * starts FetchStationsTask, which downloads stations on a worker thread and posts marker building
 * back to the main thread through handler. The map, center, lastLocation, markerInfo and both
 * marker lists are shared by these steps, and centerWhenMapReady hands off between location and
 * map readiness when they arrive in either order.
 */
package tw.valnolix.bus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.valnolix.tratime.R;
import com.valnolix.tratime.ad.AdBanner;
import com.valnolix.tratime.activity.MyApplication;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.LinkedList;

import tw.valnolix.bus.data.BikeStationApi;
import tw.valnolix.bus.data.CitySettings;
import tw.valnolix.bus.model.BikeStation;

public class PublicBike extends InterstitialBaseActivity
                        implements GoogleApiClient.ConnectionCallbacks,
                            GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    ProgressDialog progressDialog;
    GoogleMap map;
    /**
     * Built when the activity is constructed on the main thread, so runnables that
     * FetchStationsTask posts here run where the map and views may be touched.
     */
    Handler handler = new Handler();

    /**
     * Keyed by station name, which is also each marker's title, so a station's rent and return
     * markers share one tip; stations with the same name keep the tip written last.
     */
    HashMap<String, String> markerInfo = new HashMap<String, String>();
    /**
     * Each station adds one marker to this list and one to returnMarkers, in the same order; the
     * switch only changes their visibility and never rebuilds them.
     */
    LinkedList<Marker> rentMarkers = new LinkedList<Marker>();
    LinkedList<Marker> returnMarkers = new LinkedList<Marker>();

    TextView tipsView;
    SegmentedGroup queryTypeGroup;
    LatLng center;
    AdBanner bannerAd;
    GoogleApiClient apiClient;
    /**
     * Stays null until centerOnUserLocation reads a fix; FetchStationsTask passes it to getTips,
     * so tips built before a fix get null.
     */
    Location lastLocation;
    /**
     * Set only by centerOnUserLocation when the map isn't ready; read once by onMapReady.
     */
    boolean centerWhenMapReady;


    /**
     * Puts the flag under the "ShowInterstitial" key of the intent that starts this screen.
     */
    public static void start(Context context, boolean showInterstitial) {
        Intent intent = new Intent(context, PublicBike.class);
        intent.putExtra("ShowInterstitial", showInterstitial);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_bike);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("查詢租賃站資訊中...");
        progressDialog.setCancelable(false);

        // Without Play Services the screen stays up without its map, location client, station
        // fetch or banner; onStart then skips connect, as apiClient stays unbuilt.
        if (!checkPlayServices()) {
            return;
        }
        // The dialog can't be cancelled, so the spinner stays until one of FetchStationsTask's
        // posted runnables dismisses it, on success or on failure.
        progressDialog.show();

        tipsView = (TextView)findViewById(R.id.txtTips);
        queryTypeGroup = (SegmentedGroup)findViewById(R.id.segQueryType);
        // No markers exist yet at this point; the check call at the end of marker building fires
        // this listener and makes the first set visible.
        queryTypeGroup.setOnCheckedChangeListener(segmentChangeListener);

        //取得Google地圖物件
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        //Google API Client
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        bannerAd = new AdBanner(this, getResources().getString(R.string.ad_key_banner_ad));
        bannerAd.loadInto((LinearLayout)findViewById(R.id.ADView));
    }



    /**
     * 實作OnMapReadyCallback的方法
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(markerClickListener);

        // Any city other than the three listed falls back to the same coordinates as city 1; zoom
        // 15 is used both here and for the user's location.
        if (CitySettings.getCity(this) == 1) {            //台北
            center = new LatLng(25.048222, 121.520526);

        } else if (CitySettings.getCity(this) == 5) {     //台中
            center = new LatLng(24.155525, 120.663040);

        } else if (CitySettings.getCity(this) == 8) {     //高雄
            center = new LatLng(22.631386, 120.301951);

        } else {
            center = new LatLng(25.048222, 121.520526);
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, 15);
        map.moveCamera(update);

        // A location that arrived first is applied now; the stations are fetched only now, so
        // their markers have a map to go on.
        if (centerWhenMapReady) {
            centerOnUserLocation();
        }
        (new FetchStationsTask()).start();
    }



    @Override
    protected void onStart() {
        super.onStart();

        // A screen view is sent on every onStart, including when returning from another screen.
        Tracker tracker = ((MyApplication)getApplication()).getTracker();
        tracker.setScreenName("公共自行車");
        tracker.send((new HitBuilders.ScreenViewBuilder()).build());

        // apiClient is only built when the onCreate check passed; the check can pass later, once
        // the user has resolved the error.
        if (apiClient != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            apiClient.connect();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            // Pairs with the connect in onStart; a later onStart connects again and repeats the
            // location step.
            apiClient.disconnect();
        }
    }


    /**
     * 檢查是否可使用GooglePlay Service，若無法使用且可由使用者處理則顯示錯誤對話框
     */
    boolean checkPlayServices() {
        // Returns true only for SUCCESS; any other code returns false, and a dialog with request
        // code 0 is shown only when the user can resolve the error.
        int ErrorCode;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        ErrorCode = api.isGooglePlayServicesAvailable(this);
        if (ErrorCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(ErrorCode)) {
                //顯示GooglePlay Service的錯誤對話框
                api.getErrorDialog(this, ErrorCode, 0).show();
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * 計算兩經緯度之間的直線距離，單位：公尺
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double R = 6371000;
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(deltaLng/2) * Math.sin(deltaLng/2);
        // The atan2 form of the arc angle stays accurate for the short distances between a user
        // and a city center.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }



    @Override
    public void onConnected(Bundle bundle) {
        // Request code 0 is the code that onRequestPermissionsResult checks for.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            centerOnUserLocation();
        } else {
            //在程式執行時詢問使用者授予定位權限
            String[] permissions = { android.Manifest.permission.ACCESS_FINE_LOCATION };
            ActivityCompat.requestPermissions(PublicBike.this, permissions, 0);
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * 定位權限請求的結果：授予則定位，否則顯示通知訊息
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, takes the toast branch like a
        // denial.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                centerOnUserLocation();
            } else {
                Toast.makeText(this, "無法取得您的位置，請至設定開啟權限", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * 將用戶當前位置設為地圖的中心點，若距離太遠則不變動
     */
    private void centerOnUserLocation() {
        // The map may not be ready yet when location arrives first; onMapReady then comes back
        // here, with the client still connected.
        if (map == null) {
            centerWhenMapReady = true;
            return;
        }
        // Turns on the map's own location layer as well as moving the camera.
        map.setMyLocationEnabled(true);

        // May be null when there is no cached fix; the camera then stays on the city center.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            // Uses center, which is set in onMapReady before any call gets here.
            Double dist = distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    center.latitude, center.longitude);
            // Only a fix within 80,000 m of the city center moves the camera; a fix 100 km away
            // leaves the default view.
            if (dist < 80000) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15);
                map.moveCamera(update);
            }
        }
        // One read per connection; the client is not kept running to track movement.
        apiClient.disconnect();
    }


    /**
     * 標記點點擊事件
     */
    GoogleMap.OnMarkerClickListener  markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Rent and return markers of a station share the title, so both show the same tip;
            // returning false keeps the map's default marker behavior, such as the info window.
            String tips = markerInfo.get(marker.getTitle());
            if (tips != null) {
                tipsView.setText(tips);
            }
            return false;
        }
    };



    /**
     * 當Segmented Button選擇不同的查詢功能，控制標記點的可見性
     */
    RadioGroup.OnCheckedChangeListener segmentChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Any id other than btnRent shows the return markers.
            if (checkedId == R.id.btnRent) {
                for (Marker marker : rentMarkers) {
                    marker.setVisible(true);
                }
                for (Marker marker : returnMarkers) {
                    marker.setVisible(false);
                }
            } else {
                for (Marker marker : rentMarkers) {
                    marker.setVisible(false);
                }
                for (Marker marker : returnMarkers) {
                    marker.setVisible(true);
                }
            }
        }
    };


    /**
     * 背景抓取租賃站資訊執行緒
     */
    private class FetchStationsTask extends Thread {

        @Override
        public void run() {
            try {
                BikeStationApi client = new BikeStationApi(PublicBike.this, CitySettings.getCity(PublicBike.this));
                int city = CitySettings.getCity(PublicBike.this);
                // City 10 is passed to fetchStations as 0, while the BikeStationApi constructor
                // receives the unmapped city.
                if (city == 10) city = 0;
                final BikeStation[] stations = client.fetchStations(city);
                if (stations == null) {
                    // A null result goes to the same catch and toast as a network error.
                    throw (new Exception());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Lives for one run; stations whose icon text is the same reuse one
                        // bitmap, so the generator runs once per distinct label.
                        HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<String, BitmapDescriptor>();
                        IconGenerator iconGenerator = new IconGenerator(PublicBike.this);

                        for (BikeStation site : stations) {
                            markerInfo.put(site.name, site.getTips(lastLocation));
                            LatLng loc = new LatLng(site.latitude, site.longitude);
                            BitmapDescriptor icon;

                            //租借車子的自訂標記圖片
                            String cacheName = site.getIconText(true);    //合成快取鍵值
                            icon = markerIconCache.get(cacheName);
                            if (icon == null) {
                                iconGenerator.setStyle(site.getIconStyle(true));
                                icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(site.getIconText(true)));
                                markerIconCache.put(cacheName, icon);
                            }
                            // Both markers are added hidden; which set becomes visible is decided
                            // by the switch.
                            Marker rentMarker = map.addMarker(new MarkerOptions().position(loc)
                                    .title(site.name)
                                    .snippet(site.getSummary())
                                    .icon(icon)
                                    .visible(false)
                            );
                            rentMarkers.add(rentMarker);

                            //歸還車子的自訂標記圖片
                            cacheName = site.getIconText(false);
                            icon = markerIconCache.get(cacheName);
                            if (icon == null) {
                                iconGenerator.setStyle(site.getIconStyle(false));
                                icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(cacheName));
                                markerIconCache.put(cacheName, icon);
                            }
                            Marker returnMarker = map.addMarker(new MarkerOptions().position(loc)
                                    .title(site.name)
                                    .snippet(site.getSummary())
                                    .icon(icon)
                                    .visible(false)
                            );
                            returnMarkers.add(returnMarker);
                        }
                        // Dismissed only after every station's markers are added.
                        progressDialog.dismiss();
                        queryTypeGroup.check(R.id.btnRent);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Posted so the dismiss and toast run on the main thread; no markers are added on
                // this path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(PublicBike.this, "發生錯誤，請檢查網路連線，或稍後重試",Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissed here as well, so a spinner still showing when the screen is destroyed doesn't
        // outlive it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
