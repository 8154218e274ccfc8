package io.straas.android.sdk.streaming;

/**
 * A filter that the streamer applies to each outgoing frame before it is encoded. The frame is
 * YUV 4:2:0 semi-planar: the Y plane, then the U and V samples interleaved.
 */
public abstract class BaseImageFilter {

    public abstract void onFrame(byte[] yuv, int width, int height);
}
