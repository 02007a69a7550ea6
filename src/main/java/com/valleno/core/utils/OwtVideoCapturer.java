package com.valleno.core.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.valleno.core.utils.common.EglBaseUtils;
import com.valleno.sdk.base.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera capturer handed to LocalStream: it keeps the size, frame rate, the camera in use
 * (a camera2 id) and whether it still captures. No pixels are taken.
 */
public class OwtVideoCapturer implements VideoCapturer {

    private final int width;
    private final int height;
    private final int fps;
    private final boolean captureToTexture;
    private String cameraId;
    private boolean capturing = true;
    private boolean disposed;

    private OwtVideoCapturer(int width, int height, int fps, boolean captureToTexture, String cameraId) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.captureToTexture = captureToTexture;
        this.cameraId = cameraId;
    }

    /** A capturer on the camera with that id. */
    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture, String camID) {
        return new OwtVideoCapturer(width, height, fps, captureToTexture, camID);
    }

    /** A capturer on the first front (or back) camera; the first camera when none faces that way. */
    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture, boolean isFront) {
        int facing = isFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        List<String> ids = getCameraList(captureToTexture, isFront);
        String cameraId = ids.isEmpty() ? null : ids.get(0);
        for (String id : ids) {
            try {
                Integer lensFacing = cameraManager().getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return new OwtVideoCapturer(width, height, fps, captureToTexture, cameraId);
    }

    /**
     * The ids of the device's cameras in the system's order (none on a device without cameras).
     * Every camera is listed, whichever way the current one faces.
     */
    public static List<String> getCameraList(boolean captureToTexture, boolean isCameraFront) {
        try {
            return new ArrayList<>(Arrays.asList(cameraManager().getCameraIdList()));
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static CameraManager cameraManager() {
        return (CameraManager) EglBaseUtils.getInstance().getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /** Moves to the next camera of the device (front to back and back again on a phone). */
    public void switchCamera() {
        List<String> ids = getCameraList(captureToTexture, false);
        if (!ids.isEmpty()) {
            cameraId = ids.get((ids.indexOf(cameraId) + 1) % ids.size());
        }
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
        disposed = true;
    }

    /** The id of the camera in use (null on a device without cameras). */
    public String getCameraNameNo() {
        return cameraId;
    }
}
