/*
 * A plain latitude/longitude pair with a point-in-polygon test.
 */
package app.trip;

import java.util.ArrayList;

public class GeoPoint {

    public double latitude;
    public double longitude;

    /**
     * Crossing-number test. Every vertex is shifted so that this point is the origin, and each
     * edge that crosses the point's latitude to the west of it (at a smaller longitude) is
     * counted; the sign of t1 tells which side the crossing falls on. Setting prev to the last
     * index first makes the loop include the closing edge from the last vertex to the first.
     * Polygons with fewer than two vertices never contain the point.
     */
    public boolean isInsidePolygon(ArrayList<GeoPoint> polygon) {

        int rval = 0;

        GeoPoint p1, p2;
        boolean oldBit, newBit;

        if (polygon.size() <= 1) {
            return false;
        }

        int prev = polygon.size() - 1;
        oldBit = (polygon.get(prev).latitude < this.latitude);

        for (int i = 0; i < polygon.size(); i++) {
            newBit = (polygon.get(i).latitude < this.latitude);
            // check segment from the previous vertex to polygon[i]

            p1 = polygon.get(prev).subtract(this);
            p2 = polygon.get(i).subtract(this);

            double t1 = p1.longitude * (p2.latitude - p1.latitude) - p1.latitude * (p2.longitude - p1.longitude);

            if ((newBit) && (!oldBit) && t1 > 0) {
                rval++;
            }

            if ((!newBit) && (oldBit) && t1 < 0) {
                rval++;
            }

            prev = i;
            oldBit = newBit;
        }

        // An odd number of crossings means the point is inside.
        return (rval & 1) != 0;

    }

    public GeoPoint subtract(GeoPoint other) {
        return new GeoPoint(this.latitude - other.latitude, this.longitude - other.longitude);
    }

    @Override
    public GeoPoint clone() {
        return new GeoPoint(latitude, longitude);
    }

    public GeoPoint(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public GeoPoint() {
    }
}
