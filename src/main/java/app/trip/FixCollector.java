/*
 * Buffers GPS fixes from location updates so that a consumer can take them in batches. The
 * constructor seeds the buffer with a start fix, and onLocation appends under the object's lock.
 * drainFixes swaps in a fresh list under the same lock, so no fix is lost or returned twice.
 */
package app.trip;

import android.location.Location;

import java.util.ArrayList;

import geo.LocationCallback;

public class FixCollector extends LocationCallback {
    protected long startTime;
    protected ArrayList<GpsFix> fixes;

    public FixCollector(long startTimeUtc, GpsFix startFix) {
        this.fixes = new ArrayList<>();
        this.startTime = 0;
        setStartTime(startTimeUtc);
        this.fixes.add(startFix);
    }

    @Override
    public void onLocation(Location location) {
        synchronized (this) {
            GpsFix fix = new GpsFix(location);
            this.fixes.add(fix);
        }
    }

    public long getStartTime() {
        // A start time of zero or less means unset, so the current clock is reported instead.
        return this.startTime <= 0 ? System.currentTimeMillis() : this.startTime;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public ArrayList<GpsFix> drainFixes() {
        synchronized (this) {
            ArrayList<GpsFix> result = this.fixes;
            this.fixes = new ArrayList<>();
            return result;
        }
    }

    public void setStartTime(long x) {
        this.startTime = x;
    }
}
