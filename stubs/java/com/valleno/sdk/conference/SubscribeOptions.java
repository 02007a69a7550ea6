// Stand-in for the conference SDK: subscribe settings, sent to the server as media info; no media.
package com.valleno.sdk.conference;

public final class SubscribeOptions {
    final boolean audio;
    final boolean video;
    final int width;
    final int height;

    public SubscribeOptions(boolean audio, boolean video, int width, int height) {
        this.audio = audio;
        this.video = video;
        this.width = width;
        this.height = height;
    }
}
