package io.straas.android.sdk.streaming.error;

/**
 * Why prepare failed.
 */
public class PrepareException extends Exception {

    PrepareException(Throwable cause) {
        super(cause);
    }

    public static class RequestRejectedException extends PrepareException {
        public RequestRejectedException(Throwable cause) {
            super(cause);
        }
    }

    public static class CameraInitFailException extends PrepareException {
        public CameraInitFailException(Throwable cause) {
            super(cause);
        }
    }
}
