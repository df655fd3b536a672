/*
 * Settings of one pricing zone: a type code that picks the formula, per-kilometre and per-minute
 * prices, first-zone allowances, rounding parameters and the polygon that bounds the zone.
 * FareCalculator prices with these settings, and TripCalculator uses them to decide zones,
 * thresholds and waiting.
 */
package app.trip;

import java.util.ArrayList;
import java.util.Iterator;

public class Tariff {
    public boolean roundEnabled;
    public int roundThreshold;
    public String name;
    public double distanceLimit;
    public int freeWaitSeconds;
    public double pricePerKm;
    public double pricePerMinute;
    public int roundStep;
    public int freeMinutes;
    public ArrayList<GeoPoint> polygon;
    /**
     * Under FareCalculator, 0 charges accounted distance plus time, 1 charges distance, 2 charges
     * time, and 3 charges accounted distance plus downtime; only types 0 and 3 accrue billable
     * increments in TripCalculator.
     */
    public int type;
    /**
     * TripCalculator compares this value with a fix's speed in km/h; slower fixes count as
     * standing still.
     */
    public int minimumFare;

    public String getTypeName() {
        switch (this.type) {
            case 0:
                return "По расстоянию и времени";
            case 1:
                return "По расстоянию";
            case 2:
                return "По времени";
            case 3:
                return "По расстоянию или времени";
            default:
                return "Не определён";
        }
    }

    /**
     * Defaults are type 3, zero prices and allowances, rounding off, a minimumFare of 20 and an
     * empty polygon.
     */
    public Tariff() {
        this.type = 3;
        this.polygon = new ArrayList<>();
        this.pricePerMinute = 0.0d;
        this.pricePerKm = 0.0d;
        this.distanceLimit = 0.0d;
        this.freeMinutes = 0;
        this.minimumFare = 20;
        this.freeWaitSeconds = 0;
        this.roundEnabled = false;
        this.roundStep = 0;
        this.roundThreshold = 0;
    }

    /**
     * Deep copy: polygon points are cloned, so editing the copy's polygon leaves this tariff
     * untouched.
     */
    @Override
    public Tariff clone() {
        Tariff copy = new Tariff();
        copy.name = this.name;
        copy.freeMinutes = this.freeMinutes;
        copy.distanceLimit = this.distanceLimit;
        copy.pricePerMinute = this.pricePerMinute;
        copy.pricePerKm = this.pricePerKm;
        copy.minimumFare = this.minimumFare;
        copy.freeWaitSeconds = this.freeWaitSeconds;
        copy.roundEnabled = this.roundEnabled;
        copy.roundStep = this.roundStep;
        copy.roundThreshold = this.roundThreshold;
        copy.type = this.type;
        Iterator it = this.polygon.iterator();
        while (it.hasNext()) {
            GeoPoint p = (GeoPoint) it.next();
            copy.polygon.add(p.clone());
        }
        return copy;
    }
}
