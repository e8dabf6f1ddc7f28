/*
 * Copies the bundled raw sample images into the app's files directory and inserts a TYPE_SAVED
 * history record for each one, with a fixed point string and sizes. Sample numbers start at 1 in
 * file names, while SAMPLE_RES_IDS starts at index 0; processSamples and hasSamples both map
 * sample number i to index i - 1. The other helpers build paths for background samples in the
 * public Pictures folder and for cache files.
 */
package com.velvitia.face.paste.util;

import android.content.Context;
import android.os.Environment;

import com.velvitia.face.paste.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SampleImageUtil {

	public static final String FOLDER_NAME = "FacePaste";
	/**
	 * Index i - 1 holds sample number i. A resource added here gets copied and checked by
	 * hasSamples, but processSamples inserts records only for numbers 1 and 2.
	 */
	static final int[] SAMPLE_RES_IDS = {R.raw.sample_img1, R.raw.sample_img2};
	
	
	public static void processSamples(Context context) {
		HistoryDatabase db = new HistoryDatabase(context);
		db.open();
		db.close();
		db.open();

        int itemCount = SAMPLE_RES_IDS.length;
        
		// The database stays open for the whole loop and is closed once after it.
		for (int i = 1; i <= itemCount; i++) {
			File f = getSampleFile(context, i);
			
			// A copy failure is only logged, so the record below is still inserted, pointing at a
			// missing or partial file.
			copyRawResource(context, SAMPLE_RES_IDS[i - 1], f);
			
			String path = f.getAbsolutePath();
			
			if (i == 1) {
				db.insertLocalHistory(path, "94,333,110,428,136,510,172,592,226,660,287,711,353,720,434,698,506,620,553,528,560,448,566,368,558,280,530,181,417,64,294,39,173,75,93,210,218,256,162,256,116,294,166,284,218,286,272,286,350,278,402,238,462,224,516,256,464,254,408,266,258,322,232,304,210,298,188,308,168,328,192,340,214,344,236,336,214,318,422,296,376,312,398,290,420,278,442,282,468,296,446,314,426,322,402,320,352,406,284,412,390,452,372,478,324,496,280,486,262,464,253,571,280,544,308,534,328,534,348,530,380,534,423,553,370,552,332,556,298,558,298,566,332,568,370,558,404,582,377,597,340,603,303,602,277,590,202,455,457,429", 
						640, 800, HistoryDatabase.TYPE_SAVED, "", true);
			} else if (i == 2) {
				db.insertLocalHistory(path, "152,368,156,420,168,473,185,525,228,569,283,601,331,609,380,600,436,566,479,522,493,469,501,416,500,363,490,296,407,231,318,218,233,233,154,300,244,305,209,305,175,323,210,317,244,320,279,320,353,319,390,301,427,298,466,317,428,311,390,315,274,367,257,351,240,346,222,348,203,359,219,369,237,374,255,371,238,363,404,361,366,365,383,348,401,343,421,345,442,356,423,366,405,371,385,369,343,420,297,421,359,452,351,469,320,474,290,470,282,453,272,522,289,512,306,503,322,507,338,503,358,512,378,522,351,521,325,521,298,521,298,524,325,527,351,524,360,538,342,549,325,552,307,549,289,538,227,462,421,460", 
						640, 800, HistoryDatabase.TYPE_SAVED, "", true);
			}			
		}
		
		db.close();
	}

	public static String getBackgroundSamplePath(int index) {
        File mediaStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES), FOLDER_NAME);

        // Returns null when the folder is missing and cannot be created.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String name = "IMG_BGSAMPLE_" + index + ".jpg";
        return mediaStorageDir.getPath() + File.separator + name;
	}
	public static File getCacheFile(Context context, String fname)
	{
		File cdir;
		String state = Environment.getExternalStorageState();
		// Uses the external cache dir only when external storage is mounted, and the internal
		// cache dir otherwise.
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			 cdir = context.getExternalCacheDir();
		}else
		{
			cdir = context.getCacheDir();			
		}
		
		if(!cdir.exists()) { cdir.mkdirs(); }
		
		return new File (cdir, fname);
	}
	
	public static File getSampleFile(Context context, int index) {
		String path = getSamplePath(context, index);		
		if (path == null) {
			return null;
		}
		
        return new File(path);
	}
	
	public static String getSamplePath(Context context, int index) {
        File mediaStorageDir = FileUtil.getAppFilesDir(context);

        return mediaStorageDir.getPath() + File.separator + "IMG_SAMPLE_" + index + ".jpg";
	}

	public static boolean hasSamples(Context context) {
		boolean ok = true;
		
		// The && short-circuits, so checks stop at the first missing file; with no resource ids
		// the result stays true.
		for (int i = 0, len = SAMPLE_RES_IDS.length; i < len; i++) {
			ok = ok && getSampleFile(context, i + 1).exists();
		}
		
		return ok;
	}
	
	/**
	 * Copies the resource in 4096-byte chunks, and an existing target is overwritten.
	 * Try-with-resources closes both streams even on error, and an IOException is only printed.
	 */
	public static void copyRawResource(Context context, int resId, File target) {		
		try (InputStream in = context.getResources().openRawResource(resId);
		     FileOutputStream out = new FileOutputStream(target)) {
        	byte[] buff = new byte[4096];
        	int read = 0;
        	while( (read = in.read(buff)) != -1){
        		out.write(buff, 0, read);
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
}
