/*
 * Holds the app's process-wide settings as mutable static fields and works out output image sizes
 * from the device display. Stored or built-in JSON config goes through loadIntroConfig into
 * applyConfig. That fills the ad page counts, pbType, adRewarded, nVersion and the three app
 * lists, then sets configLoaded so later loadIntroConfig calls do nothing. The size helpers use
 * the display's smaller side to pick a tier, and getOutSizeForPref adds the user's resolution
 * preference on top. shareImage turns a file path into a content URI and sends it through a
 * chooser.
 */
package com.velvitia.face.paste.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.velvitia.base.moreapp.AppInfo;
import com.velvitia.base.util.BitmapLoader;
import com.velvitia.base.util.JsonConfigUtil;
import com.velvitia.face.paste.HamProcessing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobals {
	private static final String TAG = "[ Glb ]";	
	public static final boolean IS_DEBUG = false;
	
	public static final String API_KEY = "YOUR_API_KEY";
	
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	
	public static final String PRIVACY_URL = "https://app.example/privacy/privacy.html";
	
	public static String appFolder = "FacePaste";
	public static String AD_PLACEMENT = "YOUR_AD_PLACEMENT"; 
    public static int storeType = 0;

    public static final int OUTPUT_WIDTH = 640;
    public static final int OUTPUT_HEIGHT = 800;

	public static List<AppInfo> moreAppsList = new ArrayList<AppInfo>();
	public static List<AppInfo> sponsorList = new ArrayList<AppInfo>();	
    public static List<AppInfo> extraAppsList = new ArrayList<AppInfo>();
	
    /**
     * These are the start values used until applyConfig runs; when a key is missing, applyConfig
     * falls back to 12, not 11.
     */
    public static int adPage1Count = 11;
    public static int adPage2Count = 11;
    public static int adPage3Count = 11;

    public static int pbType = 0;
    
    public static int adRewarded = 0;
    public static int nVersion = 1;

    public static int DEFAULT_MAX_SIZE = 1080;
    public static int currentSizeIndex = 0;

    /**
     * Only applyConfig sets this; loadIntroConfig checks it, so config is applied once per process
     * unless the stored JSON fails to parse.
     */
    public static boolean configLoaded = false;
	
	public static String resListsName = "res_lists";
	public static String resListKey = "key_list_set_res";
    public static int defaultPrefRes = 2;

    /**
     * Created once when the class loads and returned by getProcessing, so every caller shares this
     * one instance and its state.
     */
    private final static HamProcessing hamProcessing = new HamProcessing();

	/**
	 * Picks one of three fixed sizes from the display's smaller side: above 480 gives 640x800,
	 * above 320 gives 480x600, otherwise 320x480. A 720x1280 screen has a smaller side of 720 and
	 * gets 640x800; a 480x800 screen has 480, which is not above 480, so it gets 480x600.
	 */
	@SuppressLint("NewApi")
    public static BitmapLoader.ImageSize getOutputSize(Activity context) {
		BitmapLoader.ImageSize os = new BitmapLoader.ImageSize(OUTPUT_WIDTH, OUTPUT_HEIGHT);
		// getSize overwrites this starting point, so only the display decides the result.
		Point disSize = new Point(480, 800);
		
		context.getWindowManager().getDefaultDisplay().getSize(disSize);
		
		int min_size = Math.min(disSize.x, disSize.y);
		
		if (min_size > 480) {
			os.width = 640;
			os.height = 800;
		} else if (min_size > 320) {
			os.width = 480;
			os.height = 600;
		} else {
			os.width = 320;
			os.height = 480;
		}
		
		return os;
	}
	
	public static HamProcessing getProcessing() {
		return hamProcessing;
	}
	
	public static int getOutSizeForPref(Activity context) {
		return AppGlobals.getModeOutSize(context, getPrefRes(context));
	}

	/**
	 * The smaller display side picks a base of DEFAULT_MAX_SIZE (1080), 960, 800, 640 or 480, and
	 * mode_res then scales it by 30% per step away from 2; an exact 320 side fails the > 320 test
	 * and gets 480.
	 */
	public static int getModeOutSize(Activity context, int mode_res) {
			Point disSize = new Point(720, 720);
			
			context.getWindowManager().getDefaultDisplay().getSize(disSize);
			
			int min_size = Math.min(disSize.x, disSize.y);
			
			int res;

			if (min_size >= 720) {
                res = DEFAULT_MAX_SIZE;
			} else if ( min_size >= 540) {
			    res = 960;
            } else if ( min_size >= 480) {
                res = 800;
            } else if (min_size > 320) {
                res = 640;
            } else {
                res = 480;
            }
			
			// each step away from the default setting (2) changes the size by 30%
			float scaleFactor = 0.30f * (mode_res - 2);
			// With a base of 1080, mode 1 gives 1080 - 324 = 756, mode 2 gives 1080 and mode 3
			// gives 1080 + 324 = 1404; the int cast truncates the scaled part toward zero before
			// it is added.
			int outSize = res + (int)(res * scaleFactor);

			return outSize;
	}
	
	/**
	 * A missing key yields defaultPrefRes, and a stored value of zero or below falls back to it
	 * too. A non-numeric stored string makes Integer.valueOf throw NumberFormatException.
	 */
	private static int getPrefRes(Activity context) {
		String res_ss = PreferenceManager.getDefaultSharedPreferences(context).getString(AppGlobals.resListKey, String.valueOf(defaultPrefRes));
		int mode_res = Integer.valueOf(res_ss);
		if (mode_res <= 0) {
			mode_res = defaultPrefRes;
		}
		return mode_res;
	}
	
	/**
	 * Builds a log tag such as "[ AppGlobals ]" from the simple class name.
	 */
	public static String tagFor(Class cls) {
		return "[ " + cls.getSimpleName() + " ]";
	}
	
	public static void loadIntroConfig(Context context) {
		if (configLoaded) return;
		
		PrefsManager pm = new PrefsManager(context);
        // A stored intro date above zero means cached config JSON exists and is used; otherwise
        // the built-in default is applied.
        if (pm.getLong(PrefsManager.INTRO_DATE_KEY) > 0) {
			String config = pm.getString(PrefsManager.INTRO_DATA_KEY);
			
			try {
				JSONObject json = new JSONObject(config);
				AppGlobals.applyConfig(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } else {
        	loadDefaultConfig();
        }		
	}
	
	private static void loadDefaultConfig() {
        JSONObject json;
		try {
			// applyConfig reads the adpage_*, pb_type and app-list keys from this JSON; adrewarded
			// and n_version are absent, so they get their fallbacks of 0 and 1.
			json = new JSONObject("{\"adpage_1\":12,\"adpage_2\":11,\"adpage_3\":11,\"ma_icon0\":\"http://apps.example/common/icon96_facefun.jpg\",\"ma_title0\":\"Face Fun - Face Camera\",\"ma_uri0\":\"market://details?id=com.example.face.funcam\",\"ma_icon1\":\"http://apps.example/common/icon96_beautyselfie.jpg\",\"ma_title1\":\"Beauty Selfie\",\"ma_uri1\":\"market://details?id=com.example.photo.selfie\",\"ma_icon2\":\"http://apps.example/common/icon96_facewarp.jpg\",\"ma_title2\":\"Face Warp - Plastic Surgery\",\"ma_uri2\":\"market://details?id=com.example.face.follow\",\"ma_icon3\":\"http://apps.example/common/icon96_photosurgery.jpg\",\"ma_title3\":\"Body Plastic Surgery\",\"ma_uri3\":\"market://details?id=com.example.photo.surgery\",\"ma_icon4\":\"http://apps.example/common/icon96_faceblender.jpg\",\"ma_title4\":\"Multi Face Blender\",\"ma_uri4\":\"market://details?id=com.example.face.blender\",\"ma_icon5\":\"http://apps.example/common/icon96_animalmorph.jpg\",\"ma_title5\":\"Zooface - GIF Animal Morph\",\"ma_uri5\":\"market://details?id=com.example.animal.morph\",\"ma_count\":6,\"spbicon_0\":\"http://apps.example/common/icon96_facefun.jpg\",\"spbtitle_0\":\"Face Fun - Face Camera\",\"spburi_0\":\"market://details?id=com.example.face.funcam\",\"spbicon_1\":\"http://apps.example/common/icon96_beautyselfie.jpg\",\"spbtitle_1\":\"Beauty Selfie\",\"spburi_1\":\"market://details?id=com.example.photo.selfie\",\"spbicon_2\":\"http://apps.example/common/icon96_animalmorph.jpg\",\"spbtitle_2\":\"Zooface - GIF Animal Morph\",\"spburi_2\":\"market://details?id=com.example.animal.morph\",\"spbicon_3\":\"http://apps.example/common/icon96_facewarp.jpg\",\"spbtitle_3\":\"Face Warp - Plastic Surgery\",\"spburi_3\":\"market://details?id=com.example.face.follow\",\"spbicon_4\":\"http://apps.example/common/icon96_faceblender.jpg\",\"spbtitle_4\":\"Multi Face Blender\",\"spburi_4\":\"market://details?id=com.example.face.blender\",\"spb_count\":5,\"pb_type\":0}");
		
			AppGlobals.applyConfig(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
		
	/**
	 * Copies values from the JSON into the static fields, using the third getInt argument whenever
	 * a key is missing. It sets configLoaded even when called directly, which stops later
	 * loadIntroConfig calls.
	 */
	public static void applyConfig(JSONObject config) {
        AppGlobals.adPage1Count = JsonConfigUtil.getInt(config, "adpage_1", 12);
        AppGlobals.adPage2Count = JsonConfigUtil.getInt(config, "adpage_2", 12);
        AppGlobals.adPage3Count = JsonConfigUtil.getInt(config, "adpage_3", 12);
		
		AppGlobals.pbType = JsonConfigUtil.getInt(config, "pb_type", 0);
		
		AppGlobals.adRewarded = JsonConfigUtil.getInt(config, "adrewarded", 0);
		AppGlobals.nVersion = JsonConfigUtil.getInt(config, "n_version", 1);

        JsonConfigUtil.parseMoreApps(config, AppGlobals.moreAppsList);
        JsonConfigUtil.parseSponsorApps(config, AppGlobals.sponsorList);
        JsonConfigUtil.parseExtraApps(config, AppGlobals.extraAppsList);

        AppGlobals.configLoaded = true;
	}

    public static void shareImage(Activity act, String imPath) {
        Intent i = new Intent(Intent.ACTION_SEND);

        // The authority must match packageName + ".provider" as declared for the FileProvider in
        // the manifest. getUriForFile throws IllegalArgumentException if the file lies outside the
        // provider's configured paths.
        Uri imgUri = FileProvider.getUriForFile(act.getApplicationContext(), act.getApplicationContext().getPackageName() + ".provider", new File(imPath));

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("image/jpeg");
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read-grant flag go with the
        // intent to the chosen app.
        i.setClipData(ClipData.newRawUri(null, imgUri));
        i.putExtra(Intent.EXTRA_STREAM, imgUri);
        
    	Intent shareIntent = Intent.createChooser(i, "Share File");

        // Grant read access to every app that can handle the chooser
    	List<ResolveInfo> resInfoList = act.getPackageManager().
                                       queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
    	for (ResolveInfo resolveInfo : resInfoList) {
    	    String packageName = resolveInfo.activityInfo.packageName;
    	    act.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	}
    	
    	act.startActivity(shareIntent);
	}
}
