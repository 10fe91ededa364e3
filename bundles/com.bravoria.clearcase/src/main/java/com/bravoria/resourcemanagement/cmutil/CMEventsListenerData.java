package com.bravoria.resourcemanagement.cmutil;

import com.bravoria.resourcemanagement.cmservices.ICMEventsListener;

/**
 * A registered CM event listener with the mask of the events it wants. Two entries are equal
 * when they hold the same listener.
 */
public class CMEventsListenerData {

    private final ICMEventsListener listener;

    private final int eventMask;

    public CMEventsListenerData(ICMEventsListener listener, int eventMask) {
        this.listener = listener;
        this.eventMask = eventMask;
    }

    public ICMEventsListener getListener() {
        return listener;
    }

    public boolean isInterested(int eventFlag) {
        return (eventMask & eventFlag) != 0;
    }

    public boolean equals(Object o) {
        return (o instanceof CMEventsListenerData)
                && ((CMEventsListenerData) o).listener.equals(listener);
    }

    public int hashCode() {
        return listener.hashCode();
    }
}
