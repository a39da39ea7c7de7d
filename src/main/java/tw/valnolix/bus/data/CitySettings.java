package tw.valnolix.bus.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The bus part's settings with their defaults: city (region code, 1), home screen (0), mode (0)
 * and the route database's file name ("twbus", stored as twbus.db).
 */
public class CitySettings {
    public static int getCity(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("city", 1);
    }

    public static int getHomeScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("homeScreen", 0);
    }

    public static int getMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("mode", 0);
    }

    public static String getDatabaseName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("databaseName", "twbus");
    }
}
