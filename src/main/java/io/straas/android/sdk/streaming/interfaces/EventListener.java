package io.straas.android.sdk.streaming.interfaces;

public interface EventListener {

    void onError(Exception error, String streamId);
}
