package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bus route of a region. From the route database it carries the list fields; from the route
 * server also its stops (stopArrivals holds both directions, forwardStops and backStops the same
 * stops split by direction) and the vehicles (entries).
 */
public class Route implements Serializable {
    public int region;
    public int routeId = -1;
    public String routeCode;
    public String name;
    public String city;
    public String odText;
    public String forwardTerminal;
    public String backTerminal;
    public boolean sticked;
    public int forwardDirection;
    public ArrayList<StopArrival> stopArrivals = new ArrayList<>();
    public ArrayList<StopArrival> forwardStops = new ArrayList<>();
    public ArrayList<StopArrival> backStops = new ArrayList<>();
    public ArrayList<StopEntry> entries;

    /**
     * Adds a stop to stopArrivals and to the list of its direction.
     */
    public void addStop(StopArrival stop) {
        stop.routeDirection = forwardDirection;
        stopArrivals.add(stop);
        if (stop.direction == forwardDirection)
            forwardStops.add(stop);
        else
            backStops.add(stop);
    }

    public StopArrival findStop(boolean forward, int stopId) {
        for (StopArrival s : forward ? forwardStops : backStops) {
            if (s.stopId == stopId)
                return s;
        }
        return null;
    }

    public StopArrival findStopByKey(boolean forward, String stopKey) {
        for (StopArrival s : forward ? forwardStops : backStops) {
            if (stopKey != null && stopKey.equals(s.stopKey))
                return s;
        }
        return null;
    }

    public StopArrival findStop(int stopId, int seq) {
        for (StopArrival s : stopArrivals) {
            if (s.stopId == stopId && s.seq == seq)
                return s;
        }
        return null;
    }

    public String toLabel() {
        return region + "," + name;
    }
}
