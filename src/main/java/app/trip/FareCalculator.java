/*
 * Turns the zones recorded in a TripState into a whole-unit fare. Each zone's tariff type selects
 * one of four pricing formulas, and the per-zone amounts are summed and rounded to the nearest
 * unit. The order's minimum and client-wait charges are then added, and the first zone's rounding
 * rule is applied to the total. Only the exact first zone object has its free minutes or included
 * distance deducted before charging. Times are milliseconds, so dividing by 60000 gives minutes.
 */
package app.trip;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.Dialogs;

public class FareCalculator {
    TripState order;
    ArrayList<Tariff> tariffs;

    public FareCalculator(TripState order, ArrayList<Tariff> tariffs) {
        this.order = order;
        this.tariffs = tariffs;
    }

    /**
     * Rounds to a multiple of the first zone's roundStep: a remainder is dropped unless it reaches
     * roundThreshold, in which case the value rounds up. Example: cost 137, step 10, threshold 5
     * gives base 13, r 7 and v 130, and since 7 >= 5 the result is 140; a cost of 133 gives 130.
     * Returns 0 when there is no first zone or its tariff index is out of range.
     */
    private int roundCost(int cost) {
        double value = cost;
        TripState.Zone firstZone = this.order.getFirstZone();
        if (firstZone == null) {
            return 0;
        }
        Tariff tariff = getTariff(firstZone.zoneIndex);
        if (tariff == null) {
            return 0;
        }
        if (!tariff.roundEnabled) {
            return (int) value;
        }
        int base = (int) (value / ((double) tariff.roundStep));
        double r = value - ((double) (tariff.roundStep * base));
        if (r == 0.0d) {
            return (int) value;
        }
        double v = value - r;
        if (r >= ((double) tariff.roundThreshold)) {
            v += (double) tariff.roundStep;
        }
        return (int) v;
    }

    /**
     * Returns null for any index outside the list; callers turn that into a zero cost.
     */
    private Tariff getTariff(int index) {
        if (index < 0 || index >= this.tariffs.size()) {
            return null;
        }
        return this.tariffs.get(index);
    }

    public double zoneCost(TripState.Zone x) {
        Tariff tariff = getTariff(x.zoneIndex);
        if (tariff == null) {
            return 0.0d;
        }
        // Type codes 0 to 3 choose the formula; any other code shows an error dialog and adds
        // nothing.
        switch (tariff.type) {
            case 0:
                return distanceAndTimeCost(x);
            case 1:
                return distanceCost(x);
            case 2:
                return timeCost(x);
            case 3:
                return downtimeCost(x);
            default:
                Dialogs.showError("Неизвестный тип тарифа");
                return 0.0d;
        }
    }

    public double distanceCost(TripState.Zone x) {
        double dd;
        Tariff tariff = getTariff(x.zoneIndex);
        if (tariff == null) {
            return 0.0d;
        }
        // Reference comparison, so only the first zone loses its included distance. Example: 5.2
        // km with a 2 km limit charges 3.2 km.
        if (x == this.order.getFirstZone()) {
            dd = x.totalDistance - tariff.distanceLimit;
        } else {
            dd = x.totalDistance;
        }
        // Clamped so that a first zone shorter than its allowance costs nothing rather than a
        // negative amount.
        if (dd < 0.0d) {
            dd = 0.0d;
        }
        return tariff.pricePerKm * dd;
    }

    public double distanceAndTimeCost(TripState.Zone x) {
        double dd;
        Tariff tariff = getTariff(x.zoneIndex);
        if (tariff == null) {
            return 0.0d;
        }
        if (x == this.order.getFirstZone()) {
            // freeMinutes is converted to milliseconds to match totalTime.
            dd = x.totalTime - (((double) tariff.freeMinutes) * 60000.0d);
        } else {
            dd = x.totalTime;
        }
        if (dd < 0.0d) {
            dd = 0.0d;
        }
        // The distance part uses accountedDistance as set by TripCalculator. The time part
        // converts milliseconds to minutes, e.g. 90000 ms left after the allowance at 10 per
        // minute gives 15.
        return (tariff.pricePerKm * x.accountedDistance) + (tariff.pricePerMinute * dd / 60000.0d);
    }

    public double timeCost(TripState.Zone x) {
        double dd;
        Tariff tariff = getTariff(x.zoneIndex);
        if (tariff == null) {
            return 0.0d;
        }
        if (x == this.order.getFirstZone()) {
            dd = x.totalTime - (((double) tariff.freeMinutes) * 60000.0d);
        } else {
            dd = x.totalTime;
        }
        if (dd < 0.0d) {
            dd = 0.0d;
        }
        return tariff.pricePerMinute * dd / 60000.0d;
    }

    /**
     * No first-zone allowance is subtracted here; a negative downtime counts as zero.
     */
    public double downtimeCost(TripState.Zone x) {
        Tariff tariff = getTariff(x.zoneIndex);
        if (tariff == null) {
            return 0.0d;
        }
        long dt = x.downtime < 0 ? 0 : x.downtime;
        return (x.accountedDistance * tariff.pricePerKm) + (tariff.pricePerMinute * dt / 60000.0d);
    }

    public int calculateTotalCost() {
        double total = 0.0d;
        Iterator it = this.order.zones.iterator();
        while (it.hasNext()) {
            TripState.Zone tz = (TripState.Zone) it.next();
            total += zoneCost(tz);
        }
        // The zone sum is rounded once, before the fixed charges are added and the tariff rounding
        // runs.
        return roundCost(this.order.minimumCost + this.order.waitClientCost + (int) Math.round(total));
    }
}
