package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A highway route number with the paths run under it.
 */
public class PathGroup implements Serializable {
    public int id;
    public ArrayList<Path> paths = new ArrayList<>();
}
