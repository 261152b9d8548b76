package com.zensarel.webservice;

import android.content.Context;

import com.zensarel.R;

import retrofit2.Retrofit;

/**
 * Retrofit client for the WLM token request, which is sent without a bearer token.
 */
public class APIFactoryWLMToken {

    public static Retrofit getRetrofitClientWLM(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.wlma_api_environment))
                .build();
    }
}
