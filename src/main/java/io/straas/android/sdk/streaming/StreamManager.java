package io.straas.android.sdk.streaming;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The states that a stream goes through.
 */
public class StreamManager {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_STREAMING = 4;

    @IntDef({STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_CONNECTING, STATE_STREAMING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamState {
    }
}
