/*
 * A single position sample with accuracy, speed and timestamp. It can be built from an Android
 * Location and tested against a tariff polygon through GeoPoint.
 */
package app.trip;

import android.location.Location;

import java.util.ArrayList;

public class GpsFix {
    public float accuracy = 0.0f;
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public double speed = 0.0d;
    public long time = 0;
    public long elapsed = 0;

    public GpsFix() {
    }

    public boolean isAccuracyWithin(double radius) {
        // A negative accuracy marks a fix with no accuracy reading, so such a fix always fails;
        // e.g. 30 passes a radius of 50, and -1 does not.
        return this.accuracy >= 0.0f && ((double) this.accuracy) <= radius;
    }

    public boolean isInside(ArrayList<GeoPoint> polygon) {
        GeoPoint p = new GeoPoint();
        p.latitude = this.latitude;
        p.longitude = this.longitude;
        return p.isInsidePolygon(polygon);
    }

    @Override
    public GpsFix clone() {
        // The copy leaves elapsed at 0.
        return new GpsFix(this.latitude, this.longitude, this.accuracy, this.time, this.speed);
    }

    public GpsFix(double latitude, double longitude, float accuracy, long time, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.time = time;
    }

    public GpsFix(Location x) {
        // Accuracy becomes -1 when the location has none.
        this(x.getLatitude(), x.getLongitude(), x.hasAccuracy() ? x.getAccuracy() : -1.0f, x.getTime(), x.getSpeed());
        // Replaces the location's own timestamp with the device clock, so fix times share the
        // clock used by FixCollector.currentTime.
        this.time = System.currentTimeMillis();
    }
}
