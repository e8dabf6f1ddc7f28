package com.velvitia.face.paste.util;

/**
 * How face points are drawn and hit: sizes are in dp on screen, colours are ARGB.
 * {@link #current} is the configuration the face-point editor uses.
 */
public class FaceDrawConfig {

	public static FaceDrawConfig current = new FaceDrawConfig();

	/** Radius of a point marker, dp on screen. */
	public float pointRadiusDp = 4f;
	/** Radius of the selected point marker, dp on screen. */
	public float selectedRadiusDp = 7f;
	/** Distance within which a tap selects a point, dp on screen. */
	public float hitRadiusDp = 24f;
	/** Width of the outline strokes, dp on screen. */
	public float lineWidthDp = 1.5f;
	/** Text size of the point ids, dp on screen. */
	public float textSizeDp = 10f;

	public int pointColor = 0xff00e5ff;
	public int selectedColor = 0xffff3d00;
	public int faceLineColor = 0xffffffff;
	public int featureLineColor = 0xffffeb3b;
	public int mouthLineColor = 0xffff80ab;
	public int textColor = 0xffffffff;
}
