package io.straas.android.sdk.streaming;

public enum Resolution {
    _720p, _1080p
}
