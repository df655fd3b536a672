package com.braladex.taxi.messages;

/**
 * A reply as the screens from another version read it in onServerMessage: code is the request
 * type it answers.
 */
public class Event {
    public final int code;

    public Event(int code) {
        this.code = code;
    }
}
