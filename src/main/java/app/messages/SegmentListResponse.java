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
        AttributeReader root2 = readNode(0);
        // Each segment is a type-2 node whose childCount gives its number of type-3 stop nodes.
        while (root2.childCount-- > 0) {
            AttributeReader node3 = readNode(2);
            RouteData routeData = new RouteData();
            routeData.routeId = node3.requireInt(1);
            routeData.routeName = node3.requireString(2);
            while (node3.childCount-- > 0) {
                AttributeReader node4 = readNode(3);
                RouteStop routeStop = new RouteStop();
                routeStop.status = node4.requireInt(1);
                routeStop.address = node4.requireString(2);
                routeData.stops.addElement(routeStop);
            }
            segments.addElement(routeData);
        }
    }

}
