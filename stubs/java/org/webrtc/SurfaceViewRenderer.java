// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView that keeps the stream attached to it
// and draws nothing; no media.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private volatile Object stream;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Called by the SDK stand-in's Stream.attach. */
    public void setStream(Object stream) {
        this.stream = stream;
    }

    /** The stream last attached, or null (none yet, or released). */
    public Object getStream() {
        return stream;
    }

    public void release() {
        stream = null;
    }
}
