package io.straas.android.sdk.streaming;

import android.hardware.Camera;

/**
 * What prepare opens: the camera facing, the highest resolution, mirroring of the front camera and
 * the output size (or, without one, whether the whole camera frame is kept).
 */
public class StreamConfig {

    private int camera = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Resolution highestResolution = Resolution._720p;
    private boolean frontCameraFlipHorizontally;
    private int outputWidth;
    private int outputHeight;
    private boolean fitAllCamera;

    public StreamConfig setCamera(int camera) {
        this.camera = camera;
        return this;
    }

    public StreamConfig setHighestResolution(Resolution resolution) {
        highestResolution = resolution;
        return this;
    }

    public StreamConfig setFrontCameraFlipHorizontally(boolean flip) {
        frontCameraFlipHorizontally = flip;
        return this;
    }

    public StreamConfig setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        return this;
    }

    public StreamConfig setFitAllCamera(boolean fitAllCamera) {
        this.fitAllCamera = fitAllCamera;
        return this;
    }

    public int getCamera() {
        return camera;
    }

    public Resolution getHighestResolution() {
        return highestResolution;
    }

    public boolean getFrontCameraFlipHorizontally() {
        return frontCameraFlipHorizontally;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public boolean getFitAllCamera() {
        return fitAllCamera;
    }
}
