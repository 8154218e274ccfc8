package io.straas.android.sdk.streaming.internal;

public enum LiveEventStatus {
    ready, ended
}
