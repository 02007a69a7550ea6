// Stand-in for the conference SDK: the joined room; no media.
package com.valleno.sdk.conference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConferenceInfo {
    private final String id;
    private final List<RemoteStream> remoteStreams = new CopyOnWriteArrayList<>();

    ConferenceInfo(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The room's streams; a live list the client keeps up to date (safe to iterate while it changes). */
    public List<RemoteStream> getRemoteStreams() {
        return remoteStreams;
    }
}
