/*
 * Builds a Retrofit client whose OkHttp interceptor rewrites each outgoing request to add an
 * Authorization header, with the token read from the remember-me preferences at the moment the
 * request is sent.
 */
package com.zensarel.webservice;

import android.content.Context;

import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;

/**
 * Retrofit client for the WLM API. Every request carries the stored WLM access token as a
 * bearer token.
 */
public class APIFactoryWLM {

    /**
     * Each call builds a new OkHttpClient and Retrofit instance, so callers that keep the returned
     * Retrofit share one client.
     */
    public static Retrofit getRetrofitClientWLM(final Context context) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read inside intercept rather than when the client is built, so a
                // token stored after the client was created is still the one sent.
                String token = DRBRememberMePreference.getInstance(context).getValue(PreferenceKeys.WLMA_ACCESS_TOKEN);
                // header() replaces any Authorization header the request already had instead of
                // adding a second one, and the rebuilt request is the one handed down the chain.
                return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build());
            }
        }).build();
        // The base URL comes from a string resource; Retrofit rejects a base URL that does not end
        // in a slash.
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.wlma_api_environment))
                .client(client)
                .build();
    }
}
