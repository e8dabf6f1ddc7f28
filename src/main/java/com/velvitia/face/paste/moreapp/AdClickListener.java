package com.velvitia.face.paste.moreapp;

/**
 * Called with the source, title and market URI of a clicked ad.
 */
public interface AdClickListener {
    public void onAdClicked(String source, String marketTitle, String marketUri);
}
