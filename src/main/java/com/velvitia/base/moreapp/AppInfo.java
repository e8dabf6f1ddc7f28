/*
 * Plain data holder whose public fields the constructor fills in the order icon URL, title, market
 * URI.
 */
package com.velvitia.base.moreapp;

/**
 * One promoted app: icon URL, title and market URI.
 */
public class AppInfo {
	public String iconUrl;
	public String title;
	public String marketUri;

	public AppInfo(String iconUrl, String title, String marketUri) {
		this.iconUrl = iconUrl;
		this.title = title;
		this.marketUri = marketUri;
	}
}
