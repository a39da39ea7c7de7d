package rate.prompt.dialog;

import android.app.Activity;

import hotchemi.android.rate.AppRate;

/** Stand-in for the rate prompt helper: shows the rate library's dialog when its conditions are met. */
public class RatePrompt {
    public static void show(Activity activity) {
        AppRate.showRateDialogIfMeetsConditions(activity);
    }
}
