/*
 * Reads and writes two "|"-separated lists in the default shared preferences. "StickedRoutes"
 * holds pinned route keys, which RouteDatabase matches when ordering routes. "FavoriteStops"
 * accumulates stops appended by add.
 */
package tw.valnolix.bus.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;

import tw.valnolix.bus.model.StopArrival;

/**
 * Pinned route keys ("region,id" or "region,code", each ending in "|") and favourite stops
 * ("stopId,direction,name|").
 */
public class FavoriteStore {
    public static HashSet<String> load(Context context) {
        HashSet<String> keys = new HashSet<>();
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("StickedRoutes", "");
        // split takes a regex, so the bar is escaped. Empty pieces are skipped, so "" gives an
        // empty set and "1,307|2,A12|" gives {"1,307", "2,A12"}.
        for (String key : saved.split("\\|")) {
            if (!key.isEmpty())
                keys.add(key);
        }
        return keys;
    }

    /**
     * Replaces the stored string whole, so callers must pass the full "|"-terminated list.
     */
    public static void save(Context context, String keys) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("StickedRoutes", keys).apply();
    }

    public static void add(Context context, StopArrival stop) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String stops = sp.getString("FavoriteStops", "");
        // Appends without checking for duplicates, so a stop added twice is stored twice; for
        // example, "1234,0,Main|" is appended again.
        sp.edit().putString("FavoriteStops", stops + stop.stopId + "," + stop.direction + "," + stop.name + "|").apply();
    }
}
