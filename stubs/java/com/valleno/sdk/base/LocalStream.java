// Stand-in for the conference SDK: a stream this client publishes; no media (the capturer is
// kept, never started).
package com.valleno.sdk.base;

import java.util.UUID;

public class LocalStream extends Stream {
    private final VideoCapturer videoCapturer;
    private final MediaConstraints.AudioTrackConstraints audioConstraints;

    public LocalStream(VideoCapturer videoCapturer, MediaConstraints.AudioTrackConstraints audioConstraints) {
        this.videoCapturer = videoCapturer;
        this.audioConstraints = audioConstraints;
        this.id = UUID.randomUUID().toString();
    }

    public LocalStream(MediaConstraints.AudioTrackConstraints audioConstraints) {
        this(null, audioConstraints);
    }

    public LocalStream(VideoCapturer videoCapturer) {
        this(videoCapturer, null);
    }

    /** Read by the conference stand-in to tell the server what is published. */
    public boolean hasAudio() {
        return audioConstraints != null;
    }

    /** Read by the conference stand-in to tell the server what is published. */
    public boolean hasVideo() {
        return videoCapturer != null;
    }
}
