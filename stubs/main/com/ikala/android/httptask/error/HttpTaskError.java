// Stand-in for the maker's HTTP task library (not to be had here): sorts a call's failure.
package com.ikala.android.httptask.error;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;

import java.io.IOException;

import retrofit2.Call;

public class HttpTaskError {

    public static final int NETWORK = 1;
    public static final int CANCELED = 6;
    public static final int UNREADABLE_BODY = 7;

    public static int getThrowableMappingId(Call<?> call, Throwable t) {
        if (call != null && call.isCanceled()) return CANCELED;
        if (t instanceof JsonDataException || t instanceof JsonEncodingException) return UNREADABLE_BODY;
        if (t instanceof IOException) return NETWORK;
        return Integer.MIN_VALUE;
    }
}
