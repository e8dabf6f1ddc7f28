/*
 * Posts an ApiRequest's URL on a background thread through HttpPoster and stores the response text
 * in the request. It then hands the request to ApiResponseHandler on the main thread.
 */
package com.velvitia.face.paste.network;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.velvitia.base.network.ApiRequest;
import com.velvitia.base.network.ApiResponseHandler;
import com.velvitia.face.paste.BuildConfig;
import com.velvitia.face.paste.util.AppGlobals;

import java.util.Locale;

public class AppInfoTask extends AsyncTask<Void, Void, ApiRequest> {
    static final String TAG = AppGlobals.tagFor(AppInfoTask.class);

    private Context context;
    private ApiRequest request;
    private String appTag;

    public AppInfoTask(Context context, ApiRequest req, String aTag) {
        this.context = context;
        request = req;
        appTag = aTag;
    }

    @Override
    protected ApiRequest doInBackground(Void... params) {
        ContentValues values = null;

        // Form fields are sent only when there is an app tag; a null tag posts an empty body.
        // device_locale is the locale's toString form, such as en_US.
        if (appTag != null) {
            Locale locale = context.getResources().getConfiguration().locale;
            values = new ContentValues();
            values.put("app_tag", appTag);
            values.put("app_version", BuildConfig.VERSION_NAME);
            values.put("device_locale", locale.toString());
        }

        String response = new HttpPoster().post(request.getUrl(), values);

        // A failed post stores null as the response.
        request.setResponse(response);
        return request;
    }

    @Override
    protected void onPostExecute(ApiRequest result) {
        super.onPostExecute(result);
        ApiResponseHandler.handle(context, result);
    }
}
