package com.braladex.taxi.messages;

import java.util.ArrayList;

import app.core.ParcelData;
import app.messages.BalanceItemsResponse;

/**
 * Reply 52, the driver's timetable: the table's id and its rows (name, time, count).
 */
public class TimeTableMessage extends Event {
    public final ArrayList<ParcelData> timeTable;
    public final long tableId;

    public TimeTableMessage(BalanceItemsResponse reply) {
        super(reply.type);
        timeTable = reply.items;
        tableId = reply.totalBalance;
    }
}
