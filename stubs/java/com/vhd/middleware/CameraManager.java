// Stand-in for the vendor's PTZ camera middleware: no camera is moved; it keeps the last value
// set per control key.
package com.vhd.middleware;

import java.util.HashMap;
import java.util.Map;

public class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();
    private final Map<String, String> controls = new HashMap<>();

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setCameraControl(String key, String value) {
        controls.put(key, value);
    }

    /** The last value set for key, or null. */
    public synchronized String getCameraControl(String key) {
        return controls.get(key);
    }
}
