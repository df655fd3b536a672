/*
 * Persistent metering state of one trip: trip-wide times, distance and costs, plus an ordered list
 * of zones that each track a tariff index, time, distance and billable amounts. TripCalculator
 * changes it and FareCalculator prices it, while copyFrom, toJson and fromJson move it between
 * instances and storage. The first zone's tariff supplies the allowances, and the last zone is the
 * one currently accruing.
 */
package app.trip;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripState {
    public boolean isStopped;
    /**
     * Time of the previously processed fix in ms, stored under the LastCheckDownTime key.
     */
    public long lastCheckTime;
    public long startTime;
    /**
     * Not serialized; calculate recomputes it from startTime.
     */
    public long elapsedTime;
    public double totalDistance;
    public int totalCost;
    public int minimumCost;
    public int waitClientCost;
    public ArrayList<Zone> zones = new ArrayList<>();

    public static class Zone {
        /**
         * Billed distance in km, as opposed to totalDistance, which is all distance driven in the
         * zone.
         */
        public double accountedDistance;
        /**
         * Billable waiting time in milliseconds.
         */
        public long downtime;
        public int zoneIndex;
        public long startTime;
        public double totalDistance;
        public long totalTime;

        @Override
        public Zone clone() {
            Zone copy = new Zone();
            copy.zoneIndex = this.zoneIndex;
            copy.downtime = this.downtime;
            copy.accountedDistance = this.accountedDistance;
            copy.totalDistance = this.totalDistance;
            copy.totalTime = this.totalTime;
            copy.startTime = this.startTime;
            return copy;
        }
    }

    /**
     * Top-level fields are optional and default to zero. The zones array and every zone field are
     * required, so a missing one throws JSONException. isStopped and elapsedTime are not read.
     */
    public static TripState fromJson(JSONObject fromJson) throws JSONException {
        TripState order = new TripState();
        order.minimumCost = fromJson.optInt("MinimumCost", 0);
        order.waitClientCost = fromJson.optInt("WaitClientCost", 0);
        order.totalCost = fromJson.optInt("TotalCost", 0);
        order.lastCheckTime = fromJson.optLong("LastCheckDownTime", 0);
        order.startTime = fromJson.optLong("StartTime", 0);
        order.totalDistance = fromJson.optDouble("TotalDistance", 0d);
        JSONArray fromZones = fromJson.getJSONArray("zones");
        for (int zi = 0; zi < fromZones.length(); zi++) {
            Zone tripZone = new Zone();
            JSONObject obj = fromZones.getJSONObject(zi);
            tripZone.zoneIndex = obj.getInt("ZoneIndex");
            tripZone.downtime = obj.getLong("Downtime");
            tripZone.accountedDistance = obj.getDouble("AccountedDistance");
            tripZone.totalTime = obj.getLong("TotalTime");
            tripZone.totalDistance = obj.getDouble("TotalDistance");
            tripZone.startTime = obj.getLong("StartTime");
            order.zones.add(tripZone);
        }
        return order;
    }

    /**
     * Deep copy: existing zones are discarded and the source's zones are cloned, so later changes
     * to either state stay separate.
     */
    public void copyFrom(TripState x) {
        this.startTime = x.startTime;
        this.totalCost = x.totalCost;
        this.isStopped = x.isStopped;
        this.minimumCost = x.minimumCost;
        this.waitClientCost = x.waitClientCost;
        this.lastCheckTime = x.lastCheckTime;
        this.elapsedTime = x.elapsedTime;
        this.totalDistance = x.totalDistance;
        this.zones.clear();
        Iterator it = x.zones.iterator();
        while (it.hasNext()) {
            Zone z = (Zone) it.next();
            this.zones.add(z.clone());
        }
    }

    public Zone getLastZone() {
        if (this.zones.size() == 0) {
            return null;
        }
        return this.zones.get(this.zones.size() - 1);
    }

    /**
     * Trip and accounted distances are cut to float precision, while zone totalDistance stays
     * double. A JSONException is printed, and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject parent = new JSONObject();
        try {
            parent.put("MinimumCost", this.minimumCost);
            parent.put("WaitClientCost", this.waitClientCost);
            parent.put("TotalCost", this.totalCost);
            parent.put("LastCheckDownTime", this.lastCheckTime);
            parent.put("StartTime", this.startTime);
            parent.put("TotalDistance", (double) ((float) this.totalDistance));
            JSONArray jsonZones = new JSONArray();
            Iterator it = this.zones.iterator();
            while (it.hasNext()) {
                Zone tz = (Zone) it.next();
                JSONObject jsonZone = new JSONObject();
                jsonZone.put("AccountedDistance", (double) ((float) tz.accountedDistance));
                jsonZone.put("Downtime", tz.downtime);
                jsonZone.put("ZoneIndex", tz.zoneIndex);
                jsonZone.put("TotalTime", tz.totalTime);
                jsonZone.put("TotalDistance", tz.totalDistance);
                jsonZone.put("StartTime", tz.startTime);
                jsonZones.put(jsonZone);
            }
            parent.put("zones", jsonZones);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return parent;
    }

    public Zone getFirstZone() {
        if (this.zones.size() == 0) {
            return null;
        }
        return this.zones.get(0);
    }
}
