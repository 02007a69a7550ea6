// Stand-in for the conference SDK: a published local stream on the server; no media.
package com.valleno.sdk.conference;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.MediaConstraints;


/**
 * Each method only calls client.send; stop passes a null callback, mute and unmute a wrapped one.
 */
public final class Publication {
    private final ConferenceClient client;
    private final String id;

    Publication(ConferenceClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Unpublishes the stream. */
    public void stop() {
        client.send("unpublish", ConferenceClient.idData(id), null);
    }

    public void mute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
        client.send("stream-control", ConferenceClient.controlData(id, "pause", kind), ConferenceClient.voidCallback(callback));
    }

    public void unmute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
        client.send("stream-control", ConferenceClient.controlData(id, "play", kind), ConferenceClient.voidCallback(callback));
    }
}
