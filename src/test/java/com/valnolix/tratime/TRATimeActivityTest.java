/*
 * Drives the main menu activity under Robolectric against the server held by the class rule,
 * checking the screens its entries start, its first-launch, new-version, update-check and
 * push-message dialogs, its options menu, its native ads and its tracked hits. State flows through
 * the default shared preferences, which helpers seed so a launch skips or triggers particular
 * dialogs, and through static fields on the ad and remote-config classes that tests set and reset
 * in finally. Helpers build the activity, read the latest dialog or started intent, click dialog
 * buttons and then idle the main looper, and poll for the asynchronous update check.
 */
package com.valnolix.tratime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.ads.FlurryAdNative;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valnolix.tratime.activity.BusUnit;
import com.valnolix.tratime.activity.Favorites;
import com.valnolix.tratime.activity.MyApplication;
import com.valnolix.tratime.activity.TrainUnit;
import com.valnolix.tratime.fcm.NotificationViewer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import hotchemi.android.rate.AppRate;
import standin.ServerRule;
import tw.valnolix.bus.activity.PublicBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TRATimeActivityTest {
    /**
     * One server for the whole class; the update-check test changes its apps.properties data and
     * resets it to null afterwards.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The day (of the framework's clock) the next update check is due when one is made today. */
    static int nextCheckDay() {
        Time now = new Time();
        now.setToNow();
        // Plain addition with no wrap past the year's end, so a check on yearDay 360 yields 363.
        return now.yearDay + 3;
    }

    static SharedPreferences.Editor checkedToday() {
        // Returns the editor uncommitted so callers can add keys and commit once; this checkDay
        // keeps the launch from running the update check.
        return preferences().edit().putInt("checkDay", nextCheckDay());
    }

    /** A user who has seen this version and whose update check is not due. */
    public static void returningUser() {
        // Version 1 is what a launch stores as seen, so no new-version dialog opens.
        checkedToday().putInt("version", 1).commit();
    }

    /** A new process: the rate library's singleton holds an earlier test's application. */
    public static void newRateLibrary() throws ReflectiveOperationException {
        // setAccessible lets the static field be cleared whatever its access; null makes the next
        // launch build a new instance.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    static ActivityController<TRATimeActivity> launch(Intent intent) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(TRATimeActivity.class, intent).setup();
    }

    static android.support.v7.app.AlertDialog latestDialog() {
        // The menu's own dialogs are support AlertDialogs; the update check's are platform
        // AlertDialogs, which tests read through ShadowAlertDialog instead.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(android.support.v7.app.AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The two dialog kinds have separate getButton methods. Idling afterwards lets work posted by
     * the click run before the caller asserts.
     */
    static void click(android.app.Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent next(TRATimeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Map<String, String> lastHit() {
        Tracker tracker = ((MyApplication) RuntimeEnvironment.getApplication()).getTracker();
        // The last hit as a parameter map, such as the &ea value tests compare; an empty hit list
        // throws.
        return tracker.hits.get(tracker.hits.size() - 1);
    }

    /** Idles the main looper until the update check's answer (toast or dialog) has come. */
    static void awaitUpdateCheck() throws InterruptedException {
        // Stops once a toast exists or the latest platform AlertDialog is something other than a
        // ProgressDialog. A ProgressDialog is an AlertDialog subclass, so it alone does not end
        // the wait. Gives up silently after 500 rounds of 20 ms, about 10 s, leaving the caller's
        // assertions to fail.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null
                && !(ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void menuEntriesStartTheirScreens() {
        returningUser();
        TRATimeActivity activity = launch(null).get();
        assertTrue(activity.findViewById(R.id.btnTraTime).isShown());

        activity.findViewById(R.id.btnTraTime).performClick();
        assertEquals(TrainUnit.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.btnTraSta).performClick();
        Intent station = next(activity);
        // Building the screen from the station entry's intent shows it opens on page 1 of its
        // pager, which the class name alone would not reveal.
        TrainUnit trainUnit = Robolectric.buildActivity(TrainUnit.class, station).setup().get();
        assertEquals(1, ((ViewPager) trainUnit.findViewById(R.id.pager)).getCurrentItem());
        activity.findViewById(R.id.btnBus).performClick();
        assertEquals(BusUnit.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.btnFavorites).performClick();
        assertEquals(Favorites.class.getName(), next(activity).getComponent().getClassName());
        // On the install day the public bike screen shows no interstitial.
        activity.findViewById(R.id.btnPublicBike).performClick();
        Intent bike = next(activity);
        assertEquals(PublicBike.class.getName(), bike.getComponent().getClassName());
        assertFalse(bike.getBooleanExtra("ShowInterstitial", true));

        activity.findViewById(R.id.btnPriceQuery).performClick();
        // The price query entry opens a dialog instead of starting a screen.
        assertEquals("功能調整中", text(latestDialog(), R.id.alertTitle));
    }

    @Test
    public void firstLaunchOffersPageAndStoresVersionInstallDayAndRateState() throws Exception {
        newRateLibrary();
        // checkDay without a version makes this a first launch with the update check off.
        checkedToday().commit();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registers an installed package so the launch finds it; the page link that the positive
        // button opens is checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        // Seeded false so the test can see the first launch set it true.
        rate.edit().putBoolean("android_rate_is_agree_show_dialog", false).commit();
        TRATimeActivity activity = launch(null).get();

        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.goToFbPage), text(dialog, android.R.id.message));
        // The first launch stores version 1 and today's Calendar day of year as InstallDay, and
        // counts one launch for the rate library.
        assertEquals(1, preferences().getInt("version", 0));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), preferences().getInt("InstallDay", -1));
        assertTrue(rate.getBoolean("android_rate_is_agree_show_dialog", false));
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("fb://page/000000000000000", next(activity).getDataString());

        // The next launch keeps the install day and clears the rate state no more.
        preferences().edit().putInt("InstallDay", 5).commit();
        rate.edit().putBoolean("android_rate_is_agree_show_dialog", false).commit();
        launch(null);
        assertEquals(5, preferences().getInt("InstallDay", -1));
        assertFalse(rate.getBoolean("android_rate_is_agree_show_dialog", true));
        // The launch count goes from 1 to 2.
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void newVersionDialogStoresVersionOnlyOnOk() {
        // A stored version of 24, not the current 1, opens the new-version dialog and marks
        // OldUser.
        checkedToday().putInt("version", 24).commit();
        launch(null);
        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals("1.0版新功能", text(dialog, R.id.alertTitle));
        assertTrue(preferences().getBoolean("OldUser", false));
        // The negative button keeps 24, so the dialog appears again on the next launch, where the
        // positive button stores 1.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(24, preferences().getInt("version", 0));

        launch(null);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, preferences().getInt("version", 0));
    }

    @Test
    public void updateCheckEveryThreeDaysAndFromMenu() throws Exception {
        // Due (checkDay 0): the server knows version 2.
        preferences().edit().putInt("version", 1).commit();
        TRATimeActivity activity = launch(null).get();
        awaitUpdateCheck();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已有新版本", shadowOf(update).getTitle());
        // The positive button opens the store page, and checkDay becomes the day a check made
        // today stores.
        click(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.valnolix.tratime", next(activity).getDataString());
        assertEquals(nextCheckDay(), preferences().getInt("checkDay", 0));

        try {
            // apps.properties body and expected toast: the same version gives the up-to-date
            // toast, while a non-numeric value or an empty body gives the cannot-check toast.
            String[][] cases = {{"Android_TRATime=1", "您的程式已經是最新版本"},
                    {"Android_TRATime=x", "無法檢查更新，請確認網路連線或稍後再嘗試"},
                    {"", "無法檢查更新，請確認網路連線或稍後再嘗試"}};
            for (String[] c : cases) {
                server.data("apps.properties", c[0]);
                // Clearing toasts makes awaitUpdateCheck wait for this round's answer, not the
                // previous round's toast.
                ShadowToast.reset();
                shadowOf(activity).clickMenuItem(R.id.checkUpdate);
                // A dialog is already showing right after the menu click, before the answer
                // arrives.
                assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
                awaitUpdateCheck();
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // null restores the server's default data, which offers version 2, for the rest of
            // this test and the class.
            server.data("apps.properties", null);
        }

        // A check on day 360 stores 363; early in the next year the check is due again.
        preferences().edit().putInt("checkDay", 363).commit();
        // Cleared so the wait below stops on this launch's answer.
        ShadowToast.reset();
        launch(null);
        awaitUpdateCheck();
        assertEquals("已有新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(nextCheckDay(), preferences().getInt("checkDay", 0));
    }

    @Test
    public void optionsMenuTracksPageAndShowsPrivacyPolicy() {
        returningUser();
        TRATimeActivity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.openFbPage);
        // The menu item is recorded as a tracker event before the page opens.
        assertEquals("開啟FB專頁", lastHit().get("&ea"));
        assertEquals("https://www.facebook.com/ExamplePage", next(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.privacyPolicy);
        // The policy dialog holds a WebView as the first child of its custom area.
        WebView web = (WebView) ((ViewGroup) latestDialog().findViewById(R.id.custom)).getChildAt(0);
        assertEquals("http://site.example/privacy_policy.htm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pushMessageShowsDialogAndOpensViewer() {
        returningUser();
        // With google.message_id among the extras, the launch shows the title and detail in a
        // dialog, and the url drives the positive button.
        Intent push = new Intent().putExtra("google.message_id", "1").putExtra("title", "停駛通知")
                .putExtra("detail", "颱風停駛").putExtra("url", "http://site.example/news.htm");
        TRATimeActivity activity = launch(push).get();
        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals("停駛通知", text(dialog, R.id.alertTitle));
        assertEquals("颱風停駛", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts NotificationViewer; built from that intent, it shows the
        // title and loads the url in its WebView.
        Intent viewer = next(activity);
        NotificationViewer notificationViewer = Robolectric.buildActivity(NotificationViewer.class, viewer).setup().get();
        assertEquals("停駛通知", notificationViewer.getTitle().toString());
        assertEquals("http://site.example/news.htm",
                shadowOf((WebView) notificationViewer.findViewById(R.id.wv)).getLastLoadedUrl());

        // Without a url only "關閉" is offered, and it is tracked.
        push.removeExtra("url");
        launch(push);
        dialog = latestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("使用者不看詳情", lastHit().get("&ea"));
    }

    static String headline(TRATimeActivity activity) {
        // Both the AdMob and the Flurry layouts put their title in txtNadTitle inside the nativeAd
        // slot.
        return ((TextView) activity.findViewById(R.id.nativeAd).findViewById(R.id.txtNadTitle)).getText().toString();
    }

    @Test
    public void adMobNativeAdFillsTheSlotOrHidesIt() {
        returningUser();
        ActivityController<TRATimeActivity> controller = launch(null);
        TRATimeActivity activity = controller.get();
        // The install-ad layout shows the headline and call to action, is bound to the activity's
        // nativeAd, and that ad is destroyed with the activity.
        NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.findViewById(R.id.appInstallAdView);
        assertEquals("AD " + activity.getString(R.string.ad_key_main_menu_native), headline(activity));
        assertEquals("Install", ((Button) adView.getCallToActionView()).getText().toString());
        assertSame(activity.nativeAd, adView.getNativeAd());
        controller.destroy();
        assertTrue(activity.nativeAd.isDestroyed());

        // With content ads served, the same view id holds a NativeContentAdView; the flag is reset
        // in finally so later tests get install ads.
        AdLoader.servesContentAds = true;
        try {
            controller = launch(null);
            assertTrue(controller.get().findViewById(R.id.appInstallAdView) instanceof NativeContentAdView);
            controller.destroy();
            assertTrue(controller.get().nativeAd.isDestroyed());
        } finally {
            AdLoader.servesContentAds = false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the whole ad slot is hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch(null).get().findViewById(R.id.nativeAd).getVisibility());
    }

    @Test
    public void flurryNativeAdOnceRemoteConfigAsksForIt() {
        returningUser();
        // Publishing this remote-config key makes the menu use the Flurry ad; it is cleared in
        // finally together with the lacking set.
        FirebaseRemoteConfig.published.put("main_menu_native_ad_flurry_only", "true");
        try {
            // The value fetched on one launch takes effect on the next.
            launch(null);
            // Idling lets the first launch's fetch complete, so the second launch reads the value.
            ShadowLooper.idleMainLooper();
            ActivityController<TRATimeActivity> controller = launch(null);
            TRATimeActivity activity = controller.get();
            assertEquals("AD 主選單原生廣告", headline(activity));
            // The whole adView container is the Flurry ad's tracking view, and the ad is destroyed
            // with the activity.
            assertSame(activity.findViewById(R.id.adView), activity.flurryAd.getTrackingView());
            assertTrue(activity.findViewById(R.id.btnCallToAction).isShown());
            controller.destroy();
            assertTrue(activity.flurryAd.isDestroyed());

            // When the ad lacks a callToAction asset, its button is hidden.
            FlurryAdNative.lacking.add("callToAction");
            assertEquals(View.GONE, launch(null).get().findViewById(R.id.btnCallToAction).getVisibility());
        } finally {
            FirebaseRemoteConfig.published.clear();
            FlurryAdNative.lacking.clear();
        }
    }

    @Test
    public void eachStartSendsTheMainMenuScreenView() {
        returningUser();
        ActivityController<TRATimeActivity> controller = launch(null);
        Tracker tracker = ((MyApplication) RuntimeEnvironment.getApplication()).getTracker();
        int views = 0;
        // pause, stop and restart runs onStart again, so two main-menu screen views are expected:
        // the launch and the restart. Hits of other types or screens are not counted.
        controller.pause().stop().restart();
        for (Map<String, String> hit : tracker.hits)
            if ("screenview".equals(hit.get("&t")) && "主選單".equals(hit.get("&cd"))) views++;
        assertEquals(2, views);
    }
}
