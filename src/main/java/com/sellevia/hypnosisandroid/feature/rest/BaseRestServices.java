/*
 * Builds a Retrofit instance that uses the base URL from string resources and a Gson converter.
 */
package com.sellevia.hypnosisandroid.feature.rest;

import androidx.core.content.ContextCompat;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseRestServices {

    /**
     * The client is created lazily on the first call and then reused, so every Retrofit built by
     * this object shares one OkHttp client and its connection pool.
     */
    private OkHttpClient okHttpClient;

    /**
     * A new Retrofit is built on every call; only the client is cached.
     */
    public Retrofit getRetrofit() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().build();
        }
        // Callbacks are delivered on the main thread
        return new Retrofit.Builder()
                .baseUrl(AppClass.getContext().getString(R.string.api_base_url))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(AppClass.getContext()))
                .build();
    }
}
