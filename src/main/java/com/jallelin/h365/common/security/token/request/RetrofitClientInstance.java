package com.jallelin.h365.common.security.token.request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client for the given base URL, with Gson for JSON bodies. Each call gets a
 * client for its own base URL.
 */
public class RetrofitClientInstance {
    public static Retrofit getRetrofitInstance(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
