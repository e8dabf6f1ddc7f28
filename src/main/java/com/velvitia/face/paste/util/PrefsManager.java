/*
 * Reads and writes single values in a private SharedPreferences file named after the app's
 * package, with the keys the app uses held as constants.
 */
package com.velvitia.face.paste.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

	public final static String FACEBOOK_SHARE_KEY = "s_facebook";
	public final static String TWITTER_SHARE_KEY = "s_twitter";
	public final static String REVIEW_DATE_KEY = "review_date";
	public final static String SHOW_DATE_KEY = "show_date";
	public final static String VIEW_INTRO_KEY = "view_intro";
	public final static String INTRO_DATE_KEY = "intro_date";
	public final static String INTRO_DATA_KEY = "intro_data";
	public final static String LAUNCH_KEY = "launch";
	public final static String HELP_EYE_KEY = "help_fpeye";
	public final static String HELP_MOUTH_KEY = "help_fpmouth";
	public final static String CAM_LAST_PATH_KEY = "cam_lastpath";
	public final static String IS_FIRST_KEY = "isFirst";
	public final static String SEND_CRASH_KEY = "sendcrash";
	
	private SharedPreferences prefs = null;
	String packageName = null;
	
	public PrefsManager(Context con){
		packageName = con.getPackageName();
		prefs = con.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Missing keys read as false, 0 or an empty string. Reading a key stored with a different type
	 * throws ClassCastException.
	 */
	public boolean getBoolean(String key){
		return prefs.getBoolean(key, false);
	}
	
	public long getLong(String key){
		return prefs.getLong(key, 0);
	}
	
	public String getString(String key){
		return prefs.getString(key, "");
	}
	
	/**
	 * Each put opens its own editor and commits synchronously. The value is on disk before the
	 * call returns, so a caller on the main thread waits for the write.
	 */
	public void putLong(String key, long value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void putString(String key, String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putBoolean(String key, boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
}
