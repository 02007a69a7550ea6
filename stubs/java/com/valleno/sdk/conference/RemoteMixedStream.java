// Stand-in for the conference SDK: the server's mix of a room (`<room>-common`) and its layout;
// no media.
package com.valleno.sdk.conference;

import java.util.HashMap;
import java.util.List;

public final class RemoteMixedStream extends RemoteStream {
    /** One region of the mix: which stream sits where (parameters left/top/width/height as "n/d"). */
    public static class Region {
        public String regionId;
        public String streamId;
        public HashMap<String, String> parameters;
    }

    public interface RemoteMixedStreamObserver extends com.valleno.sdk.base.RemoteStream.StreamObserver {
        void onLayoutChange(List<RemoteMixedStream.Region> regions);

        void onActiveAudioInputChange(String streamId);
    }

    RemoteMixedStream(String id, String origin) {
        super(id, origin);
    }

    void layoutChanged(List<Region> regions) {
        for (StreamObserver observer : observers) {
            if (observer instanceof RemoteMixedStreamObserver) {
                ((RemoteMixedStreamObserver) observer).onLayoutChange(regions);
            }
        }
    }

    void activeInputChanged(String streamId) {
        for (StreamObserver observer : observers) {
            if (observer instanceof RemoteMixedStreamObserver) {
                ((RemoteMixedStreamObserver) observer).onActiveAudioInputChange(streamId);
            }
        }
    }
}
