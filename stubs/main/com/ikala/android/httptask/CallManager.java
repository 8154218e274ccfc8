// Stand-in for the maker's HTTP task library (not to be had here): keeps the calls in flight so
// that they can be cancelled together.
package com.ikala.android.httptask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class CallManager {

    private final Set<Call<?>> calls = new HashSet<>();

    public synchronized void cancelAllCalls() {
        for (Call<?> call : new ArrayList<>(calls)) {
            call.cancel();
        }
        calls.clear();
    }

    private synchronized void add(Call<?> call) {
        calls.add(call);
    }

    private synchronized void remove(Call<?> call) {
        calls.remove(call);
    }

    /** Keeps its call in the manager, when there is one, until the call ends. */
    public static class Callback<T> implements retrofit2.Callback<T> {

        private final CallManager manager;

        public Callback(CallManager manager, Call<T> call, Object tag) {
            this.manager = manager;
            if (manager != null) manager.add(call);
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (manager != null) manager.remove(call);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (manager != null) manager.remove(call);
        }
    }
}
