package io.straas.android.sdk.streaming;

import unnamed.CameraStatus;

/**
 * Tells the caller the state of the prepared camera.
 */
public class CameraController {

    private final CameraStatus status;

    public CameraController(CameraStatus status) {
        this.status = status;
    }

    public int getCameraState() {
        return status.getCameraState();
    }

    public boolean isReady() {
        return status.isReady();
    }

    public boolean waitForStateChange() {
        return status.waitForStateChange();
    }

    public boolean isOpened() {
        return status.isOpened();
    }
}
