// Stand-in for the maker's base library (not to be had here): the app's context and key, set once
// by the app.
package io.straas.android.sdk.base.credential;

import android.content.Context;

public class Credential {

    private static Context context;
    private static String key;

    public static void setup(Context appContext, String appKey) {
        context = appContext;
        key = appKey;
    }

    public static Context getContext() {
        return context;
    }

    /** The app key, sent as X-App-Token. */
    public static String getKey() {
        return key;
    }
}
