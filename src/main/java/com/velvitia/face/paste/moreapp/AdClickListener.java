package com.velvitia.face.paste.moreapp;

/**
 * Called with the tag, title and package name of a clicked ad.
 */
public interface AdClickListener {
    public void onAdClicked(String appTag, String marketTitle, String pkgName);
}
