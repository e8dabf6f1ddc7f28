/*
 * Plain data holder with public fields and no constructor, so every field starts null or 0.
 */
package com.velvitia.base.moreapp;

/**
 * One tile of AppRowBuilder: an image spanning 1 to 3 columns, with the app's title and market URI.
 */
public class AppTile {
	public int span;
	public String iconUrl;
	public String title;
	public String marketUri;
}
