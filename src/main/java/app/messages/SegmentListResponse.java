/*
 * Reads a two-level list: root children are segments, read as type-2 nodes, and each segment's
 * children are its stops, read as type-3 nodes. Segments and stops both keep arrival order.
 */
package app.messages;

import java.util.Vector;

import app.core.RouteData;
import app.core.RouteStop;

/**
 * все-все-все сегменты
 */
public class SegmentListResponse extends BaseNode {

    public Vector<RouteData> segments = new Vector<>();

    @Override
    void readBody() throws Exception {
        AttributeReader root = readNode(0);
        while (root.childCount-- > 0) {
            AttributeReader segment = readNode(2);
            RouteData routeData = new RouteData();
            routeData.routeId = segment.requireInt(1);
            routeData.routeName = segment.requireString(2);
            // A segment's stops are read right after its own node and before the next segment
            // begins, so the nested countdown must finish first.
            while (segment.childCount-- > 0) {
                AttributeReader stop = readNode(3);
                RouteStop routeStop = new RouteStop();
                routeStop.id = stop.requireInt(1);
                routeStop.address = stop.requireString(2);
                routeData.stops.addElement(routeStop);
            }
            segments.addElement(routeData);
        }
    }

}
