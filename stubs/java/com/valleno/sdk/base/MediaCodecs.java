// Stand-in for the conference SDK: codec names; no media.
package com.valleno.sdk.base;

public final class MediaCodecs {
    private MediaCodecs() {
    }

    public enum VideoCodec {H264, VP8}
}
