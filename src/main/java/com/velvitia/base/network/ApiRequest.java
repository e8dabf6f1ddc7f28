/*
 * Pairs a fixed url with a mutable response slot: the url is set once at construction, while the
 * response is written after the post and read back by ApiResponseHandler.
 */
package com.velvitia.base.network;

import android.content.Context;

/**
 * One request to url. The poster stores the response text (null when the post failed) with
 * setResponse; ApiResponseHandler then hands it to onResponse on the main thread.
 */
public abstract class ApiRequest {
    private final String url;
    private String response;

    protected ApiRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public abstract void onResponse(Context context, String response);
}
