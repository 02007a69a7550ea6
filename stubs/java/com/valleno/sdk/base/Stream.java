// Stand-in for the conference SDK: the base of local and remote streams; no media (attach only
// hands the stream to the renderer, which draws nothing).
package com.valleno.sdk.base;

import org.webrtc.SurfaceViewRenderer;

import java.util.HashMap;

public abstract class Stream {
    protected String id;
    private volatile HashMap<String, String> attributes;

    protected Stream() {
    }

    public String id() {
        return id;
    }

    /** The stream's attributes, or null when it has none. */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public void attach(SurfaceViewRenderer renderer) {
        if (renderer != null) {
            renderer.setStream(this);
        }
    }

    public void disableVideo() {
    }

    public void dispose() {
    }
}
