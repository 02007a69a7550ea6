// Stand-in for the conference SDK: publish settings, sent to the server as media info; no media.
package com.valleno.sdk.conference;

import com.valleno.sdk.base.MediaCodecs;

public final class PublishOptions {
    final MediaCodecs.VideoCodec videoCodec;
    final int maxBitrateKbps;

    public PublishOptions(MediaCodecs.VideoCodec videoCodec, int maxBitrateKbps) {
        this.videoCodec = videoCodec;
        this.maxBitrateKbps = maxBitrateKbps;
    }
}
