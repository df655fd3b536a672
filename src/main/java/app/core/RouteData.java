/*
 * Holds a route's id, name and ordered stops, initially empty.
 */
package app.core;

import java.util.Vector;

public class RouteData {

    public int routeId;
    public String routeName;
    public Vector<RouteStop> stops = new Vector<>();

}
