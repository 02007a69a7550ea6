package com.valleno.core.Iinterface;

import com.valleno.sdk.conference.RemoteStream;

import org.webrtc.SurfaceViewRenderer;

/**
 * What HomeActivity tells the video page about the room's streams.
 */
public interface HomeInterface {
    void onStreamAdded(RemoteStream remoteStream);

    void onEnded(RemoteStream remoteStream);

    void showVideo(RemoteStream remoteStream, SurfaceViewRenderer renderer);
}
