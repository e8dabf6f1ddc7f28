/*
 * Sends a form-encoded HTTPS POST and returns the body of a 200 response as one string. Any other
 * status, or a thrown URL or I/O error, gives null. The call blocks, so callers such as
 * AppInfoTask run it off the main thread.
 */
package com.velvitia.face.paste.network;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpPoster {

    public HttpPoster() {
    }

    public String post(String url, ContentValues params) {
        StringBuffer dataBuilder = null;
        String response = "";
        HttpsURLConnection conn = null;

        dataBuilder = new StringBuffer();

        // A null map sends an empty body.
        if (params == null) {
            dataBuilder.append("");
        } else {
            // The separator flag turns on after the first entry only when there are two or more
            // entries. So {a=1, b=2} yields a=1&b=2 and a single entry yields a=1; entry order
            // follows ContentValues iteration.
            boolean needsSeparator = false;

            for (Map.Entry<String, Object> entry : params.valueSet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();

                if (needsSeparator) {
                    dataBuilder.append("&");
                }

                dataBuilder.append(key);
                dataBuilder.append("=");
                dataBuilder.append(value);

                if (!needsSeparator && params.size() >= 2) {
                    needsSeparator = true;
                }
            }
        }

        try {
            URL postUrl = new URL(url);
            // The cast requires an https URL.
            conn = (HttpsURLConnection) postUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            String postDataStr = dataBuilder.toString();

            OutputStream outStream = conn.getOutputStream();
            outStream.write(postDataStr.getBytes("UTF-8"));
            outStream.flush();
            outStream.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                // Lines are joined without their line breaks, and an empty 200 body returns an
                // empty string.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    response += line;
                }
            } else {
                return null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnect runs on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }
}
