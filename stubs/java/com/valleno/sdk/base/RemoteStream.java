// Stand-in for the conference SDK: the base of streams other participants (or the server's mix)
// send; no media.
package com.valleno.sdk.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RemoteStream extends Stream {
    public interface StreamObserver {
        void onEnded();

        void onUpdated();
    }

    private final String origin;
    /** Observers in the order added; the conference stand-in calls them. */
    protected final List<StreamObserver> observers = new CopyOnWriteArrayList<>();

    protected RemoteStream(String id, String origin) {
        this.id = id;
        this.origin = origin;
    }

    /** The participant that published the stream (the room for the mix); never null. */
    public String origin() {
        return origin == null ? "" : origin;
    }

    public void addObserver(StreamObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }
}
