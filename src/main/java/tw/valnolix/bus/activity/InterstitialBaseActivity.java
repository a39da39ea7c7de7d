/*
 * Base activity that can hold back a back press to show a full-screen ad. If the launching
 * intent's ShowInterstitial extra is true, onCreate starts loading an interstitial. Once the ad
 * has loaded, onBackPressed shows it instead of leaving and records the time, and the ad's close
 * callback then finishes the activity. Without the extra, or before the ad has loaded, back and
 * the toolbar home button behave normally.
 */
package tw.valnolix.bus.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valnolix.tratime.R;

public class InterstitialBaseActivity extends AppCompatActivity {
    /**
     * Stays null unless the ShowInterstitial extra was true; the null check in onBackPressed
     * relies on this.
     */
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showInterstitial = getIntent().getBooleanExtra("ShowInterstitial", false);
        if (showInterstitial) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_key_interstitial_ad));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Showing the ad took the place of the normal back handling, so closing the ad
                    // is what leaves the screen.
                    finish();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar up arrow through onBackPressed so that it can trigger the ad too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();

            long nowTimeMs = System.currentTimeMillis();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Saves the show time in the default shared preferences under
            // InterstitialAdLastShownMs, without finishing the activity.
            sharedPreferences.edit().putLong("InterstitialAdLastShownMs", nowTimeMs).apply();
        } else {
            super.onBackPressed();
        }
    }
}
