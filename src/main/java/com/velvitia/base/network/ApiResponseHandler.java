/*
 * Calls onResponse on the calling thread with whatever setResponse last stored, null if it was
 * never called.
 */
package com.velvitia.base.network;

import android.content.Context;

/**
 * Hands a finished request's response, null when the post failed, to the request.
 */
public final class ApiResponseHandler {
    private ApiResponseHandler() {
    }

    public static void handle(Context context, ApiRequest request) {
        request.onResponse(context, request.getResponse());
    }
}
