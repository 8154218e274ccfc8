package io.straas.android.sdk.streaming;

/**
 * The title and synopsis of a live event to create.
 */
public class LiveEventConfig {

    private final String title;
    private final String synopsis;

    public LiveEventConfig(String title, String synopsis) {
        this.title = title;
        this.synopsis = synopsis;
    }

    public String getTitle() {
        return title;
    }

    public String getSynopsis() {
        return synopsis;
    }
}
