// Stand-in for the maker's base library (not to be had here): Retrofit for a member's calls.
package io.straas.android.sdk.base.internal;

import io.straas.android.sdk.base.identity.Identity;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Utils {

    /**
     * Retrofit with Moshi, the interceptors and the member's bearer token. The system property
     * api.url, when set, replaces baseUrl.
     */
    public static Retrofit createMemberRetrofit(String baseUrl, final Identity identity, Interceptor[] interceptors) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            client.addInterceptor(interceptor);
        }
        client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .addHeader("Authorization", "Bearer " + identity.getToken())
                .build()));

        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", baseUrl))
                .client(client.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
