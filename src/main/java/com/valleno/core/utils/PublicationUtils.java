package com.valleno.core.utils;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.Subscription;

/**
 * Keeps the room's own camera publication and mutes or unmutes its camera and mic; also turns
 * the sound of a subscription on or off.
 */
public class PublicationUtils {

    private static final PublicationUtils INSTANCE = new PublicationUtils();

    /** The result of a mute or unmute is not needed. */
    private static final ActionCallback<Void> NO_RESULT = new ActionCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
        }

        @Override
        public void onFailure(OwtError error) {
        }
    };

    private volatile Publication publication;

    public static PublicationUtils getInstance() {
        return INSTANCE;
    }

    /** Keeps the camera publication the mute and unmute calls act on. */
    public void vPublication(Publication publication) {
        this.publication = publication;
    }

    /** Keeps a new camera publication; its camera and mic are then set by muteCam/muteMic. */
    public void addStreamVoice(Publication publication) {
        vPublication(publication);
    }

    public void clearPublication() {
        publication = null;
    }

    public void unmuteCam() {
        unmute(MediaConstraints.TrackKind.VIDEO);
    }

    public void muteCam() {
        mute(MediaConstraints.TrackKind.VIDEO);
    }

    public void unmuteMic() {
        unmute(MediaConstraints.TrackKind.AUDIO);
    }

    public void muteMic() {
        mute(MediaConstraints.TrackKind.AUDIO);
    }

    private void mute(MediaConstraints.TrackKind kind) {
        Publication p = publication;
        if (p != null) {
            p.mute(kind, NO_RESULT);
        }
    }

    private void unmute(MediaConstraints.TrackKind kind) {
        Publication p = publication;
        if (p != null) {
            p.unmute(kind, NO_RESULT);
        }
    }

    /** Lets the subscription's sound be heard; a null subscription is ignored. */
    public static void openSpeaker(Subscription subscription) {
        if (subscription != null) {
            subscription.unmute(MediaConstraints.TrackKind.AUDIO, NO_RESULT);
        }
    }

    /** Silences the subscription's sound; a null subscription is ignored. */
    public static void closeSpeaker(Subscription subscription) {
        if (subscription != null) {
            subscription.mute(MediaConstraints.TrackKind.AUDIO, NO_RESULT);
        }
    }
}
