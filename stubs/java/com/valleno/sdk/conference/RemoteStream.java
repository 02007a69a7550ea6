// Stand-in for the conference SDK: a forward stream another participant published; no media.
package com.valleno.sdk.conference;

public class RemoteStream extends com.valleno.sdk.base.RemoteStream {
    RemoteStream(String id, String origin) {
        super(id, origin);
    }

    void ended() {
        for (StreamObserver observer : observers) {
            observer.onEnded();
        }
    }

    void updated() {
        for (StreamObserver observer : observers) {
            observer.onUpdated();
        }
    }
}
