/*
 * Keeps one face as 1-based points plus measures derived from them, and offers whole-face
 * transforms, single-point editing, drawing and text output. Every way in (constructors,
 * setPoints, restoreFrom) fills points and then calls refresh. refresh snapshots the points into
 * committedPoints and, once all 75 exist, recomputes angle and the four centres. The transforms
 * change the point objects in place and then refresh, so a transform also commits any pending
 * edit. An edit runs hitTest, then movePoint for each drag step, then applyMove, and ends with
 * commit; the adjust hooks are empty here, so on a plain FaceInfo2 applyMove changes nothing. draw
 * and dataArray read the live points, while auxArray reports the measures of the last refresh.
 */
package com.velvitia.base.faceinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velvitia.base.util.DebugLog;
import com.velvitia.face.paste.util.FaceDrawConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The 75-point face. Point ids are 1-based: getPoint(n) is points.get(n - 1).
 * <ul>
 * <li>1-13 jaw (1 left temple at eye level, 7 chin, 13 right temple), 14-18 forehead (14/15 right,
 * 16 top, 17/18 left)</li>
 * <li>19-24 left brow (21 outer, 24 inner, 19/20 upper, 22/23 lower), 25-30 right brow (25 inner,
 * 28 outer, 26/27 upper, 29/30 lower)</li>
 * <li>31-39 left eye (31 inner, 35 outer, 32-34 upper lid, 36-38 lower lid, 39 centre), 40-48 right
 * eye (40 centre, 41 inner, 45 outer, 42-44 upper lid, 46-48 lower lid)</li>
 * <li>49-55 nose (49/50 upper sides, 51/55 wings, 53 base centre), 56-73 mouth (56 left corner,
 * 57-61 upper-lip top, 62 right corner, 63-65 upper-lip bottom, 66-68 lower-lip top, 69-73
 * lower-lip bottom), 74/75 cheeks</li>
 * </ul>
 * "Left" is image-left. Coordinates are pixels of the image the points were placed on.
 * <p>
 * The data_array form written by {@link #dataArray()} and read by {@link #FaceInfo2(String)} is
 * "x1,y1,x2,y2,...". {@link #angle} (degrees) and the centres are measured from the points by every
 * constructor, transform and {@link #commit()}.
 * <p>
 * Editing: {@link #hitTest} selects a point, {@link #movePoint} places it at its committed position
 * plus the displacement since the finger went down, {@link #applyMove} re-runs the rule (adjust*
 * hook) of the selected point's feature, and {@link #commit} makes the result the new base.
 */
public class FaceInfo2 {

	/**
	 * refresh measures angle and centres only when at least this many points exist; with fewer it
	 * skips them, so the previous values stay.
	 */
	public static final int POINT_COUNT = 75;

	/**
	 * These hold 1-based ids for getPoint, not list indices: ids(49, 55) gives {49, ..., 55} and
	 * getPoint(49) reads points.get(48). The face line covers jaw and forehead, 1-18, which
	 * refresh bounds to get faceCenter.
	 */
	public static final int[] FACE_LINE_INDICES = ids(1, 18);
	public static final int[] LEFT_EYE_INDICES = ids(31, 39);
	public static final int[] RIGHT_EYE_INDICES = ids(40, 48);
	public static final int[] NOSE_INDICES = ids(49, 55);
	public static final int[] MOUTH_INDICES = ids(56, 73);

	/** Point n is points.get(n - 1). */
	public ArrayList<PointF> points = new ArrayList<>();
	/** Id of the point being edited, -1 for none. */
	public int selectedPoint = -1;
	/** Tilt of the eye line (39 to 40) in degrees, as {@link #getAngle(int, int)}. */
	public double angle = 0;
	/** Centre of the face outline (1-18) bounds. */
	public PointF faceCenter = new PointF();
	/** Midpoint of the eye centres 39 and 40. */
	public PointF eyesCenter = new PointF();
	/** Mean of the nose points 49-55. */
	public PointF noseCenter = new PointF();
	/** Midpoint of the lip line 64 and 67. */
	public PointF mouthCenter = new PointF();

	/**
	 * Only constructors, setPoints, restoreFrom and setImageSize write these; scale, rotate and
	 * translate leave them unchanged, and auxArray reports them.
	 */
	public int imageWidth = 0;
	public int imageHeight = 0;

	/** Points as of the last commit; movePoint starts from these. */
	protected final ArrayList<PointF> committedPoints = new ArrayList<>();

	/**
	 * Starts with no points, so getPoint throws and the measures stay zero until setPoints or
	 * restoreFrom fills the face.
	 */
	public FaceInfo2() {
	}

	/** Deep copy. */
	public FaceInfo2(FaceInfo2 src) {
		// refresh makes the copied points the committed base, so a move src had not yet committed
		// is committed in the copy; src's own committedPoints are not read.
		copyPoints(src.points);
		imageWidth = src.imageWidth;
		imageHeight = src.imageHeight;
		selectedPoint = src.selectedPoint;
		refresh();
	}

	/**
	 * FaceInfo has no selection, so selectedPoint stays -1.
	 */
	public FaceInfo2(FaceInfo src) {
		copyPoints(src.points);
		imageWidth = src.width;
		imageHeight = src.height;
		refresh();
	}

	/** Reads the "x1,y1,x2,y2,..." string that {@link #dataArray()} writes. */
	public FaceInfo2(String data) {
		// The string carries no image size, so imageWidth and imageHeight stay 0.
		parse(data, 1f, 1f);
		refresh();
	}

	/** Reads a data_array string stored in the file {@code name} in the folder {@code path}. */
	public FaceInfo2(String path, String name) {
		StringBuilder sb = new StringBuilder();
		// Lines are joined with nothing between them, so a file holding "1,2" then "3,4" reads as
		// "1,23,4". On a read error the text read so far is parsed, which can leave fewer than 75
		// points.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, name)))) {
			String line;
			while ((line = reader.readLine()) != null) sb.append(line);
		} catch (IOException e) {
			DebugLog.log("FaceInfo2: cannot read " + path + "/" + name + ": " + e);
		}
		parse(sb.toString(), 1f, 1f);
		refresh();
	}

	/**
	 * Reads "x1,y1,x2,y2,..." measured on a width x height image and multiplies x by scaleX and y
	 * by scaleY.
	 */
	public FaceInfo2(String csv, int width, int height, float scaleX, float scaleY) {
		// parse applies the scale while reading, so the stored points and every measure are in the
		// scaled space: "100,50" with scaleX 0.5 and scaleY 2 gives (50, 100). width and height
		// are stored as given.
		parse(csv, scaleX, scaleY);
		imageWidth = width;
		imageHeight = height;
		refresh();
	}

	/** Copies the points (id n at index n-1) placed on a width x height image. */
	public FaceInfo2(List<PointF> list, int width, int height) {
		copyPoints(list);
		imageWidth = width;
		imageHeight = height;
		refresh();
	}

	/**
	 * Inclusive on both ends: ids(31, 39) has 9 entries, 31 to 39.
	 */
	private static int[] ids(int first, int last) {
		int[] r = new int[last - first + 1];
		for (int i = 0; i < r.length; i++) r[i] = first + i;
		return r;
	}

	/**
	 * New PointF objects are made so later edits to this face never move the source's points. A
	 * null source leaves the face empty.
	 */
	private void copyPoints(List<PointF> src) {
		points.clear();
		if (src == null) return;
		for (PointF p : src) points.add(new PointF(p.x, p.y));
	}

	/**
	 * Values are read in x,y pairs and each pair is scaled. A trailing odd value is dropped, so
	 * "1,2,3" gives one point (1, 2). A part that is not a number makes Float.parseFloat throw
	 * NumberFormatException, which is not caught here.
	 */
	private void parse(String csv, float scaleX, float scaleY) {
		points.clear();
		if (csv == null) return;
		String[] parts = csv.trim().split(",");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			float x = Float.parseFloat(parts[i].trim());
			float y = Float.parseFloat(parts[i + 1].trim());
			points.add(new PointF(x * scaleX, y * scaleY));
		}
	}

	/** Measures angle and centres and makes the points the base of the next move. */
	private void refresh() {
		// The snapshot is taken on every refresh, including after scale, rotate and translate, so
		// whatever the points are now becomes the base that movePoint adds its displacement to.
		committedPoints.clear();
		for (PointF p : points) committedPoints.add(new PointF(p.x, p.y));
		// Without all 75 points the ids below would be out of range, so the measures are skipped
		// and keep their previous values.
		if (points.size() < POINT_COUNT) return;

		// With y growing downward, a right eye centre (40) 10 px lower than the left (39) over 100
		// px gives atan2(10, 100), about 5.7 degrees; level eyes give 0.
		angle = getAngle(40, 39);
		eyesCenter.set(getMidPoint(39, 40));
		mouthCenter.set(getMidPoint(64, 67));
		float nx = 0, ny = 0;
		for (int id : NOSE_INDICES) {
			nx += getPoint(id).x;
			ny += getPoint(id).y;
		}
		noseCenter.set(nx / NOSE_INDICES.length, ny / NOSE_INDICES.length);
		RectF face = boundsF(FACE_LINE_INDICES);
		faceCenter.set(face.centerX(), face.centerY());
	}

	///////////////////////////////////////////////////////////////////
	// Points
	///////////////////////////////////////////////////////////////////

	/** The live point object of id {@code id} (1-based). */
	public PointF getPoint(int id) {
		// Ids run 1 to size; 0 or anything larger throws IndexOutOfBoundsException. Changing the
		// returned object moves the point but leaves the measures and the committed base as they
		// were until commit.
		return points.get(id - 1);
	}

	/**
	 * The internal list itself, so changes made through it show in this face.
	 */
	public ArrayList<PointF> getPoints() {
		return points;
	}

	/** Copies the points and sets the image size. */
	public void setPoints(List<PointF> list, int width, int height) {
		copyPoints(list);
		imageWidth = width;
		imageHeight = height;
		refresh();
	}

	/** Sets every point from a flat x,y array holding ids 1, 2, ... in order. */
	public void setPoints(float[] xy) {
		// A trailing odd value is dropped; refresh then makes these points the committed base.
		points.clear();
		for (int i = 0; i + 1 < xy.length; i += 2) points.add(new PointF(xy[i], xy[i + 1]));
		refresh();
	}

	/** Makes this a copy of {@code src}. */
	public void restoreFrom(FaceInfo2 src) {
		// Unlike the copy constructor, selectedPoint is not copied, so the current selection
		// stays.
		copyPoints(src.points);
		imageWidth = src.imageWidth;
		imageHeight = src.imageHeight;
		refresh();
	}

	/**
	 * Does not refresh: the points and measures are untouched.
	 */
	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	///////////////////////////////////////////////////////////////////
	// Measures
	///////////////////////////////////////////////////////////////////

	public PointF getMidPoint(int a, int b) {
		return getCenter(getPoint(a), getPoint(b));
	}

	public PointF getCenter(PointF a, PointF b) {
		return new PointF((a.x + b.x) / 2f, (a.y + b.y) / 2f);
	}

	public double distance(int a, int b) {
		PointF pa = getPoint(a), pb = getPoint(b);
		return Math.sqrt(Math.pow(pa.x - pb.x, 2) + Math.pow(pa.y - pb.y, 2));
	}

	/** Degrees of the line from b to a: atan2(ya - yb, xa - xb). */
	public double getAngle(int a, int b) {
		// The result lies in -180..180. Since y grows downward, a = (0, 10) and b = (0, 0) give
		// 90, and a = (10, 0), b = (0, 0) give 0.
		PointF pa = getPoint(a), pb = getPoint(b);
		return Math.toDegrees(Math.atan2(pa.y - pb.y, pa.x - pb.x));
	}

	/** Distance from the eye centre (39, 40) to the lip line (64, 67). */
	public float getMouthOffset() {
		// Reads the live points rather than eyesCenter and mouthCenter, so it follows moves not
		// yet committed.
		PointF eyes = getMidPoint(39, 40), mouth = getMidPoint(64, 67);
		return (float) Math.sqrt(Math.pow(mouth.x - eyes.x, 2) + Math.pow(mouth.y - eyes.y, 2));
	}

	/** Bounds of ids from..to as Rect(minX, minY, width, height). */
	public Rect getRangeRect(int from, int to) {
		// from and to are both included, e.g. 31 to 39 bounds the nine left-eye points.
		int[] list = new int[to - from + 1];
		for (int i = 0; i < list.length; i++) list[i] = from + i;
		return getBoundsOf(list);
	}

	/** Exact bounds of the given ids. */
	private RectF boundsF(int... ids) {
		// The rect starts inverted so the first point sets every side; with no ids it stays
		// inverted.
		RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int id : ids) {
			PointF p = getPoint(id);
			r.set(Math.min(r.left, p.x), Math.min(r.top, p.y), Math.max(r.right, p.x), Math.max(r.bottom, p.y));
		}
		return r;
	}

	/** Bounds of the given ids as Rect(minX, minY, width, height). */
	public Rect getBoundsOf(int... ids) {
		RectF r = boundsF(ids);
		// Floor on the low side and ceil on the high side cover every point: x from 10.4 to 20.2
		// gives left 10 and width 21 - 10 = 11.
		int left = (int) Math.floor(r.left), top = (int) Math.floor(r.top);
		return new Rect(left, top, (int) Math.ceil(r.right) - left, (int) Math.ceil(r.bottom) - top);
	}

	///////////////////////////////////////////////////////////////////
	// Transforms
	///////////////////////////////////////////////////////////////////

	/** Scales every point about the origin. */
	public void scale(float scaleX, float scaleY) {
		// The origin is the image's top-left, so 0.5, 0.5 maps the points onto a half-size image.
		for (PointF p : points) p.set(p.x * scaleX, p.y * scaleY);
		refresh();
	}

	/** Rotates every point by {@code degrees} about the eye centre (39, 40). */
	public void rotate(double degrees) {
		// The pivot comes from the current points. angle is measured with y down and Matrix
		// rotation adds its degrees to that same angle, so rotate(-angle) brings the 39-40 line to
		// 0 degrees, levelling the eyes.
		PointF pivot = getMidPoint(39, 40);
		Matrix m = new Matrix();
		m.postRotate((float) degrees, pivot.x, pivot.y);
		// One array is reused for every point; mapPoints writes the result back into it.
		float[] xy = new float[2];
		for (PointF p : points) {
			xy[0] = p.x;
			xy[1] = p.y;
			m.mapPoints(xy);
			p.set(xy[0], xy[1]);
		}
		refresh();
	}

	/** Moves every point by {@code offset}. */
	public void translate(PointF offset) {
		for (PointF p : points) p.offset(offset.x, offset.y);
		refresh();
	}

	///////////////////////////////////////////////////////////////////
	// Editing
	///////////////////////////////////////////////////////////////////

	/**
	 * Selects the point nearest (x, y) within the config's hit radius and returns its id, or -1
	 * when none is that near. x, y are image coordinates; {@code scale} is image-to-screen zoom.
	 */
	public int hitTest(Context context, float x, float y, float scale, FaceDrawConfig config) {
		// The radius is a screen size turned into image pixels: 24 dp at density 2 and zoom 3 is
		// 24 * 2 / 3 = 16 px. Using <= lets a later point at the same distance win, and a miss
		// still overwrites selectedPoint with -1, clearing the selection.
		float density = context.getResources().getDisplayMetrics().density;
		float radius = config.hitRadiusDp * density / scale;
		int hit = -1;
		double best = radius;
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);
			double d = Math.sqrt(Math.pow(p.x - x, 2) + Math.pow(p.y - y, 2));
			if (d <= best) {
				best = d;
				hit = i + 1;
			}
		}
		selectedPoint = hit;
		return hit;
	}

	/** Puts the selected point at its committed position moved by (dx, dy). */
	public void movePoint(float dx, float dy) {
		// dx, dy are the total displacement from the committed position, not a step: two calls
		// with (5, 0) leave the point 5 px from its base, not 10. A new PointF replaces the old
		// one, so a reference taken earlier from getPoint no longer follows the point.
		if (selectedPoint < 1) return;
		PointF base = committedPoints.get(selectedPoint - 1);
		points.set(selectedPoint - 1, new PointF(base.x + dx, base.y + dy));
	}

	/** Re-runs the rule of the feature the selected point belongs to. */
	public void applyMove() {
		// The cheeks 74 and 75, and -1, match no branch, so no rule runs for them.
		int id = selectedPoint;
		if (id >= 1 && id <= 18) adjustFaceLinePoints();
		else if (id >= 19 && id <= 24) adjustEyebrowPoints(true);
		else if (id >= 25 && id <= 30) adjustEyebrowPoints(false);
		else if (id >= 31 && id <= 39) adjustEyePoints(true);
		else if (id >= 40 && id <= 48) adjustEyePoints(false);
		else if (id >= 49 && id <= 55) adjustNosePoints();
		else if (id >= 56 && id <= 73) adjustMouthPoints();
	}

	/** Makes the current points the base of the next move and re-measures angle and centres. */
	public void commit() {
		// Skipping this means a second drag of the same point starts again from its old position,
		// replacing the first drag's result.
		refresh();
	}

	// Feature rules; FaceInfo2 keeps points as they are, FacePointAligner supplies the rules.

	public void adjustEyePoints(boolean isLeft) {
	}

	protected void adjustEyebrowPoints(boolean isLeft) {
	}

	protected void adjustFaceLinePoints() {
	}

	protected void adjustMouthPoints() {
	}

	protected void adjustNosePoints() {
	}

	/**
	 * Levels a left/right pair of face-line points in the flat array {@code point} (first id
	 * {@code baseId}): both get the mean of their heights above {@code refY}. Logs each height as a
	 * ratio of {@code height}.
	 */
	protected void adjustFaceLinePair(float[] point, float refY, int idA, int idB, int baseId, float height) {
		// Heights are taken above refY, so a smaller y is a larger height. With refY 100, A at y
		// 60 and B at y 70, da 40 and db 30 average to 35 and both get y 65; x values are not
		// touched.
		float da = refY - PointArrayUtil.getY(point, idA, baseId);
		float db = refY - PointArrayUtil.getY(point, idB, baseId);
		DebugLog.logFormat("%d/%d y : %f, %f", idA, idB, da / height, db / height);
		float mean = (da + db) / 2f;
		PointArrayUtil.setY(point, idA, baseId, refY - mean);
		PointArrayUtil.setY(point, idB, baseId, refY - mean);
	}

	///////////////////////////////////////////////////////////////////
	// Drawing
	///////////////////////////////////////////////////////////////////

	/**
	 * Draws the points on a canvas in image coordinates. Sizes in the config are dp on screen and
	 * are divided by the canvas zoom.
	 *
	 * @param selected id drawn as selected, -1 for none
	 * @param drawIds write each point's id next to it
	 * @param drawPoints draw the point markers
	 * @param drawFaceLine outline the face (1-18)
	 * @param drawFeatures outline brows, eyes and nose
	 * @param drawMouth outline the lips
	 */
	public void draw(Canvas canvas, int selected, FaceDrawConfig config, boolean drawIds,
			boolean drawPoints, boolean drawFaceLine, boolean drawFeatures, boolean drawMouth) {
		float[] values = new float[9];
		canvas.getMatrix().getValues(values);
		// The length of the matrix's mapped x axis is its scale even when rotated: scale 2 turned
		// 90 degrees has MSCALE_X 0 and MSKEW_Y 2, giving zoom 2.
		float zoom = (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
				+ values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
		// unit turns screen dp into canvas units using the system density: density 3 at zoom 1.5
		// gives unit 2, so a 2 dp line is 4 canvas units and 6 screen px.
		float unit = Resources.getSystem().getDisplayMetrics().density / zoom;

		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(config.lineWidthDp * unit);

		if (drawFaceLine) {
			line.setColor(config.faceLineColor);
			// Closing the path joins forehead point 18 back to temple 1.
			canvas.drawPath(outline(true, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18), line);
		}
		if (drawFeatures) {
			line.setColor(config.featureLineColor);
			// Brow and eye paths walk around each feature; the eye outlines skip the centres 39
			// and 40, and the nose path is left open.
			canvas.drawPath(outline(true, 21, 20, 19, 24, 23, 22), line);
			canvas.drawPath(outline(true, 25, 26, 27, 28, 29, 30), line);
			canvas.drawPath(outline(true, 31, 32, 33, 34, 35, 36, 37, 38), line);
			canvas.drawPath(outline(true, 41, 42, 43, 44, 45, 46, 47, 48), line);
			canvas.drawPath(outline(false, 50, 55, 54, 53, 52, 51, 49), line);
		}
		if (drawMouth) {
			line.setColor(config.mouthLineColor);
			// Outer lip: corners 56 and 62 joined through the upper-lip top and lower-lip bottom;
			// the second path joins the corners through the inner edges 65-63 and 68-66.
			canvas.drawPath(outline(true, 56, 57, 58, 59, 60, 61, 62, 69, 70, 71, 72, 73), line);
			canvas.drawPath(outline(true, 56, 65, 64, 63, 62, 68, 67, 66), line);
		}

		Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
		dot.setStyle(Paint.Style.FILL);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(config.textColor);
		text.setTextSize(config.textSizeDp * unit);
		// Every point, cheeks included, is visited; the selected one is drawn even when drawPoints
		// is false, and ids sit one point radius to the right.
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);
			boolean isSelected = (i + 1) == selected;
			if (drawPoints || isSelected) {
				dot.setColor(isSelected ? config.selectedColor : config.pointColor);
				canvas.drawCircle(p.x, p.y,
						(isSelected ? config.selectedRadiusDp : config.pointRadiusDp) * unit, dot);
			}
			if (drawIds) canvas.drawText(String.valueOf(i + 1), p.x + config.pointRadiusDp * unit, p.y, text);
		}
	}

	/**
	 * Each call builds a new path from the live points, so outlines follow moves not yet
	 * committed.
	 */
	private Path outline(boolean close, int... ids) {
		Path path = new Path();
		for (int i = 0; i < ids.length; i++) {
			PointF p = getPoint(ids[i]);
			if (i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		if (close) path.close();
		return path;
	}

	///////////////////////////////////////////////////////////////////
	// Serialization
	///////////////////////////////////////////////////////////////////

	/** "x1,y1,x2,y2,..." of every point; {@link #FaceInfo2(String)} reads it back. */
	public String dataArray() {
		// Uses Float.toString, which parseFloat reads back to the same value; the image size is
		// not written, so a face read back by FaceInfo2(String) has size 0.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);
			if (i > 0) sb.append(',');
			sb.append(p.x).append(',').append(p.y);
		}
		return sb.toString();
	}

	/**
	 * Measures that go with the points: "angle,faceCenterX,faceCenterY,eyesCenterX,eyesCenterY,
	 * noseCenterX,noseCenterY,mouthCenterX,mouthCenterY,imageWidth,imageHeight".
	 */
	public String auxArray() {
		// The measures are those of the last refresh, so a move not yet committed is not reflected
		// here while dataArray already shows it.
		return angle + "," + faceCenter.x + "," + faceCenter.y + "," + eyesCenter.x + "," + eyesCenter.y
				+ "," + noseCenter.x + "," + noseCenter.y + "," + mouthCenter.x + "," + mouthCenter.y
				+ "," + imageWidth + "," + imageHeight;
	}
}
