package com.braladex.taxi.events;

/**
 * A reply as the screens from another version read it in onBusEvent: type is the request type it
 * answers.
 */
public class Event {
    public final int type;

    public Event(int type) {
        this.type = type;
    }
}
