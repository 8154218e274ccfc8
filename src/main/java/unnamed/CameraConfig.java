package unnamed;

/**
 * What CameraStreamer opens and streams. An orientation flag is 16, 32, 64 or 128 for 0, 90, 180
 * or 270 degrees, with bit 1 set for a mirrored camera.
 */
class CameraConfig {

    int camera;
    FrameSize frameSize;
    boolean flipHorizontally;
    int frontDisplayOrientation;
    int backDisplayOrientation;
    FrameSize outputSize;
    boolean fitAllCamera;
    float aspectRatio;

    static CameraConfig create() {
        return new CameraConfig();
    }

    void setCamera(int facing) {
        camera = facing;
    }

    void setFrameSize(FrameSize size) {
        frameSize = size;
    }

    void setFlipHorizontally(boolean flip) {
        flipHorizontally = flip;
    }

    void setFrontDisplayOrientation(int flags) {
        frontDisplayOrientation = flags;
    }

    void setBackDisplayOrientation(int flags) {
        backDisplayOrientation = flags;
    }

    void setOutputSize(FrameSize size) {
        outputSize = size;
    }

    void setFitAllCamera(boolean fitAll) {
        fitAllCamera = fitAll;
    }

    void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }
}
