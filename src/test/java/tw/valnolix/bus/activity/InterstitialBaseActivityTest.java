/*
 * Robolectric tests of when an interstitial ad is shown. TaichungPrice receives a
 * "ShowInterstitial" extra: when it is true, back shows the ad dialog first and the screen
 * finishes only once the dialog closes; when it is false, back or up finishes at once. BusUnit's
 * route buttons decide that extra. They read the time stored under "InterstitialAdLastShownMs" and
 * compare the stored "InstallDay" with today. All tests read and write the application's default
 * SharedPreferences.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.BusUnit;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialBaseActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds TaichungPrice through its full lifecycle with the extra set to the given value, as a
     * route button would.
     */
    private TaichungPrice open(boolean showInterstitial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaichungPrice.class).putExtra("ShowInterstitial", showInterstitial);
        return Robolectric.buildActivity(TaichungPrice.class, intent).setup().get();
    }

    @Test
    public void backShowsTheLoadedAdAndClosingItFinishes() {
        TaichungPrice a = open(true);
        long before = System.currentTimeMillis();
        a.onBackPressed();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertFalse(a.isFinishing());
        // Showing the ad stores the current time, so the stamp is at least the time read just
        // before back was pressed.
        assertTrue(prefs.getLong("InterstitialAdLastShownMs", -1) >= before);
        ad.dismiss();
        // Runs the work that closing the dialog posts to the main looper, which is what finishes
        // the screen.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withNoAdUpAndBackFinishAtOnce() {
        TaichungPrice a = open(false);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        assertEquals(-1, prefs.getLong("InterstitialAdLastShownMs", -1));
        // With no ad, no dialog was created at all and no time was stored.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsAreAllowedAfterTwentyMinutesOrAClockGoneBackButNotOnInstallDay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        Time time = new Time();
        time.setToNow();
        // Setting checkDayB three days ahead keeps BusUnit from starting an update check.
        // InstallDay is set to a day other than today: 1, or 2 when today is day 1.
        prefs.edit().putInt("checkDayB", time.yearDay + 3).putInt("InstallDay", today == 1 ? 2 : 1).commit();
        BusUnit bus = Robolectric.buildActivity(BusUnit.class).setup().get();
        long now = System.currentTimeMillis();
        // Four cases: never shown, shown 21 minutes ago, shown 19 minutes ago, and shown an hour
        // in the future (the clock has gone back). Only the 19-minute case is refused.
        long[] lastShown = {-1, now - 21 * 60 * 1000, now - 19 * 60 * 1000, now + 60 * 60 * 1000};
        boolean[] allowed = {true, true, false, true};
        for (int i = 0; i < lastShown.length; i++) {
            prefs.edit().putLong("InterstitialAdLastShownMs", lastShown[i]).commit();
            bus.findViewById(R.id.btnTaipei).performClick();
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(allowed[i], shadowOf(bus).getNextStartedActivity().getBooleanExtra("ShowInterstitial", !allowed[i]));
        }
        // On the install day, even a never-shown ad is not allowed.
        prefs.edit().putLong("InterstitialAdLastShownMs", -1).putInt("InstallDay", today).commit();
        bus.findViewById(R.id.btnTaipei).performClick();
        assertFalse(shadowOf(bus).getNextStartedActivity().getBooleanExtra("ShowInterstitial", true));
    }
}
