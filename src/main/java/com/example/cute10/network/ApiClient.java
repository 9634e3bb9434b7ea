/*
 * Builds a Retrofit proxy lazily under the class lock, with an OkHttp client carrying
 * AuthInterceptor, a base URL from UrlInfo and Gson conversion, and keeps it in a static field so
 * later calls get the same one.
 */
package com.example.cute10.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the app's one ApiService: every call passes AuthInterceptor, and enqueue callbacks run
 * on the main thread.
 */
public class ApiClient {

    private static ApiService instance;

    /**
     * The context is used only on the first call, to build AuthInterceptor; later arguments are
     * ignored.
     */
    public static synchronized ApiService getApiService(Context context) {
        if (instance == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthInterceptor(context))
                    .build();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            instance = new Retrofit.Builder()
                    .baseUrl(new UrlInfo().GetBaseUrl())
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return instance;
    }
}
