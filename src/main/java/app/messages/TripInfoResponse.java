/*
 * Reads trip data from one node. Only tripCode is required; flags, time and note fall back to 0 or
 * empty text.
 */
package app.messages;

public class TripInfoResponse extends BaseNode {

    public int tripCode = 0;
    public int tripFlags = 0;
    public long tripTime = 0;
    public String tripNote = "";

    @Override
    void readBody() throws Exception {
        AttributeReader trip = readNode(0);
        this.tripCode = trip.requireInt(3);
        this.tripFlags = trip.getInt(158, 0);
        this.tripTime = trip.getLong(50, 0);
        this.tripNote = trip.getString(22, "");
    }

}
