/*
 * Records one timestamped event of an EventType, optionally tied to a campaign id; these
 * constructors never set id.
 */
package com.brabera.campaign.model;

import java.io.Serializable;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public EventType type;
    public long ts;
    public String campId;

    public Event(EventType type) {
        // The shorter constructors stamp the current wall-clock time in milliseconds and chain to
        // the full one.
        this(type, System.currentTimeMillis(), null);
    }

    public Event(EventType type, String campId) {
        this(type, System.currentTimeMillis(), campId);
    }

    public Event(EventType type, long ts, String campId) {
        this.type = type;
        this.ts = ts;
        this.campId = campId;
    }
}
