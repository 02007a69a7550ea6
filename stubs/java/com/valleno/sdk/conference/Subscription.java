// Stand-in for the conference SDK: a subscription to a remote stream on the server; no media.
package com.valleno.sdk.conference;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.MediaConstraints;

/**
 * Each method only calls client.send with unsubscribe or subscription-control; stop passes a null
 * callback.
 */
public final class Subscription {
    public String id;
    private final ConferenceClient client;

    Subscription(ConferenceClient client, String id) {
        this.client = client;
        this.id = id;
    }

    /** Unsubscribes. */
    public void stop() {
        client.send("unsubscribe", ConferenceClient.idData(id), null);
    }

    public void mute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
        client.send("subscription-control", ConferenceClient.controlData(id, "pause", kind), ConferenceClient.voidCallback(callback));
    }

    public void unmute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
        client.send("subscription-control", ConferenceClient.controlData(id, "play", kind), ConferenceClient.voidCallback(callback));
    }
}
