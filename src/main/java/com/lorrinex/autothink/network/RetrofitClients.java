/*
 * Builds Retrofit instances, each with a Gson converter and its own OkHttp client. getInstance
 * caches the main API instance on the first non-null base URL and ignores later arguments.
 * createInstance builds a new instance on every call without caching it. getSlackInstance and
 * getUploadInstance cache instances bound to AppUrls.reportUrl and AppUrls.apiBaseUrl.
 */
package com.lorrinex.autothink.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClients {

    /**
     * Set once by getInstance and never reset in this class, so the first base URL given stays in
     * use.
     */
    private static Retrofit apiRetrofit = null;

    private static Retrofit uploadRetrofit = null;

    private static Retrofit slackRetrofit = null;

    public static Retrofit getInstance(String baseUrl) {
        if (apiRetrofit == null && baseUrl != null) {
            // Left at its default level, which logs nothing until setLevel is called.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
            Retrofit.Builder builder = new Retrofit.Builder();
            // Retrofit rejects a base URL whose path does not end in '/' by throwing
            // IllegalArgumentException.
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            apiRetrofit = builder.build();
        }
        return apiRetrofit;
    }

    /**
     * Each call builds a new OkHttpClient, with its own connection pool, and returns null for a
     * null baseUrl.
     */
    public static Retrofit createInstance(String baseUrl) {
        if (baseUrl != null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            return builder.build();
        }
        return null;
    }

    /**
     * Uses AppUrls.reportUrl as base URL for webhook posts and is cached after the first build.
     */
    public static Retrofit getSlackInstance() {
        if (slackRetrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppUrls.reportUrl);
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            slackRetrofit = builder.build();
        }
        return slackRetrofit;
    }

    public static Retrofit getUploadInstance() {
        if (uploadRetrofit == null) {
            // The logging interceptor is configured but not attached to this client.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Three-minute timeouts apply to connect, write and read. The 60-second builders set
            // no write timeout, so OkHttp's default applies there.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .build();
            Retrofit.Builder builder = new Retrofit.Builder();
            // The base URL is read only at the first build, so later changes to
            // AppUrls.apiBaseUrl do not affect the cached instance.
            builder.baseUrl(AppUrls.apiBaseUrl);
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            uploadRetrofit = builder.build();
        }
        return uploadRetrofit;
    }
}
