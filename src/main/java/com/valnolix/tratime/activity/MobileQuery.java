/*
 * Shows railway timetable results inside a WebView by POSTing a query built from the launching
 * Intent's extras, then trimming the loaded page with injected JavaScript. onCreate sets up the
 * WebViewClient and calls postQuery. It also sets up a one-time tip dialog and a banner ad, and it
 * requests an interstitial ad when the saved timestamp and install day allow. Back and up
 * navigation follow one rule. From history index 1 the query is posted again, and
 * clearHistoryOnLoad tells the page-finished handler to wipe history. Otherwise the WebView steps
 * back, and only when it cannot is the interstitial shown and the activity left.
 * showInterstitialAd records the show time that gates the next interstitial request.
 */
package com.valnolix.tratime.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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

import java.net.URLEncoder;
import java.util.Calendar;

public class MobileQuery extends AppCompatActivity {
    WebView webView;
    AdBanner bannerAd;
    InterstitialAd interstitialAd;

    /**
     * Set by the back handlers before the query is posted again. It is read and reset only in the
     * querybytime branch of onPageFinished, so history is cleared after the fresh result page has
     * loaded rather than before it.
     */
    boolean clearHistoryOnLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.query);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));

        webView = (WebView) findViewById(R.id.wv);
        // onPageFinished runs for every finished page, and each branch matches by URL substring.
        // Each script's statements run in order. If an element lookup finds nothing, the call on
        // it throws inside the page and the later statements in that script are skipped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The time-based result page loses its timetable selector, condition changer and
                // footer. evaluateJavascript exists only from KitKat (API 19), so older devices
                // run the same script through a javascript: URL.
                if(url.contains("querybytime")) {
                    //清除不必要的元素
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript(
                                "document.getElementById('selectTimeTable').remove();" +
                                        "document.getElementById('changeCondition').remove();" +
                                        "document.getElementById('footer').remove();",
                                null);
                    else
                        webView.loadUrl("javascript:" +
                                "document.getElementById('selectTimeTable').remove();" +
                                "document.getElementById('changeCondition').remove();" +
                                "document.getElementById('footer').remove();");

                    //在載完網頁後清除瀏覽紀錄
                    if(clearHistoryOnLoad) {
                        // Runs after the page has finished, so the newly posted result stays as
                        // the current entry and only older entries are dropped. Resetting the flag
                        // lets later page loads keep their history.
                        webView.clearHistory();
                        clearHistoryOnLoad = false;
                    }
                }

                // On the train-number page, removing the header blocks leaves top margins that the
                // script then zeroes. Index [1] picks the second element with that class, so the
                // first one stays.
                if(url.contains("querybytrainno")) {
                    //清除不必要的元素
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript(
                                "document.getElementById('header').remove();" +
                                        "document.getElementsByClassName('pages-header row pvm')[1].remove();" +
                                        "document.getElementsByClassName('grid header border-radius pam')[0].remove();" +
                                        "document.getElementById('queryForm').style.marginTop = '0px';" +
                                        "document.getElementsByClassName('grid mvl')[0].style.cssText = 'margin-top:0px !important';" +
                                        "document.getElementById('footer').remove();",
                                null);
                    else
                        webView.loadUrl("javascript:" +
                                "document.getElementById('header').remove();" +
                                "document.getElementsByClassName('pages-header row pvm')[1].remove();" +
                                "document.getElementsByClassName('grid header border-radius pam')[0].remove();" +
                                "document.getElementById('queryForm').style.marginTop = '0px';" +
                                "document.getElementsByClassName('grid mvl')[0].style.cssText = 'margin-top:0px !important';" +
                                "document.getElementById('footer').remove();");
                }

                // The station page gets the same trimming as the train-number page, without the
                // 'grid mvl' margin override.
                if(url.contains("querybystation")) {
                    //清除不必要的元素
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript(
                                "document.getElementById('header').remove();" +
                                        "document.getElementsByClassName('pages-header row pvm')[1].remove();" +
                                        "document.getElementsByClassName('grid header border-radius pam')[0].remove();" +
                                        "document.getElementById('queryForm').style.marginTop = '0px';" +
                                        "document.getElementById('footer').remove();",
                                null);
                    else
                        webView.loadUrl("javascript:" +
                                "document.getElementById('header').remove();" +
                                "document.getElementsByClassName('pages-header row pvm')[1].remove();" +
                                "document.getElementsByClassName('grid header border-radius pam')[0].remove();" +
                                "document.getElementById('queryForm').style.marginTop = '0px';" +
                                "document.getElementById('footer').remove();");
                }

                // Checked on every finished page, not only the first. While the launching Intent
                // carries ShowDownBound=true, the second button with that class is clicked after
                // each load.
                if(getIntent().getBooleanExtra("ShowDownBound", false)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webView.evaluateJavascript("document.getElementsByClassName('col col-6 btn btn-embossed btn-primary')[1].click();", null);
                    else
                        webView.loadUrl("javascript:document.getElementsByClassName('col col-6 btn btn-embossed btn-primary')[1].click();");
                }
            }
        });
        // JavaScript must be enabled for both the site's own scripts and the scripts injected
        // above.
        webView.getSettings().setJavaScriptEnabled(true);

        //載入網站
        postQuery();

        //顯示初次使用訊息
        int queryType = intent.getIntExtra("queryType", 0);
        // The tip belongs to the time-based query (queryType 0, also the default when the extra is
        // absent). The dialog cannot be cancelled, so it stays until the button is pressed, which
        // stores false so later launches skip it.
        if(queryType == 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("ShouldTipDelayInfoPosition", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("列車動態資訊");
                builder.setMessage("點擊車次號碼可查看停靠站時刻，以及準點、誤點資訊");
                builder.setCancelable(false);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putBoolean("ShouldTipDelayInfoPosition", false).apply();
                    }
                });
                builder.show();
            }
        }

        //顯示橫幅廣告
        bannerAd = new AdBanner(this, getString(R.string.ad_key_banner_ad));
        bannerAd.loadInto((LinearLayout) findViewById(R.id.ADView));

        int DayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        //載入插頁式廣告
        long timeNow = System.currentTimeMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An interstitial is requested only if the last one was shown more than 1200000 ms (20
        // minutes) ago, or if the stored time lies in the future, for example after a clock
        // change. With nothing stored, the default -1 gives 1199999, which is below the current
        // time, so a first run passes. Example: shown at 1000000000000 with now at 1000001000000
        // gives 1000001200000, which is not below now, so no request is made and interstitialAd
        // stays null.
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

        // A queryType other than 0 or 1 leaves the shared tracker with whatever screen name it
        // last had when the hit is sent.
        switch (getIntent().getIntExtra("queryType", 0)) {
            case 0:
                tracker.setScreenName("行動版查詢");
                break;
            case 1:
                tracker.setScreenName("行動版各站");
        }

        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build()
        );
    }

    /**
     * Builds a form-encoded body from the Intent extras and POSTs it to the time-based or station
     * endpoint, chosen by queryType. It is called from onCreate and again by both back handlers.
     * Each value goes through URLEncoder, so a time of "08:00" becomes "08%3A00", while the fixed
     * endTime is already encoded as 23:59. A null extra makes URLEncoder.encode throw
     * NullPointerException, which the catch logs, and the partly built body is still posted.
     */
    private void postQuery() {
        String data = "";
        Intent intent = getIntent();

        int queryType = intent.getIntExtra("queryType", 0);
        if(queryType == 0) {
            String date = intent.getStringExtra("date");
            String time = intent.getStringExtra("time");

            String dept = intent.getStringExtra("dept");
            String dest = intent.getStringExtra("dest");

            int typeFilter = intent.getIntExtra("type", 0);

            try {
                // A type extra of 0 (also the default) selects RESERVED_TRAIN, 1 selects
                // NON_RESERVED, and any other value selects ALL.
                if (typeFilter == 0) data += "trainTypeList=RESERVED_TRAIN";
                else if (typeFilter == 1) data += "trainTypeList=NON_RESERVED";
                else data += "trainTypeList=ALL";

                data += "&transfer=ONE";
                data += "&startStation=" + URLEncoder.encode(dept, "UTF-8");
                data += "&endStation=" + URLEncoder.encode(dest, "UTF-8");
                data += "&rideDate=" + URLEncoder.encode(date, "UTF-8");
                data += "&startOrEndTime=true";
                data += "&startTime=" + URLEncoder.encode(time, "UTF-8");
                data += "&endTime=23%3A59";
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println(">>>" + data);
            webView.postUrl("https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybytime", data.getBytes());
        }
        else {
            String date = intent.getStringExtra("date");
            String queryStation = intent.getStringExtra("queryStation");

            try {
                data += "station=" + URLEncoder.encode(queryStation, "UTF-8");
                data += "&rideDate=" + URLEncoder.encode(date, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println(">>>" + data);
            webView.postUrl("https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybystation", data.getBytes());
        }
    }

    /**
     * Shows the interstitial only if one was requested in onCreate and has finished loading. The
     * stored time then holds back new requests for 20 minutes in both this activity and WebQuery,
     * since both read InterstitialAdLastShownMs.
     */
    private void showInterstitialAd() {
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

        // Devices below KitKat get the close-only menu, so the refresh case is reached only from
        // KitKat up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            inflater.inflate(R.menu.menu_close_and_refresh, menu);
        else
            inflater.inflate(R.menu.menu_close, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow follows the same three-way rule as onBackPressed.
                if(webView.copyBackForwardList().getCurrentIndex() == 1) {
                    clearHistoryOnLoad = true;
                    postQuery();
                }
                //可以回上一頁
                else if (webView.canGoBack())
                    webView.goBack();
                else {
                    showInterstitialAd();
                    super.onBackPressed();
                }
                break;

            case R.id.refresh:
                // Reloading repeats the current entry, and onPageFinished trims the page again
                // once it completes.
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
        //搜尋結果網址在第一頁 重新搜尋
        if(webView.copyBackForwardList().getCurrentIndex() == 1) {
            clearHistoryOnLoad = true;
            postQuery();
        }
        //可以回上一頁
        else if(webView.canGoBack())
            webView.goBack();
        else {
            // No history is left: the interstitial is shown first if ready, and its time is stored
            // before the activity closes.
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
