package tw.valnolix.bus.model;

import android.location.Location;

import com.google.maps.android.ui.IconGenerator;

import tw.valnolix.bus.activity.PublicBike;

/**
 * A public bike station: bikes to rent and free docks to return to.
 */
public class BikeStation {
    public String name;
    public double latitude;
    public double longitude;
    public int bikes;
    public int docks;

    /**
     * The count on the marker: bikes for the rent side, free docks for the return side.
     */
    public String getIconText(boolean rent) {
        return Integer.toString(rent ? bikes : docks);
    }

    /**
     * Red when none is left, orange when three or fewer, green otherwise.
     */
    public int getIconStyle(boolean rent) {
        int count = rent ? bikes : docks;
        if (count == 0)
            return IconGenerator.STYLE_RED;
        return count <= 3 ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_GREEN;
    }

    public String getSummary() {
        return "可借 " + bikes + " 輛，可還 " + docks + " 位";
    }

    public String getTips(Location location) {
        String tips = name + "\n" + getSummary();
        if (location != null) {
            double meters = PublicBike.distanceMeters(location.getLatitude(), location.getLongitude(), latitude, longitude);
            tips += "\n距離您約 " + Math.round(meters) + " 公尺";
        }
        return tips;
    }
}
