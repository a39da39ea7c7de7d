/*
 * Runs the main menu. onCreate wires each tile to its screen, then runs startup steps in order:
 * the three-day update check, the version dialog, the rating prompt, a push-token log, a dialog
 * for a tapped push notification, and one-time preference writes. A remote config flag then picks
 * the main-menu native ad source, either the Google AdLoader or Flurry. The loaded ad object is
 * kept in nativeAd or flurryAd so onDestroy can release it. The options menu, onStart and the
 * rating callbacks report events through the application's analytics Tracker.
 */
package com.valnolix.tratime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.valnolix.tratime.activity.BusUnit;
import com.valnolix.tratime.activity.Favorites;
import com.valnolix.tratime.activity.MyApplication;
import com.valnolix.tratime.activity.TrainUnit;
import com.valnolix.tratime.util.AnalyticsHelper;
import com.valnolix.tratime.util.UpdateChecker;
import com.valnolix.tratime.fcm.NotificationViewer;

import java.util.Calendar;

import io.fabric.sdk.android.Fabric;
import tw.valnolix.bus.activity.PublicBike;

public class TRATimeActivity extends AppCompatActivity {
    /**
     * Default shared preferences; null until onCreate assigns it.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes Crashlytics before the layout is built, so the rest of onCreate runs with
        // crash reporting active.
        Fabric.with(this, new Crashlytics());
        // The returned instance is not kept; the call only initializes Firebase Analytics for this
        // context.
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 選單按鈕
        LinearLayout btnTraTime = (LinearLayout) findViewById(R.id.btnTraTime);
        btnTraTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TRATimeActivity.this, TrainUnit.class);
                startActivity(intent);
            }
        });
        LinearLayout btnTraSta = (LinearLayout) findViewById(R.id.btnTraSta);
        btnTraSta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TRATimeActivity.this, TrainUnit.class);
                // Opens the same TrainUnit screen as the timetable tile, but with showStaQuery set
                // so that screen starts in station query mode.
                intent.putExtra("showStaQuery", true);
                startActivity(intent);
            }
        });
        LinearLayout btnBus = (LinearLayout) findViewById(R.id.btnBus);
        btnBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TRATimeActivity.this, BusUnit.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnPriceQuery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The price tile opens no screen; it shows a fixed notice that the back key cannot
                // dismiss, and the single button only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(TRATimeActivity.this);
                builder.setTitle("功能調整中");
                builder.setMessage("因台鐵網站改版，票價查詢功能調整中，將於之後改版重新推出，現階段您可直接使用查詢列車時刻即可取得票價資訊");
                builder.setCancelable(false);
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        });
        findViewById(R.id.btnFavorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TRATimeActivity.this, Favorites.class));
            }
        });
        findViewById(R.id.btnPublicBike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Day of year only, compared below with the stored InstallDay.
                int todayDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                long now = System.currentTimeMillis();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TRATimeActivity.this);

                // An interstitial is allowed only when the stored last-shown time is more than 20
                // minutes (1,200,000 ms) old or lies in the future, as after a clock change, and
                // today is not the install day. A missing time reads as -1, and -1 + 1,200,000 is
                // below any real now, so the time test passes. Example: shown 10 minutes ago gives
                // last + 20 min > now and last < now, so no ad. InstallDay holds only a day of
                // year, so the same day in a later year also blocks the ad.
                boolean canShowAd = (preferences.getLong("InterstitialAdLastShownMs", -1) + 20*60*1000 < now ||
                        preferences.getLong("InterstitialAdLastShownMs", -1) > now) &&
                        preferences.getInt("InstallDay", -1) != todayDay;
                PublicBike.start(TRATimeActivity.this, canShowAd);
            }
        });

        // Must be assigned before checkDailyUpdate and showVersionDialog, which read this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        checkDailyUpdate();
        showVersionDialog();
        initRatePrompt();

        // The token is requested and logged only when Play Services reports SUCCESS.
        if (isPlayServicesAvailable()) {
            Log.i("推播系統", "FCM Token：" + FirebaseInstanceId.getInstance().getToken());
        } else {
            Log.i("推播系統", "尚未安裝Google Play Services");
        }

        // A tapped Firebase Cloud Messaging notification delivers its data as launch extras
        // including google.message_id. The outer check keeps a null Bundle away from
        // showPushNotification, which reads the extras without checking.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("google.message_id") != null) {
                showPushNotification();
            }
        }

        // Runs once: the default true lets the first launch in, and the synchronous commit of
        // false keeps later launches out. Clearing the rating library's show-dialog choice lets
        // its prompt be shown again where it had been switched off.
        if (preferences.getBoolean("AppRateStateCleared5", true)){
            hotchemi.android.rate.AppRate.with(this).clearAgreeShowDialog();
            preferences.edit().putBoolean("AppRateStateCleared5", false).commit();
        }

        // Written only when absent, so it keeps the day of year of the first launch; the public
        // bike tile compares against it to skip ads on that day.
        if (preferences.getInt("InstallDay", -1) == -1) {
            int todayDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            preferences.edit().putInt("InstallDay", todayDay).apply();
        }

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build());
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // A cache expiry of one second means nearly every launch fetches from the network; values
        // become active only when the fetch succeeds.
        remoteConfig.fetch(1)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                    }
                });

        // The fetch above completes later, so this flag comes from values activated on an earlier
        // launch or from the XML defaults set just before.
        if (!remoteConfig.getBoolean("main_menu_native_ad_flurry_only")) {
            // Requests one native ad accepting both app-install and content formats. Whichever
            // arrives is kept in nativeAd for onDestroy and inflated into the nativeAd container;
            // on failure the container is hidden so the menu shows no empty slot.
            AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.ad_key_main_menu_native))
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            nativeAd = ad;
                            ViewGroup parent = (ViewGroup) findViewById(R.id.nativeAd);
                            populateAppInstallAd(parent, ad);
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            nativeAd = ad;
                            ViewGroup parent = (ViewGroup) findViewById(R.id.nativeAd);
                            populateContentAd(parent, ad);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e("原生廣告", "onAdFailedToLoad errorCode = " + errorCode);
                            findViewById(R.id.nativeAd).setVisibility(View.GONE);
                        }
                    })
                    .withNativeAdOptions(
                            new NativeAdOptions.Builder()
                                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                    .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            // Fetches asynchronously; flurryListener inflates the ad when onFetched fires. The
            // listener is a field initializer, so it is already set when onCreate reaches here.
            flurryAd = new FlurryAdNative(this, "主選單原生廣告");
            flurryAd.setListener(flurryListener);
            flurryAd.fetchAd();
        }
    }

    /**
     * Holds the ad the AdLoader delivered, or null; it is released only in onDestroy.
     */
    NativeAd nativeAd = null;
    /**
     * Set only on the Flurry branch of onCreate and null otherwise, which onDestroy checks.
     */
    FlurryAdNative flurryAd = null;
    /**
     * Fills the nativeAd container from Flurry assets, each of which may be absent; the other
     * callbacks only log under the FlurryNative tag.
     */
    FlurryAdNativeListener flurryListener = new FlurryAdNativeListener() {
        String tag = "FlurryNative";
        @Override
        public void onFetched(FlurryAdNative adObject) {
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.nativeAd);

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a root passed, inflate attaches nad_main_f to the container and returns the
            // container itself, so the lookup below searches the whole container.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.nad_main_f, viewGroup);

            ViewGroup adView = (ViewGroup) view.findViewById(R.id.adView);

            // 主標題
            if (adObject.getAsset("headline") != null) {
                adObject.getAsset("headline").loadAssetIntoView(adView.findViewById(R.id.txtNadTitle));
            }

            // 副標題
            if (adObject.getAsset("source") != null) {
                adObject.getAsset("source").loadAssetIntoView(adView.findViewById(R.id.txtNadSubtitle));
            }

            // 圖片
            if (adObject.getAsset("secImage") != null) {
                adObject.getAsset("secImage").loadAssetIntoView(adView.findViewById(R.id.imgNadIcon));
            } else if (adObject.getAsset("secHqImage") != null) {
                adObject.getAsset("secHqImage").loadAssetIntoView(adView.findViewById(R.id.imgNadIcon));
            }

            // 動作按鈕
            if (adObject.getAsset("callToAction") != null) {
                adObject.getAsset("callToAction").loadAssetIntoView(adView.findViewById(R.id.btnCallToAction));
            } else {
                adView.findViewById(R.id.btnCallToAction).setVisibility(View.GONE);
            }

            // 贊助品牌
            if (adObject.getAsset("secHqBrandingLogo") != null) {
                adObject.getAsset("secHqBrandingLogo").loadAssetIntoView(adView.findViewById(R.id.sponsoredImage));
            }

            // Registered after every asset is loaded, so the whole ad view is the area Flurry
            // tracks for impressions and clicks.
            adObject.setTrackingView(adView);
        }

        @Override
        public void onError(FlurryAdNative adObject, FlurryAdErrorType error, int errorCode) {
            // Only fetch failures are logged; other error types are ignored and the container is
            // left as it is.
            if(error.equals(FlurryAdErrorType.FETCH))
                Log.i(tag, "onFetchFailed "+errorCode);

        }

        @Override
        public void onCloseFullscreen(FlurryAdNative adObject) {
            Log.i(tag, "onCloseFullscreen ");
        }

        @Override
        public void onShowFullscreen(FlurryAdNative adObject) {
            Log.i(tag, "onShowFullscreen ");
        }

        @Override
        public void onExpanded(FlurryAdNative adObject) {
            Log.i(tag, "onExpanded ");
        }

        @Override
        public void onAppExit(FlurryAdNative adObject) {
            Log.i(tag, "onAppExit ");
        }

        @Override
        public void onCollapsed(FlurryAdNative adObject) {
            Log.i(tag, "onCollapsed ");
        }

        @Override
        public void onImpressionLogged(FlurryAdNative adObject) {
            Log.i(tag, "onImpressionLogged ");
        }

        @Override
        public void onClicked(FlurryAdNative adObject) {
            Log.i(tag, "onClicked ");
        }
    };

    /**
     * 若為新安裝版本，提醒至FB查看資訊；若版本號碼有新變化，顯示新功能資訊
     */
    private void showVersionDialog() {
        // A stored 0 means no version was saved, the first-install case.
        final int ver = preferences.getInt("version", 0);
        // Integer.valueOf throws NumberFormatException if this string resource is not a plain
        // integer.
        final int currentVer = Integer.valueOf(getResources().getString(R.string.currentVersionCode));

        // Stored versions 1 to 24 count as an older install and set the OldUser flag; this runs
        // before the dialogs and does not depend on them.
        if (ver != 0 && ver <= 24) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("OldUser", true);
            editor.commit();
        }

        // On first install the current version is saved at once, so this prompt appears only once
        // whichever button is pressed.
        if (ver == 0) {
            // 新安裝
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提醒您");
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.goToFbPage));
            builder.setPositiveButton("立即前往", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // getPackageInfo throws when the Facebook app is absent, and the catch then
                    // opens the web page instead; a failure of the first startActivity also lands
                    // in the catch.
                    try {
                        getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton("不，謝了", null);
            builder.show();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("version", currentVer);
            editor.commit();
        } else if (ver != currentVer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.currentVersionName) + "版新功能");
            builder.setMessage(getResources().getString(R.string.newFeatures));
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("version", currentVer);
                    editor.commit();
                }
            });
            builder.setNegativeButton("下次再看", null);
            builder.show();
        }
    }

    /**
     * 每隔三天自動查詢更新
     */
    private void checkDailyUpdate() {
        Time now = new Time();
        now.setToNow();
        // Time.yearDay counts from 0, so the default 0 makes the first launch check. Saving today
        // plus three before the check starts spaces checks three days apart whether or not the
        // check succeeds.
        int checkDay = preferences.getInt("checkDay", 0);
        // The second clause handles year-end wrap: a check on day 359 or later stores 362 or more.
        // Example: a check on day 363 stores 366. On day 0 of the next year, 0 >= 366 fails, but
        // 366 > 361 and 0 + 3 < 366, so the check runs.
        if (now.yearDay >= checkDay || (checkDay > 361 && now.yearDay + 3 < checkDay)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("checkDay", now.yearDay + 3);
            editor.apply();
            new UpdateChecker(this).checkForUpdate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.openFbPage:
                // Logs the tap as an analytics event, then opens the page the same way as the
                // first-install dialog.
                Tracker tracker = ((MyApplication) getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("行銷")
                        .setAction("開啟FB專頁")
                        .setLabel("從主畫面")
                        .build());
                try {
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                    startActivity(intent);
                }
                return true;
            case R.id.checkUpdate:
                new UpdateChecker(this).checkForUpdateWithDialog();
                return true;
            case R.id.privacyPolicy:
                // Shows the policy in a WebView inside a cancelable dialog. The plain
                // WebViewClient keeps link navigation inside that view, and the cache is bypassed
                // so the current page is loaded.
                WebView web = new WebView(this);
                web.loadUrl("http://site.example/privacy_policy.htm");
                web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                web.getSettings().setJavaScriptEnabled(true);
                web.setWebViewClient(new WebViewClient());

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(web);
                builder.setCancelable(true);
                builder.setNegativeButton("關閉", null);
                builder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so returning to the menu counts as another
        // screen view.
        MyApplication application = (MyApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName("主選單");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
        // unavailable.
        if(result != ConnectionResult.SUCCESS) {
            Log.i("MainActivity", "No Google Play Service");
            return false;
        }
        return true;
    }

    void showPushNotification() {
        // 讀取推播附帶的資料
        Bundle extras = getIntent().getExtras();
        String extraString = "";
        // Joins every extra into key->value lines for the log only; the dialog uses just title,
        // detail and url.
        for (String key : extras.keySet()) {
            extraString += key + "->" + extras.get(key) + "\n";
        }
        Log.i("推播系統", "使用者點擊通知：" + extraString);

        // A missing key gives null, and the dialog then shows without that title or message.
        final String title = extras.getString("title");
        final String detail = extras.getString("detail");
        final String url = extras.getString("url");

        // 顯示推播內容
        AlertDialog.Builder builder = new AlertDialog.Builder(TRATimeActivity.this);
        builder.setCancelable(false);
        builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsHelper.trackEvent(TRATimeActivity.this,
                        "推播系統", "使用者不看詳情", title);
            }
        });
        builder.setTitle(title);
        builder.setMessage(detail);
        // This condition covers only the setPositiveButton call below, so without a url the dialog
        // offers just 關閉. Both buttons record an analytics event labeled with the title.
        if (url != null)
        builder.setPositiveButton("查看詳情", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsHelper.trackEvent(TRATimeActivity.this,
                        "推播系統", "使用者查看詳情", title);
                Intent intent = new Intent(TRATimeActivity.this, NotificationViewer.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        builder.show();

    }

    private void initRatePrompt() {
        // One editor serves every click; apply writes whatever the branch set, and a result other
        // than the three buttons writes nothing new.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // 設定評分提醒，並記錄使用者的選擇
        hotchemi.android.rate.AppRate.with(this)
                .setInstallDays(14)
                .setLaunchTimes(20)
                .setRemindInterval(3)
                .setDebug(false)
                .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                    @Override
                    public void onClickButton(int result) {
                        MyApplication application = (MyApplication) getApplication();
                        Tracker tracker = application.getTracker();
                        // AppRateState stores 1 for agree, 2 for remind later and 3 for refuse.
                        // Rated is true for both agree and refuse, so it marks a final answer
                        // rather than an actual rating.
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("評分").setAction("同意評分")
                                    .build());
                            editor.putInt("AppRateState", 1);
                            editor.putBoolean("Rated", true);
                        } else if (result == DialogInterface.BUTTON_NEUTRAL) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("評分").setAction("稍後提醒")
                                    .build());
                            editor.putInt("AppRateState", 2);
                            editor.putBoolean("Rated", false);
                        } else if (result == DialogInterface.BUTTON_NEGATIVE) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("評分").setAction("拒絕評分")
                                    .build());
                            editor.putInt("AppRateState", 3);
                            editor.putBoolean("Rated", true);
                        }
                        editor.apply();
                    }
                }).monitor();
    }

    private void populateAppInstallAd(ViewGroup viewGroup, NativeAppInstallAd nativeAppInstallAd) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // As in onFetched, inflating with a root attaches nad_main_a and returns the container, so
        // the ad view is found inside it.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.nad_main_a, viewGroup);

        NativeAppInstallAdView adView = (NativeAppInstallAdView) view.findViewById(R.id.appInstallAdView);

        // 設定廣告元件
        // === 主標題
        TextView txtTitle = (TextView) adView.findViewById(R.id.txtNadTitle);
        txtTitle.setText(nativeAppInstallAd.getHeadline());
        adView.setHeadlineView(txtTitle);
        // === 副標題
        TextView txtSub = (TextView) adView.findViewById(R.id.txtNadSubtitle);
        txtSub.setText(nativeAppInstallAd.getBody());
        adView.setBodyView(txtSub);
        // === 圖示
        ImageView imgIcon = (ImageView) adView.findViewById(R.id.imgNadIcon);
        adView.setImageView(imgIcon);
        imgIcon.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        // === 動作按鈕
        Button btnAction = (Button) adView.findViewById(R.id.btnCallToAction);
        btnAction.setText(nativeAppInstallAd.getCallToAction());
        adView.setCallToActionView(btnAction);

        // Bound last, after every asset view is registered.
        adView.setNativeAd(nativeAppInstallAd);
    }

    private void populateContentAd(ViewGroup viewGroup, NativeContentAd nativeContentAd) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.nad_main_c, viewGroup);

        // The content layout reuses the appInstallAdView id for its NativeContentAdView.
        NativeContentAdView adView = (NativeContentAdView) view.findViewById(R.id.appInstallAdView);

        // 設定廣告元件
        // === 主標題
        TextView txtTitle = (TextView) adView.findViewById(R.id.txtNadTitle);
        txtTitle.setText(nativeContentAd.getHeadline());
        adView.setHeadlineView(txtTitle);
        // === 副標題
        TextView txtSub = (TextView) adView.findViewById(R.id.txtNadSubtitle);
        txtSub.setText(nativeContentAd.getBody());
        adView.setBodyView(txtSub);
        // === 圖示
        if (nativeContentAd.getLogo() != null) {
            ImageView imgIcon = (ImageView) adView.findViewById(R.id.imgNadIcon);
            adView.setImageView(imgIcon);
            imgIcon.setImageDrawable(nativeContentAd.getLogo().getDrawable());
        }
        adView.setNativeAd(nativeContentAd);
    }

    @Override
    protected void onDestroy() {
        // Only the two formats the loader requests can be stored here, and each is destroyed
        // through its own type before the activity goes away.
        if (nativeAd != null) {
            if (nativeAd instanceof NativeAppInstallAd) {
                NativeAppInstallAd ad = (NativeAppInstallAd) nativeAd;
                ad.destroy();
            } else if (nativeAd instanceof NativeContentAd) {
                NativeContentAd ad = (NativeContentAd) nativeAd;
                ad.destroy();
            }
        }

        // Set only on the Flurry branch of onCreate, so it is null after the AdLoader branch.
        if (flurryAd != null) {
            flurryAd.destroy();
        }

        super.onDestroy();
    }
}
