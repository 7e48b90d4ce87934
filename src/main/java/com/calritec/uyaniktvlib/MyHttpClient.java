package com.calritec.uyaniktvlib;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTPS client for the app's server requests; call it off the main thread.
 */
public class MyHttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private OkHttpClient mHttpClient;

    /**
     * The context is not needed by OkHttp; the callers pass their activity.
     */
    public MyHttpClient(Context context) {
    }

    public void init() {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Constants.HTTPS_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.HTTPS_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.HTTPS_DOWNLOAD_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * POSTs jsonData when given, else GETs the url. Returns the body, or null for a non-2xx answer;
     * network failures throw.
     */
    public String requestData(String url, String jsonData) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (jsonData != null)
            builder.post(RequestBody.create(jsonData, JSON));
        try (Response response = mHttpClient.newCall(builder.build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
