package com.valleno.core.utils.stream;

import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.SubscribeOptions;

/**
 * Subscribe options for the room's streams.
 */
public class SubscribeUtils {

    /** Sound and picture at 1280x720: the mixed stream shown in the room. */
    public static SubscribeOptions getSubscribeOptions1280_720(RemoteStream stream) {
        return new SubscribeOptions(true, true, 1280, 720);
    }

    /**
     * Sound and picture at the stream's own size (0x0): the mixed stream beside a SIP call, whose
     * video the caller then turns off so only its sound stays.
     */
    public static SubscribeOptions getSubscribeOptionsVideo(RemoteStream stream) {
        return new SubscribeOptions(true, true, 0, 0);
    }
}
