package tw.valnolix.bus.model;

import java.io.Serializable;

/**
 * A vehicle on a route: its id (name), the stop it is at or heading to, its position when known
 * (0 when not) and its estimate for that stop.
 */
public class StopEntry implements Serializable {
    public String name;
    public int direction;
    public int stopId;
    public String stopKey;
    public int stopSeq;
    public double latitude;
    public double longitude;
    public int arrivalTime;
    public int arrivalStatus;
}
