package com.valleno.core.utils;

import android.content.Intent;

import com.valleno.sdk.base.VideoCapturer;

/**
 * The screen-share capturer handed to LocalStream: it keeps the screen-capture permission data,
 * the size and whether it still captures. No pixels are taken.
 */
public class OwtScreenCapturer implements VideoCapturer {

    private final Intent projectionData;
    private final int width;
    private final int height;
    private boolean capturing = true;
    private boolean disposed;

    public OwtScreenCapturer(Intent projectionData, int width, int height) {
        this.projectionData = projectionData;
        this.width = width;
        this.height = height;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
        disposed = true;
    }
}
