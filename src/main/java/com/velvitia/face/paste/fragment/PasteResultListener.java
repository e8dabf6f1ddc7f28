/*
 * Callback pair: onProgress gets an int angle and a path, and onFinished takes no arguments.
 */
package com.velvitia.face.paste.fragment;

public interface PasteResultListener {
    public void onFinished();
    public void onProgress(int angle, String path);
}
