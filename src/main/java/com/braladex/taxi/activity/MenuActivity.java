package com.braladex.taxi.activity;

import app.messages.BalanceItemsResponse;
import app.messages.BaseNode;

import com.braladex.taxi.messages.Event;
import com.braladex.taxi.messages.TimeTableMessage;

/**
 * Base of the screens from another version (relations, timetables, wanted address, foreman
 * statistics): each good reply the TCP client delivers reaches them through onServerMessage and
 * onBusEvent as well; errors are shown by the base as for every screen.
 */
public class MenuActivity extends TaxiBaseActivity {

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        onServerMessage(node instanceof BalanceItemsResponse ? new TimeTableMessage((BalanceItemsResponse) node) : new Event(node.type));
        onBusEvent(new com.braladex.taxi.events.Event(node.type));
    }

    public void onServerMessage(Event e) {
    }

    public void onBusEvent(com.braladex.taxi.events.Event e) {
    }
}
