package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A stop of a route in one direction with its estimate (seconds) and status, and the vehicles
 * attached to it. The stop runs in the route's forward direction when direction equals
 * routeDirection.
 */
public class StopArrival implements Serializable {
    public String name;
    public int stopId;
    public String stopKey;
    public int seq;
    public int direction;
    public int routeDirection;
    public double latitude;
    public double longitude;
    public int estimate;
    public int status;
    public ArrayList<StopEntry> entries = new ArrayList<>();

    public void addEntry(StopEntry entry) {
        entries.add(entry);
    }

    /**
     * A new estimate arrived: the vehicles attached for the old one are dropped, the update
     * attaches the current ones again.
     */
    public void refresh() {
        entries.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StopArrival))
            return false;
        StopArrival s = (StopArrival) o;
        return stopId == s.stopId && direction == s.direction && seq == s.seq;
    }

    @Override
    public int hashCode() {
        return stopId * 31 + direction;
    }
}
