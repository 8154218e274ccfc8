package io.straas.android.sdk.streaming.error;

/**
 * Why a live event or stream request failed.
 */
public class StreamException extends Exception {

    StreamException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class RequestRejectedException extends StreamException {
        public RequestRejectedException(Throwable cause) {
            super(null, cause);
        }
    }

    public static class UnauthorizedException extends StreamException {
        public UnauthorizedException() {
            super(null, null);
        }
    }

    public static class InternalException extends StreamException {
        public InternalException() {
            super(null, null);
        }

        public InternalException(Throwable cause) {
            super(null, cause);
        }
    }

    public static class NotFoundException extends StreamException {
        public NotFoundException() {
            super(null, null);
        }
    }

    /** The member has an event that has not ended yet: its id is the message. */
    public static class LiveCountLimitException extends StreamException {
        public LiveCountLimitException(String liveId) {
            super(liveId, null);
        }

        public String getLiveId() {
            return getMessage();
        }
    }

    public static class UnavailableException extends StreamException {
        public UnavailableException() {
            super(null, null);
        }
    }

    public static class ServerException extends StreamException {
        public ServerException(int code) {
            this(String.valueOf(code));
        }

        public ServerException(String code) {
            super(code, null);
        }
    }

    public static class NetworkException extends StreamException {
        public NetworkException(Throwable cause) {
            super(null, cause);
        }
    }

    public static class InterruptedException extends StreamException {
        public InterruptedException() {
            super(null, null);
        }
    }

    public static class StreamOccupiedException extends StreamException {
        public StreamOccupiedException() {
            super(null, null);
        }
    }

    public static class EventExpiredException extends StreamException {
        public EventExpiredException() {
            super(null, null);
        }
    }
}
