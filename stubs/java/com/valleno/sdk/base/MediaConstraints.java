// Stand-in for the conference SDK: track constraints and kinds; no media.
package com.valleno.sdk.base;

public final class MediaConstraints {
    private MediaConstraints() {
    }

    public static class AudioTrackConstraints {
        public AudioTrackConstraints() {
        }
    }

    public enum TrackKind {AUDIO, VIDEO}
}
