package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One path of a highway route: its stops in order and the vehicles on it.
 */
public class Path implements Serializable {
    public String name;
    public ArrayList<StopArrival> stopArrivals = new ArrayList<>();
    public ArrayList<StopEntry> stopEntries = new ArrayList<>();

    public StopArrival findStop(int seq) {
        for (StopArrival s : stopArrivals) {
            if (s.seq == seq)
                return s;
        }
        return null;
    }
}
