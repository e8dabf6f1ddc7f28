/*
 * Turns indexed keys of a JSONObject into AppInfo lists. Each public parser names a count key and
 * three key prefixes, and parseApps reads entries 0 through count minus one into the caller's
 * list. Because getInt supplies the count, a missing or non-numeric count gives an empty list.
 */
package com.velvitia.base.util;

import com.velvitia.base.moreapp.AppInfo;

import org.json.JSONObject;

import java.util.List;

/**
 * Reads values and app lists from the intro config JSON.
 */
public final class JsonConfigUtil {

	private JsonConfigUtil() { }

	/** The int under key (a numeric string also counts), or def when missing or not a number. */
	public static int getInt(JSONObject config, String key, int def) {
		return config.optInt(key, def);
	}

	/** More apps: ma_icon{i}, ma_title{i}, ma_uri{i} for i below ma_count. */
	public static void parseMoreApps(JSONObject config, List<AppInfo> list) {
		parseApps(config, list, "ma_count", "ma_icon", "ma_title", "ma_uri");
	}

	/** Sponsor apps: spbicon_{i}, spbtitle_{i}, spburi_{i} for i below spb_count. */
	public static void parseSponsorApps(JSONObject config, List<AppInfo> list) {
		parseApps(config, list, "spb_count", "spbicon_", "spbtitle_", "spburi_");
	}

	/**
	 * Apps for the promo panel ("pbapp") on the result screen: the promo-banner (spb) entries of
	 * the config, read into their own list.
	 */
	public static void parseExtraApps(JSONObject config, List<AppInfo> list) {
		parseApps(config, list, "spb_count", "spbicon_", "spbtitle_", "spburi_");
	}

	/** Replaces the list's content. */
	private static void parseApps(JSONObject config, List<AppInfo> list, String countKey,
			String iconKey, String titleKey, String uriKey) {
		// Clearing first means a repeated parse never duplicates entries. A missing icon stays
		// null, while a missing title or uri becomes an empty string. For example, ma_count 2
		// reads ma_icon0 and ma_icon1.
		list.clear();
		int count = getInt(config, countKey, 0);
		for (int i = 0; i < count; i++) {
			list.add(new AppInfo(config.optString(iconKey + i, null),
					config.optString(titleKey + i, ""), config.optString(uriKey + i, "")));
		}
	}
}
