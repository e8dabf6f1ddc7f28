/*
 * A thin Java front for static native methods that take Bitmaps, file paths, and int or float
 * arrays. Each public instance method passes its arguments unchanged to one native method, and
 * returns that method's result where there is one. initDetector and nativeSave are public natives
 * that callers use directly, with no wrapper. The wrappers keep no Java-side state between calls,
 * so any required call order comes from the native side.
 */
package com.velvitia.face.paste;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class HamProcessing
{

	private File dataDir = null;
	private File f_frontalface = null;
	private File f_lefteye = null;
	private File f_righteye = null;
	private File f_testface = null;
	private File faceData = null;

	/**
	 * Forwards the message to the native test method and returns nothing.
	 */
	public void test(String message)
	{
		HamProcessing.nativeTest(message);
	}

	/**
	 * Public and static, so callers invoke it with no instance.
	 */
	public static native void initDetector(
			String data);

	public void copyDataFiles(Context context)
	{
	}

	public void startSketchMultiPattern(String fileIn, Bitmap backgroundIn, String filePattern, int widthIn, int heightIn,
			String fileOut) {
		HamProcessing.nativeStartSketchMultiPattern(fileIn, backgroundIn, filePattern, widthIn, heightIn, fileOut);
	}

	/**
	 * nType and nSize go through as plain ints, with no range check here.
	 */
	public void MaskEroDil(Bitmap src, int nType, int nSize) {
		HamProcessing.nativeMaskEroDil(src, nType, nSize);
	}

	public void ProcessHLSPaste(Bitmap dst,Bitmap  src, Bitmap mask,int centerX,int centerY) {
		HamProcessing.nativeProcessHLSPaste(dst, src, mask,  centerX, centerY);
	}

	/**
	 * EffectCLAHE and EffectSharpen are fixed forms of EffectProcess. EffectCLAHE passes type 2
	 * with level as the first parameter, and EffectSharpen passes type 1 with both parameters at
	 * 0.
	 */
	public void EffectCLAHE(Bitmap src, int level) {
		HamProcessing.nativeEffectProcess(src, 2, level, 0);
	}

	public void EffectSharpen(Bitmap src) {
		HamProcessing.nativeEffectProcess(src, 1, 0, 0);
	}

	/**
	 * Passes type and both parameters through unchanged, so any type the native side accepts can
	 * be reached from here.
	 */
	public void EffectProcess(Bitmap src, int type, int param, int param2) {
		HamProcessing.nativeEffectProcess(src, type, param, param2);
	}

	/**
	 * The four arrays are forwarded as given, and their lengths are not compared here.
	 */
	public void EffectCurve(Bitmap src,float[] argb_x, float[] argb_y, float[] r_x, float[] r_y) {
		HamProcessing.nativeCurve(src,  argb_x,  argb_y,  r_x,  r_y);
	}

	/**
	 * Arguments pass through in the same order. Both images are Bitmaps and the centre values are
	 * ints, so a swapped pair still compiles. Only ProcessPaste returns the native result.
	 */
	public int ProcessPaste(Bitmap  dst,Bitmap  src, Bitmap mask,int centerX,int centerY) {
		return HamProcessing.nativeProcessPaste( dst, src, mask,  centerX, centerY);
	}

	public void ProcessOutlinePaste(Bitmap src,Bitmap  mask) {
		HamProcessing.nativeProcessOutlinePaste( src, mask);
	}
	/**
	 * The call is unqualified, which inside this class resolves to the same static
	 * HamProcessing.nativeApplyAlphaMask.
	 */
	public void applyAlphaMask(Bitmap src, Bitmap mask) {
		nativeApplyAlphaMask(src, mask);
	}
	
	/**
	 * The native int array reaches the caller as is, including a null result.
	 */
	public int[] getBoundingRect(Bitmap image) {
		return nativeGetBoundingRect(image);
	}
	
	/**
	 * rect is passed as the native faceRectangle argument. It has the same int[] type that
	 * getBoundingRect returns.
	 */
	public long[] getLandmarks(Bitmap image, int[] rect, String cascadePath) {
		return nativeGetLandmarks(image, rect,
				cascadePath);
	}
	
	public void loadPPM(Bitmap image, String path) {
		nativeLoadPPM(image, path);
	}
	
	/**
	 * The four int[] tables are passed by position.
	 */
	public void applyFilter(Bitmap src, Bitmap dst, int[] ytable,int[]ytableSoftLight,int[]  uvPointTableY,
												int[] uvPointTableUV) {
		nativeApplyFilter(src, dst, ytable,ytableSoftLight, uvPointTableY,
												uvPointTableUV);
	}

	/**
	 * Takes the same four tables as applyFilter plus an output path and filterUid, forwarded in
	 * the same order.
	 */
	public void makeFilterPreview(Bitmap image, String path, int filterUid,int[] ytable,int[]ytableSoftLight,int[]  uvPointTableY,
			int[] uvPointTableUV) {
		 
		nativeMakeFilterPreview(image,  path,  filterUid, ytable,ytableSoftLight, uvPointTableY,
				uvPointTableUV);
	}

	/**
	 * Public, so callers reach it as HamProcessing.nativeSave without an instance.
	 */
	public static native void nativeSave(Bitmap image, String path);

	/**
	 * The private natives below can be reached only through the wrappers above.
	 */
	private static native void nativeApplyFilter(Bitmap src, Bitmap dst, int[] ytable,int[]ytableSoftLight,int[]  uvPointTableY,
												int[] uvPointTableUV);
	private static native void nativeMakeFilterPreview(Bitmap image, String path, int filterUid, int[] ytable, int[]ytableSoftLight,int[]  uvPointTableY,int[] uvPointTableUV);
	private static native void nativeLoadPPM(Bitmap image, String path);
	private static native long[] nativeGetLandmarks(Bitmap image, int[] faceRectangle, String cascadePath);
	private static native int[] nativeGetBoundingRect(Bitmap image);
	
	private static native void nativeApplyAlphaMask(Bitmap image, Bitmap mask);


	private static native void nativeStartSketchMultiPattern(String fileIn, Bitmap backgroundIn, String filePattern, int widthIn, int heightIn,
			String fileOut);

	private static native void nativeMaskEroDil(Bitmap src, int nType, int nSize);

	private static native  void nativeProcessHLSPaste(Bitmap dst,Bitmap  src, Bitmap mask,int centerX,int centerY);

	private static native  void nativeEffectProcess(Bitmap src, int type, int param, int param2);
	
	private static native  void nativeCurve(Bitmap src,float[] argb_x, float[] argb_y, float[] r_x, float[] r_y);


	private static native int nativeProcessPaste(Bitmap  dst, Bitmap  src, Bitmap mask, int centerX, int centerY);

	private static native void nativeProcessOutlinePaste(Bitmap src, Bitmap mask);

	private static native void nativeTest(String message);

}
