/*
 * Opens the page given by the Intent's url extra in a zoomable WebView with JavaScript enabled,
 * under a toolbar with up, refresh and close actions. onCreate also loads a banner ad and requests
 * an interstitial under the same timestamp and install-day rules as MobileQuery. Back and up step
 * through WebView history. Once no history is left, they show the interstitial if it has loaded
 * and then leave. showInterstitialAd stores the show time that gates the next request in either
 * activity.
 */
package com.valnolix.tratime.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.valnolix.tratime.R;
import com.valnolix.tratime.ad.AdBanner;

import java.util.Calendar;

public class WebQuery extends AppCompatActivity {
    WebView webView;
    InterstitialAd interstitialAd;
    AdBanner bannerAd;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullquery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String webUrl = intent.getStringExtra("url");
        setTitle(intent.getStringExtra("title"));

        webView = (WebView) findViewById(R.id.wv);
        webView.loadUrl(webUrl);
        // A plain WebViewClient keeps link navigation inside this WebView, which builds the
        // history that back and up walk through.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        //顯示橫幅廣告
        bannerAd = new AdBanner(this, getString(R.string.ad_key_banner_ad));
        bannerAd.loadInto((LinearLayout) findViewById(R.id.ADView));

        int DayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        //載入插頁式廣告
        long timeNow = System.currentTimeMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The interstitial is requested only when the last show was over 1200000 ms (20 minutes)
        // ago or lies after now, and the default -1 passes on a first run. Example: a show 1200001
        // ms ago gives last + 1200000 = now - 1, which is below now, so the request proceeds.
        if((sharedPreferences.getLong("InterstitialAdLastShownMs", -1) + 1200000 < timeNow)
                || (sharedPreferences.getLong("InterstitialAdLastShownMs", -1) > timeNow)) {
            //程式安裝當天不顯示廣告
            if (sharedPreferences.getInt("InstallDay", -1) != DayOfYear) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.ad_key_interstitial_ad));

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker tracker = ((MyApplication) getApplication()).getTracker();

        // A queryType other than 0 or 1 leaves the shared tracker's previous screen name on this
        // hit.
        switch (getIntent().getIntExtra("queryType", 0)) {
            case 0:
                tracker.setScreenName("網頁版查詢");
                break;
            case 1:
                tracker.setScreenName("網頁版各站");
        }

        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build()
        );
    }

    private void showInterstitialAd() {
        // Nothing is shown and no time is saved unless an interstitial was requested in onCreate
        // and has loaded.
        if(interstitialAd != null) if (interstitialAd.isLoaded()) {
            interstitialAd.show();

            long timeNow = System.currentTimeMillis();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit()
                    .putLong("InterstitialAdLastShownMs", timeNow)
                    .apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_close_and_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow walks history like back does, but when history runs out it leaves
                // through finish instead of the back-press path.
                if (webView.canGoBack())
                    webView.goBack();
                else {
                    showInterstitialAd();
                    finish();
                }
                break;

            case R.id.refresh:
                webView.reload();
                break;

            case R.id.close:
                showInterstitialAd();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack())
            webView.goBack();
        else {
            showInterstitialAd();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is released before super.onDestroy, while the activity is still alive.
        if(bannerAd != null) bannerAd.destroy();

        super.onDestroy();
    }
}
