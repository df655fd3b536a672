/*
 * Meters a trip step by step. Each calculate call drains fixes from a FixCollector, opens a zone
 * in the TripState when a fix falls into another tariff's polygon, and accumulates time and
 * distance per zone. For tariff types 0 and 3 it also accumulates billable distance and waiting
 * time, then prices the state with FareCalculator. The first zone's free minutes and included
 * distance form a threshold; until it is passed, billable values are reset or overwritten rather
 * than added. Progress lives in the TripState and in the anchor and last-accurate fixes, so calls
 * must run one at a time with fixes in time order.
 */
package app.trip;

import java.util.ArrayList;

import geo.GeoPoint;
import geo.LocationTracker;

public class TripCalculator {
    /**
     * Last fix from which moving distance is billed; it is cleared by an inaccurate or slow fix,
     * so the next good fix starts a new leg.
     */
    private GpsFix anchorFix;
    protected ArrayList<Tariff> tariffs;
    /**
     * Waiting collected but not yet billed. -1 means the free wait was exceeded, so later waits
     * pass through unchanged until an anchor fix resets this to 0.
     */
    private long waitMillis;
    protected FixCollector locationSource;
    /**
     * Reference point for total distance, kept apart from anchorFix; it moves only when a step
     * exceeds its accuracy.
     */
    private GpsFix lastAccurateFix;
    /**
     * Time of the last fix within 50 m accuracy, or -1 if there is none; isStopped is derived from
     * it.
     */
    private long lastFixTime;
    private final int updateIntervalSec;
    private TripState state;
    private final int accuracyThreshold;

    /**
     * The given state is copied rather than kept, so the caller's object is not changed; read
     * results through getState.
     */
    public TripCalculator(FixCollector locationSource, ArrayList<Tariff> tariffs, TripState state) {
        this.state = new TripState();
        this.waitMillis = 0;
        this.lastFixTime = -1;
        this.updateIntervalSec = 5;
        this.accuracyThreshold = 50;
        setup(locationSource, tariffs, state);
    }

    /**
     * Restarts the trip clock from the collector's start time; zones and costs are kept.
     */
    public void reset(FixCollector locationSource, ArrayList<Tariff> tariffs) {
        this.locationSource = locationSource;
        this.tariffs = tariffs;
        this.state.startTime = locationSource.getStartTime();
        this.state.lastCheckTime = this.state.startTime;
    }

    public void setup(FixCollector locationSource, ArrayList<Tariff> tariffs, TripState state) {
        this.locationSource = locationSource;
        this.tariffs = tariffs;
        this.state.copyFrom(state);
    }

    public void setWaitClientCost(int value) {
        if (value > 0) {
            this.state.waitClientCost = value;
        }
    }

    /**
     * Starts a fresh trip whose totalCost is the minimum plus the wait charge until the first
     * calculate replaces it.
     */
    public TripCalculator(int minimalCost, int waitClientCost, FixCollector locationSource, ArrayList<Tariff> tariffs) {
        this.state = new TripState();
        this.waitMillis = 0;
        this.lastFixTime = -1;
        this.updateIntervalSec = 5;
        this.accuracyThreshold = 50;
        reset(locationSource, tariffs);
        getState().totalCost = minimalCost + waitClientCost;
        getState().minimumCost = minimalCost;
        getState().waitClientCost = waitClientCost;
    }

    public TripState getState() {
        return this.state;
    }

    /**
     * Runs on every calculate but acts only while there is no zone. It opens the first zone where
     * the first fix lies if that fix is within 50 m accuracy, and otherwise at tariff 0.
     */
    private void onFirstFix(GpsFix fix) {
        Tariff t = firstTariff();
        if (t != null) {
            return;
        }
        GpsFix startFix = null;
        int tariffIndex = 0;
        if (fix != null && fix.accuracy <= 50.0f) {
            startFix = fix;
        }
        addZoneChange(startFix, tariffIndex);
    }

    /**
     * Opens a zone for the fix only after the first zone's threshold is passed and a tariff change
     * is allowed, and only when this fix just became the last accurate fix. A fix outside every
     * polygon falls back to the last tariff.
     */
    private void addEndEvent(GpsFix lastFix) {
        if (!isThresholdReached()) {
            return;
        }
        if (!canChangeTariff()) {
            return;
        }
        if (lastFix == this.lastAccurateFix) {
            addZoneChange(lastFix, this.tariffs.size() - 1);
        }
    }

    /**
     * The first polygon that contains the fix wins; with no match or a null fix the default index
     * is used. Nothing is added when that tariff is already current, so fixes within one zone add
     * no zones. The first zone starts at the trip start, and later zones start at the fix time or,
     * without a fix, at the current time.
     */
    private void addZoneChange(GpsFix fix, int defaultTariffIndex) {
        int newTariffIndex = defaultTariffIndex;
        if (fix != null) {
            for (int i = 0; i < this.tariffs.size(); i++) {
                if (fix.isInside(this.tariffs.get(i).polygon)) {
                    newTariffIndex = i;
                    break;
                }
            }
        }
        if (this.tariffs.get(newTariffIndex) == currentTariff()) {
            return;
        }
        TripState.Zone tz = new TripState.Zone();
        tz.zoneIndex = newTariffIndex;
        if (this.state.getFirstZone() == null) {
            tz.startTime = this.locationSource.getStartTime();
        } else {
            tz.startTime = fix == null ? this.locationSource.currentTime() : fix.time;
        }
        this.state.zones.add(tz);
    }

    /**
     * Splits a fix into distance moved or time waited. A fix beyond 50 m accuracy or slower than
     * minimumFare km/h breaks the leg and, under type 3, counts the time since lastCheckTime as
     * waiting. A good fix within the anchor's accuracy radius yields nothing. The first good fix
     * of a leg becomes the anchor and also counts waiting under type 3; otherwise the distance
     * from the anchor is returned in km. Example: 4 m/s is 14.4 km/h, below the default 20, so the
     * fix counts as waiting.
     */
    private FixDelta computeDelta(GpsFix fix) {
        FixDelta delta = new FixDelta();
        if (!fix.isAccuracyWithin(50.0d) || fix.speed * 3.6d < ((double) currentTariff().minimumFare)) {
            this.anchorFix = null;
            if (currentTariff().type == 3) {
                delta.waitTime = Math.abs(fix.time - this.state.lastCheckTime);
            }
            delta.distanceKm = 0.0d;
            return delta;
        }
        double distMeters = 0.0d;
        if (this.anchorFix != null) {
            distMeters = LocationTracker.distance(new GeoPoint(fix.longitude, fix.latitude), new GeoPoint(this.anchorFix.longitude, this.anchorFix.latitude));
        }
        if (this.anchorFix != null && distMeters < this.anchorFix.accuracy) {
            return delta;
        }
        if (this.anchorFix == null) {
            if (currentTariff().type == 3) {
                delta.waitTime = Math.abs(fix.time - this.state.lastCheckTime);
            }
            this.anchorFix = fix;
            return delta;
        }
        this.anchorFix = fix;
        delta.distanceKm = distMeters / 1000.0d;
        return delta;
    }

    /**
     * computeDelta must read lastCheckTime before it is advanced. anchorFix == fix is true only
     * when this fix just became the anchor.
     */
    private void processFix(GpsFix fix, boolean isThresholdReached, boolean zoneChanged) {
        FixDelta delta = computeDelta(fix);
        this.state.lastCheckTime = fix.time;
        applyWaitTime(this.anchorFix == fix, delta, isThresholdReached);
        accumulateCosts(delta, isThresholdReached, zoneChanged);
    }

    /**
     * Adds to total and zone distance from accurate fixes only, and ignores steps smaller than the
     * reference fix's accuracy. Example: a previous accuracy of 20 m and a 15 m step add nothing
     * and keep the old reference.
     */
    private void accumulateDistance(GpsFix fix) {
        if (!fix.isAccuracyWithin(50.0d)) {
            return;
        }
        this.lastFixTime = fix.time;
        if (this.lastAccurateFix == null) {
            this.lastAccurateFix = fix;
            return;
        }
        double distMeters = LocationTracker.distance(new GeoPoint(fix.longitude, fix.latitude), new GeoPoint(this.lastAccurateFix.longitude, this.lastAccurateFix.latitude));
        if (distMeters < this.lastAccurateFix.accuracy) {
            return;
        }
        TripState tripState = this.state;
        tripState.totalDistance += distMeters / 1000.0d;
        this.state.getLastZone().totalDistance += distMeters / 1000.0d;
        this.lastAccurateFix = fix;
    }

    /**
     * Measures both values up to the given time, so the per-fix call follows fix time and the
     * final call follows now.
     */
    private void updateTimes(long nowUtc) {
        this.state.elapsedTime = nowUtc - this.state.startTime;
        this.state.getLastZone().totalTime = nowUtc - this.state.getLastZone().startTime;
    }

    /**
     * Only type 3 accrues waiting, and waiting is discarded before the threshold. The parameter is
     * the threshold state before this fix and the method call gives the state after it; on the fix
     * that crosses the threshold, the wait becomes the elapsed time beyond the free minutes. After
     * that, waits collect in waitMillis and are billed in full once they exceed freeWaitSeconds.
     * Example: with 60 s free, waits of 40 s then 30 s bill 0 and then 70000 ms, and waitMillis
     * becomes -1.
     */
    private void applyWaitTime(boolean isAnchor, FixDelta delta, boolean isThresholdReached) {
        if (currentTariff().type != 3) {
            this.waitMillis = 0L;
        } else if (!isThresholdReached()) {
            delta.waitTime = 0L;
        } else {
            if (!isThresholdReached && isThresholdReached() && delta.waitTime > 0) {
                delta.waitTime = this.state.elapsedTime - (firstTariff().freeMinutes * 60000);
                if (delta.waitTime < 0) {
                    delta.waitTime = 0L;
                }
            }
            if (this.waitMillis == -1) {
                if (isAnchor) {
                    this.waitMillis = 0L;
                    return;
                }
                return;
            }
            this.waitMillis += delta.waitTime;
            delta.waitTime = this.waitMillis > ((long) (currentTariff().freeWaitSeconds * 1000)) ? this.waitMillis : 0L;
            if (isAnchor) {
                this.waitMillis = 0L;
            } else if (delta.waitTime > 0) {
                this.waitMillis = -1L;
            }
        }
    }

    /**
     * Updates the current zone's billable values using the threshold state from before this fix.
     * Past the threshold, waiting is added to downtime. Distance is then added per fix when
     * canChangeTariff allowed a change; otherwise the trip's excess over the first zone's included
     * distance is added. Before the threshold, the values are reset when elapsed time exactly
     * equals the free minutes, overwritten with the latest delta once time exceeds them, or
     * otherwise set to the trip's excess distance.
     */
    private void accumulateCosts(FixDelta delta, boolean isThresholdReached, boolean zoneChanged) {
        TripState.Zone tz = this.state.getLastZone();
        if (isThresholdReached) {
            tz.downtime += delta.waitTime;
            if (zoneChanged) {
                tz.accountedDistance += delta.distanceKm;
            } else if (tz.totalDistance > firstTariff().distanceLimit) {
                tz.accountedDistance += this.state.totalDistance - firstTariff().distanceLimit;
            }
        } else if (this.state.elapsedTime - (firstTariff().freeMinutes * 60000) == 0) {
            tz.downtime = 0L;
            tz.accountedDistance = 0.0d;
        } else if (this.state.elapsedTime - (firstTariff().freeMinutes * 60000) > 0) {
            if (delta.waitTime > 0) {
                tz.downtime = this.state.elapsedTime - (firstTariff().freeMinutes * 60000);
            }
            if (delta.distanceKm > 0.0d) {
                tz.accountedDistance = delta.distanceKm;
            }
        } else {
            double dx = this.state.totalDistance - firstTariff().distanceLimit;
            if (dx > 0.0d && delta.distanceKm > 0.0d) {
                tz.accountedDistance = dx;
            }
        }
    }

    /**
     * Tariff of the newest zone, or null when there is no zone or its index is out of range.
     */
    private Tariff currentTariff() {
        TripState.Zone tripZone = this.state.getLastZone();
        if (tripZone != null) {
            return tariffAt(tripZone.zoneIndex);
        }
        return null;
    }

    /**
     * True once the trip is on a tariff other than the first. While still on the first, types 0
     * and 3 with no free minutes must first cover the included distance; e.g. a 2 km limit with
     * 1.5 km driven gives false.
     */
    private boolean canChangeTariff() {
        Tariff current = currentTariff();
        Tariff f = firstTariff();
        if (current != f) {
            return true;
        }
        TripState trip = getState();
        if ((current.type == 0 || current.type == 3) && current.freeMinutes == 0) {
            return trip.totalDistance >= current.distanceLimit;
        }
        return true;
    }

    /**
     * Either limit is enough. Example: 3 free minutes and 2 km are passed at 180000 ms or at 2 km,
     * whichever comes first; with zero free minutes the threshold is reached at once.
     */
    private boolean isThresholdReached() {
        Tariff tariff = firstTariff();
        if (tariff == null) {
            return false;
        }
        return this.state.elapsedTime >= ((long) (tariff.freeMinutes * 60000)) || this.state.totalDistance >= tariff.distanceLimit;
    }

    private Tariff firstTariff() {
        if (this.state.zones.size() == 0) {
            return null;
        }
        return tariffAt(this.state.getFirstZone().zoneIndex);
    }

    private Tariff tariffAt(int index) {
        if (index >= 0 && index < this.tariffs.size()) {
            return this.tariffs.get(index);
        }
        return null;
    }

    /**
     * Throws until a collector and a non-empty tariff list are set.
     */
    public final TripState calculate() throws Exception {
        if (this.locationSource != null && this.tariffs != null && this.tariffs.size() != 0) {
            long nowUtc = this.locationSource.currentTime();
            ArrayList<GpsFix> fixes = this.locationSource.drainFixes();
            // After 5 s or more without fixes, a synthetic fix whose accuracy is the largest float
            // is added, so time and waiting still advance while no distance is added.
            if (fixes.size() == 0 && nowUtc - this.state.lastCheckTime >= 5000L) {
                GpsFix fix = new GpsFix();
                fix.accuracy = Float.MAX_VALUE;
                fix.time = nowUtc;
                fixes.add(fix);
            }
            // Must run before the loop, because currentTariff inside it needs a zone.
            onFirstFix(fixes.size() == 0 ? null : fixes.get(0));
            for (int i = 0; i < fixes.size(); i++) {
                GpsFix fix = fixes.get(i);
                // Both flags are taken before this fix updates time and distance, so processing
                // sees the state as of the previous fix.
                boolean thresholdReached = isThresholdReached();
                boolean zoneChanged = canChangeTariff();
                updateTimes(fix.time);
                accumulateDistance(fix);
                // Types 1 and 2 are priced from zone totals alone, so they skip the billing
                // increments.
                switch (currentTariff().type) {
                    case 0:
                        processFix(fix, thresholdReached, zoneChanged);
                        break;
                    case 1:
                    case 2:
                        break;
                    case 3:
                        processFix(fix, thresholdReached, zoneChanged);
                        break;
                    default:
                        // unknown tariff type: skip the end-of-zone check
                        continue;
                }
                addEndEvent(fix);
            }
            // Brings the times up to now, since the last fix may be older.
            updateTimes(nowUtc);
            this.state.totalCost = new FareCalculator(this.state, this.tariffs).calculateTotalCost();
            // True only when the last accurate fix is less than 5000 ms away from now.
            this.state.isStopped = this.lastFixTime != -1 && Math.abs(this.lastFixTime - nowUtc) / 1000 < 5;
            return this.state;
        }
        throw new Exception("Требуется инициализировать расчётчик поставщиком данных о маршруте и тарифом!");
    }

    /**
     * Result of computeDelta for one fix: kilometres moved and milliseconds waited, both zero
     * unless set.
     */
    static class FixDelta {
        double distanceKm;
        long waitTime;

        FixDelta() {
        }
    }
}
