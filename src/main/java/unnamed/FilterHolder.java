package unnamed;

import io.straas.android.sdk.streaming.BaseImageFilter;

/**
 * How the streamer applies a filter to each frame before it is encoded.
 */
class FilterHolder {

    private final BaseImageFilter filter;

    FilterHolder(BaseImageFilter filter) {
        this.filter = filter;
    }

    void apply(byte[] yuv, int width, int height) {
        filter.onFrame(yuv, width, height);
    }
}
