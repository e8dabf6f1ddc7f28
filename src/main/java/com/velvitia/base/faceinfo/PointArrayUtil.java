/*
 * Reads and writes single coordinates of a flat x,y array that may start at any id, as
 * adjustFaceLinePair does with its array.
 */
package com.velvitia.base.faceinfo;

/**
 * Access to face points kept in a flat x,y float array. The point with 1-based id {@code id} sits
 * at index {@code (id - baseId) * 2} (x) and the next index (y), where baseId is the id stored
 * first in the array.
 */
public final class PointArrayUtil {

	private PointArrayUtil() { }

	public static float getX(float[] a, int id, int baseId) {
		// With baseId 14, id 16 reads index 4; an id below baseId or past the end throws
		// ArrayIndexOutOfBoundsException.
		return a[(id - baseId) * 2];
	}

	public static float getY(float[] a, int id, int baseId) {
		return a[(id - baseId) * 2 + 1];
	}

	public static void setX(float[] a, int id, int baseId, float v) {
		a[(id - baseId) * 2] = v;
	}

	public static void setY(float[] a, int id, int baseId, float v) {
		a[(id - baseId) * 2 + 1] = v;
	}

	/**
	 * Moves point {@code id} of an array that holds every point from id 1 on.
	 */
	public static void offset(float[] a, int id, float dx, float dy) {
		// Takes no baseId and counts from id 1: id 3 moves indices 4 and 5.
		a[(id - 1) * 2] += dx;
		a[(id - 1) * 2 + 1] += dy;
	}
}
