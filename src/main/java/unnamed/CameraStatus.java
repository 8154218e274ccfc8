package unnamed;

public interface CameraStatus {

    int getCameraState();

    boolean isReady();

    boolean waitForStateChange();

    boolean isOpened();
}
