/*
 * Keeps a route as an ordered list of points, each with an address, position and stopover start
 * and end times. addAddress appends a point with only an address. parseRoute replaces the whole
 * list from a JSON object whose "Route" array holds one object per point.
 */
package app.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Dialogs;
import geo.GeoPoint;

public class RouteList extends ArrayList<RouteList.RoutePoint> {

    public static class RoutePoint {

        public String addressName;
        public GeoPoint position = new GeoPoint();
        public long stopoverStartTime;
        public long stopoverEndTime;
    }

    public boolean addAddress(String address) {
        RoutePoint item = new RoutePoint();
        item.addressName = address;
        return add(item);
    }

    public void parseRoute(String json) {
        try {
            // Clearing first means that on a parse error the list keeps only the points read
            // before the failing entry; the error is logged, not thrown.
            clear();
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("Route");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                RoutePoint point = new RoutePoint();
                point.addressName = item.getString("AddressName");
                // The Position string is parsed by GeoPoint.parse.
                point.position = GeoPoint.parse(item.getString("Position"));
                point.stopoverStartTime = item.getLong("StopoverStartTime");
                point.stopoverEndTime = item.getLong("StopoverEndTime");
                add(point);
            }
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }
}
