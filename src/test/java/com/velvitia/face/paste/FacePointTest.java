/*
 * Robolectric tests for the face-point step. Two end-to-end routes run the real views with
 * synthetic touches and with faces injected into FaceDetection: the gallery's crop confirmed into
 * FacePointFragment, and FacePointActivity started with a path. They check the mode the view lands
 * in, where the points end up, and the result extras read back. Helpers build a detected face from
 * arcs and lines, map positions between view and bitmap coordinates through the image matrix, and
 * level points by rotating them. The remaining tests cover the aligner's per-feature rules, hit
 * testing, the data_array text round trip and the contour-to-75-point mapping; setUp writes the
 * photo every route loads, and tearDown clears the injected faces.
 */
package com.velvitia.face.paste;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.velvitia.base.faceinfo.FaceInfo2;
import com.velvitia.face.paste.facepoint.FaceContourBuilder2;
import com.velvitia.face.paste.facepoint.FacePointAligner;
import com.velvitia.face.paste.facepoint.FacePointImageView;
import com.velvitia.face.paste.util.FaceDrawConfig;
import com.velvitia.face.paste.util.hgallery.facepoint.FacePointFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The face-point step: HGalleryActivity → FacePointFragment, FacePointActivity, and the face model's rules. */
@RunWith(RobolectricTestRunner.class)
public class FacePointTest {

    /**
     * Set in setUp before each test; serves as the context for intents and for the cache directory
     * and display density the tests use.
     */
    private Application app;
    /**
     * photo is the JPEG written in setUp that both routes open; crop is only a target path handed
     * to the gallery as gSavePath, and cropToFacePoints expects the file to exist once the crop is
     * confirmed.
     */
    private File photo, crop;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so reading the photo never waits on a permission
        // grant during a test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        photo = new File(app.getCacheDir(), "face.jpg");
        crop = new File(app.getCacheDir(), "crop.jpg");
        // A 600 by 800 dark frame with a light 300 by 500 oval centred in it, written as a real
        // JPEG at quality 90 so the screens load an actual file.
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.DKGRAY);
        Paint p = new Paint();
        p.setColor(Color.LTGRAY);
        c.drawOval(150, 150, 450, 650, p);
        // try-with-resources closes the stream, so the file is complete before any activity reads
        // it.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @After
    public void tearDown() {
        // FaceDetection.setFacesForTesting is a static call, so the injected list would otherwise
        // carry over into the next test.
        FaceDetection.setFacesForTesting(null);
    }

    /**
     * Loading and detection finish through posted work, so each pass drains the main looper and
     * then checks cond. The sleep sits in the loop's update step, so the first check runs right
     * after the first idle. If cond never holds within 20 seconds the test fails, naming what.
     */
    private static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** A gesture sent to the window at the view's own (x, y), moved by (dx, dy) in two steps. */
    private static void drag(Activity a, View v, float x, float y, float dx, float dy) {
        int[] loc = new int[2];
        // x and y are relative to the view, so its offset in the window is added and the events go
        // through the decor view, which routes them the way a real touch is routed.
        v.getLocationInWindow(loc);
        View root = a.getWindow().getDecorView();
        float sx = loc[0] + x, sy = loc[1] + y;
        // Down time and event time are the same for every event; the tests depend only on
        // positions.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        // With no offset this is a plain tap, DOWN then UP. Otherwise two MOVEs go to the halfway
        // point and then to the end, e.g. (25, 15) and then (50, 30) for a 50 by 30 drag, so a
        // movement threshold can be crossed before the last step.
        if (dx != 0 || dy != 0) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, sx + dx / 2, sy + dy / 2, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, sx + dx, sy + dy, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, sx + dx, sy + dy, 0));
        // Runs anything the touch handlers posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps point id (paste mode), drags the pad 30 px up; returns where the point went. */
    private static PointF tapAndDrag(Activity a, FacePointImageView iv, View pad, int id) {
        FacePointAligner e = iv.faceEditor;
        // The point is read in bitmap coordinates and mapped through the image matrix into view
        // coordinates, so the tap lands on it.
        float[] p = {e.getPoint(id).x, e.getPoint(id).y};
        Matrix m = iv.getImageMatrix();
        m.mapPoints(p);
        // The pad must be hidden before any selection and must be shown by the tap.
        assertEquals(View.GONE, pad.getVisibility());
        drag(a, iv, p[0], p[1], 0, 0);
        assertEquals(id, e.selectedPoint);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // want is copied before the drag. The pad's 30 px is divided by the matrix scale that
        // mapRadius(1f) gives for a uniform scale, so at scale 2 the point rises 15 bitmap px.
        PointF want = new PointF(e.getPoint(id).x, e.getPoint(id).y - 30 / m.mapRadius(1f));
        drag(a, pad, pad.getWidth() / 2f, pad.getHeight() / 2f, 0, -30);
        assertEquals(0f, dist(want, e.getPoint(id)), 0.05f);
        return want;
    }

    /**
     * Sizes must match, then every point is compared; the messages count points from 1, like the
     * point ids.
     */
    private static void assertSamePoints(List<PointF> want, List<PointF> got, float tol) {
        assertEquals(want.size(), got.size());
        for (int i = 0; i < want.size(); i++) {
            assertEquals("x of " + (i + 1), want.get(i).x, got.get(i).x, tol);
            assertEquals("y of " + (i + 1), want.get(i).y, got.get(i).y, tol);
        }
    }

    /** The five extras Done hands on; returns data_array read back. */
    private static FaceInfo2 assertResult(Activity a, String path, FaceInfo2 editor, Bitmap bmp) {
        // Done must finish with RESULT_OK. path, width and height must match the inputs and
        // extra_array must equal editor.auxArray(). data_array, parsed back, must give the
        // editor's points with zero tolerance.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(path, r.getStringExtra("path"));
        assertEquals(bmp.getWidth(), r.getIntExtra("width", -1));
        assertEquals(bmp.getHeight(), r.getIntExtra("height", -1));
        assertEquals(editor.auxArray(), r.getStringExtra("extra_array"));
        FaceInfo2 back = new FaceInfo2(r.getStringExtra("data_array"));
        assertSamePoints(editor.points, back.points, 0f);
        return back;
    }

    /**
     * n points from angle from to angle to in degrees, both ends included. Since y grows downward,
     * a rising angle runs clockwise on screen. arc(36, …, -90, 260) steps by 10 degrees, so index
     * 0 is the top and index 18, at 90 degrees, is the bottom. n must be at least 2, or the step
     * divides by zero.
     */
    private static List<PointF> arc(int n, float cx, float cy, float rx, float ry, float from, float to) {
        List<PointF> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(from + (to - from) * i / (n - 1));
            l.add(new PointF((float) (cx + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a))));
        }
        return l;
    }

    /**
     * n evenly spaced points with both ends included; line(5, …) puts index 4 exactly on (x1, y1),
     * and n must be at least 2.
     */
    private static List<PointF> line(int n, float x0, float y0, float x1, float y1) {
        List<PointF> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(new PointF(x0 + (x1 - x0) * i / (n - 1), y0 + (y1 - y0) * i / (n - 1)));
        return l;
    }

    /** A detected face at (cx, cy), contours as FaceContourBuilder2 reads them, without type skip. */
    static Face face(float cx, float cy, int skip) {
        // The eye arcs cover 337.5 degrees in 15 steps of 22.5, so index 0 is the left corner at
        // 180 and index 8, at 360, is the right one. Contour 8 steps by 18, putting index 5 on top
        // and index 10 at the right corner; contour 11 puts index 4 at its lowest point.
        List<FaceContour> c = new ArrayList<>(Arrays.asList(
                new FaceContour(1, arc(36, cx, cy, 110, 150, -90, 260)), // oval, clockwise from the top
                new FaceContour(2, line(5, cx - 90, cy - 60, cx - 20, cy - 62)), // brows from the outer end
                new FaceContour(3, line(5, cx - 90, cy - 56, cx - 20, cy - 54)),
                new FaceContour(4, line(5, cx + 90, cy - 60, cx + 20, cy - 62)),
                new FaceContour(5, line(5, cx + 90, cy - 56, cx + 20, cy - 54)),
                new FaceContour(6, arc(16, cx - 50, cy - 30, 25, 10, 180, 517.5f)), // eyes from the left corner
                new FaceContour(7, arc(16, cx + 50, cy - 30, 25, 10, 180, 517.5f)),
                new FaceContour(8, arc(11, cx, cy + 70, 40, 12, 180, 360)),
                new FaceContour(9, line(9, cx - 38, cy + 72, cx + 38, cy + 72)),
                new FaceContour(10, line(9, cx + 38, cy + 76, cx - 38, cy + 76)),
                new FaceContour(11, arc(9, cx, cy + 72, 40, 16, 0, 180)),
                new FaceContour(12, line(2, cx, cy - 30, cx, cy + 10)),
                new FaceContour(13, line(3, cx - 20, cy + 25, cx + 20, cy + 25)),
                new FaceContour(14, Arrays.asList(new PointF(cx - 70, cy + 20))),
                new FaceContour(15, Arrays.asList(new PointF(cx + 70, cy + 20)))));
        // No contour has type 0, so face(…, 0) keeps all fifteen; any other skip removes that
        // contour to exercise the missing-contour path.
        c.removeIf(fc -> fc.getFaceContourType() == skip);
        // The box is 220 by 300, matching the oval's radii of 110 and 150.
        return new Face(new Rect((int) cx - 110, (int) cy - 150, (int) cx + 110, (int) cy + 150), c);
    }

    /** The eye markers (0.35w, 0.4h), (0.65w, 0.4h) of the bitmap fitted in the view; the fit's scale. */
    private static float[] eyeMarkers(View iv, int bw, int bh) {
        // Fit-centre scale is the smaller ratio, so the whole bitmap fits centred. The markers sit
        // 0.15 of the scaled width either side of centre and 0.1 of the scaled height above it. A
        // 1000 by 1000 view with a 600 by 800 bitmap gives s = 1.25 and markers at (387.5, 400)
        // and (612.5, 400). The markers are in view coordinates and ignore any pan.
        float s = Math.min((float) iv.getWidth() / bw, (float) iv.getHeight() / bh);
        float cx = iv.getWidth() / 2f, cy = iv.getHeight() / 2f;
        return new float[] {cx - 0.15f * s * bw, cy - 0.1f * s * bh, cx + 0.15f * s * bw, cy - 0.1f * s * bh, s};
    }

    private static float dist(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The i-th point of the given contour in a built face, used as the source a mapped point must
     * match.
     */
    private static PointF cp(Face f, int type, int i) {
        return f.getContour(type).getPoints().get(i);
    }

    private static PointF mid(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /**
     * setup() runs the activity through resume. With a path it then waits until the bitmap is
     * loaded and loading has ended. Without one it returns at once, so the caller can check that
     * the activity already finished.
     */
    private static FacePointActivity startActivity(String path) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), FacePointActivity.class);
        if (path != null) in.putExtra("path", path);
        FacePointActivity a = Robolectric.buildActivity(FacePointActivity.class, in).setup().get();
        if (path != null) idleUntil("the photo", () -> a.getBitmap() != null && !a.getLoading());
        return a;
    }

    /** Gallery started on the photo as the app does, crop confirmed with faces detected: the face-point step. */
    private FacePointFragment cropToFacePoints(HGalleryActivity[] host, List<Face> faces) throws Exception {
        Intent in = new Intent(app, HGalleryActivity.class).putExtra("start_mode", 1)
                .putExtra("gSavePath", crop.getPath()).setData(Uri.fromFile(photo));
        // host is an out-parameter, so the caller gets the activity as well as the returned
        // fragment.
        HGalleryActivity a = host[0] = Robolectric.buildActivity(HGalleryActivity.class, in).setup().get();
        idleUntil("the crop screen", () -> a.findViewById(R.id.btn_confirm) != null && !a.getViewModel().isBusy());
        // Faces are injected only once the crop screen is idle and just before confirm, so the
        // detection that confirm starts sees this list. The manual-alignment test passes null here
        // to get the template route.
        FaceDetection.setFacesForTesting(faces);
        a.findViewById(R.id.btn_confirm).performClick();
        // Done once gallery_root holds a FacePointFragment and the view model is no longer busy.
        idleUntil("the face-point screen", () -> a.getSupportFragmentManager().findFragmentById(R.id.gallery_root)
                instanceof FacePointFragment && !a.getViewModel().isBusy());
        FacePointFragment f = (FacePointFragment) a.getSupportFragmentManager().findFragmentById(R.id.gallery_root);
        // Confirm must have written the crop file and given the image view a drawable.
        assertTrue(crop.exists());
        assertNotNull(f.getMImageView().getDrawable());
        return f;
    }

    /**
     * Live route, no face found: the template face; the photo panned under the eye markers, Next,
     * Next; Redo and Back return to the same alignment and a lower mouth marker moves the lips; a
     * point moved on the pad; Done.
     */
    @Test
    public void galleryRouteManualAlignmentAndEditing() throws Exception {
        // A one-slot array, filled by cropToFacePoints with the gallery activity.
        HGalleryActivity[] host = new HGalleryActivity[1];
        FacePointFragment f = cropToFacePoints(host, null);
        HGalleryActivity a = host[0];
        FacePointImageView iv = f.getMImageView();
        Bitmap bmp = f.getMBitmap();
        View next = a.findViewById(R.id.confirm_button), back = a.findViewById(R.id.primary_button);
        // With no face, the view starts in eye mode on the template built for this bitmap's size.
        assertEquals(FacePointImageView.MODE_EYE, iv.getCurrentViewMode());
        assertSamePoints(FaceContourBuilder2.buildFaceInfo(bmp.getWidth(), bmp.getHeight()).points, iv.baseFaceInfo.points, 0f);

        // eye step: the photo follows the finger at 0.4 once it has moved 10 px
        Matrix m0 = new Matrix(iv.getImageMatrix());
        drag(a, iv, iv.getWidth() / 2f, iv.getHeight() / 2f, 50, 30);
        Matrix m1 = new Matrix(iv.getImageMatrix());
        // The bitmap origin is mapped through the matrix from before and after the drag to measure
        // the pan. The expected 10 by 6 is 0.4 of the second step's 25 by 15. The first MOVE only
        // crosses the 10 px threshold.
        float[] o = {0, 0, 0, 0};
        m0.mapPoints(o, 0, o, 0, 1);
        m1.mapPoints(o, 2, o, 2, 1);
        assertEquals(10f, o[2] - o[0], 0.01f);
        assertEquals(6f, o[3] - o[1], 0.01f);
        // Next steps from eye to mouth to paste mode.
        next.performClick();
        assertEquals(FacePointImageView.MODE_MOUTH, iv.getCurrentViewMode());
        next.performClick();
        assertEquals(FacePointImageView.MODE_PASTE, iv.getCurrentViewMode());
        // the eye centres land where the markers sat on the panned photo
        float[] mk = eyeMarkers(iv, bmp.getWidth(), bmp.getHeight());
        // Inverting the panned matrix brings the view-space markers into bitmap coordinates, where
        // the eye centres 39 and 40 live.
        Matrix inv = new Matrix();
        m1.invert(inv);
        inv.mapPoints(mk, 0, mk, 0, 2);
        // lips, the midpoint of 64 and 67, is kept to measure how far the later mouth drag moves
        // them.
        PointF eye = new PointF(mk[0], mk[1]), lips = iv.faceEditor.getMidPoint(64, 67);
        assertEquals(0f, dist(eye, iv.faceEditor.getPoint(39)), 0.05f);
        assertEquals(0f, dist(new PointF(mk[2], mk[3]), iv.faceEditor.getPoint(40)), 0.05f);

        // In paste mode the back button is Redo; it returns to eye mode and must keep the panned
        // matrix exactly, so an unchanged alignment gives the same eyes.
        back.performClick(); // Redo
        assertEquals(FacePointImageView.MODE_EYE, iv.getCurrentViewMode());
        assertEquals(m1, iv.getImageMatrix());
        next.performClick();
        // Back from the mouth step also returns to eye mode, not paste.
        back.performClick(); // Back from the mouth step
        assertEquals(FacePointImageView.MODE_EYE, iv.getCurrentViewMode());
        next.performClick();
        drag(a, iv, iv.getWidth() / 2f, iv.getHeight() / 2f, 0, 40); // mouth marker 0.4 * 40 down
        next.performClick();
        assertEquals(0f, dist(eye, iv.faceEditor.getPoint(39)), 0.05f);
        // The marker moves 0.4 × 40 = 16 view px; times the fit scale s and over the panned
        // matrix's scale gives the expected drop. When the two scales are equal the lips drop 16
        // bitmap px while the eyes stay put.
        float lower = 0.4f * 40 * eyeMarkers(iv, bmp.getWidth(), bmp.getHeight())[4] / m1.mapRadius(1f);
        assertEquals(lower, dist(lips, iv.faceEditor.getMidPoint(64, 67)), 0.1f);

        // In the gallery the pad is tpv_face; the chin point 7 is moved.
        PointF moved = tapAndDrag(a, iv, a.findViewById(R.id.tpv_face), 7);
        // In paste mode Next acts as Done, and the gallery's result path is the crop, not the
        // photo.
        next.performClick();
        FaceInfo2 out = assertResult(a, crop.getPath(), iv.faceEditor, bmp);
        assertEquals(0f, dist(moved, out.getPoint(7)), 0.05f);
    }

    /** Live route with a face handed to the detector: 75 points from its contours, straight to editing, Done. */
    @Test
    public void galleryRouteDetectedFace() throws Exception {
        // skip 0 keeps every contour, so the fragment goes straight to paste mode with the points
        // built from this face.
        Face face = face(180, 240, 0);
        HGalleryActivity[] host = new HGalleryActivity[1];
        FacePointFragment f = cropToFacePoints(host, Arrays.asList(face));
        FacePointImageView iv = f.getMImageView();
        assertEquals(FacePointImageView.MODE_PASTE, iv.getCurrentViewMode());
        assertSamePoints(FaceContourBuilder2.faceContour(face), iv.faceEditor.points, 0f);
        // Point 7 is the oval's bottom point, index 18 at 90 degrees.
        assertEquals(cp(face, 1, 18), iv.faceEditor.getPoint(7));
        host[0].findViewById(R.id.confirm_button).performClick();
        assertResult(host[0], crop.getPath(), iv.faceEditor, f.getMBitmap());
    }

    /** FacePointActivity with a path and two faces: the one nearer the centre gives the points; a point moved; Done. */
    @Test
    public void activityDetectedFace() throws Exception {
        // Against the 600 by 800 photo's centre (300, 400), the first face lies about 243 px away
        // and the second 200. The nearer one comes later in the list, so picking the first face
        // would fail.
        Face off = face(260, 160, 0), centred = face(180, 240, 0);
        FaceDetection.setFacesForTesting(Arrays.asList(off, centred));
        FacePointActivity a = startActivity(photo.getPath());
        FacePointImageView iv = a.getImageView();
        assertEquals(FacePointImageView.MODE_PASTE, iv.getCurrentViewMode());
        assertSamePoints(FaceContourBuilder2.faceContour(centred), iv.faceEditor.points, 0f);
        // The activity's pad is touch_pad; point 62 is moved, and after Done the result must carry
        // it.
        PointF moved = tapAndDrag(a, iv, a.findViewById(R.id.touch_pad), 62);
        a.findViewById(R.id.button_done).performClick();
        assertEquals(0f, dist(moved, assertResult(a, photo.getPath(), iv.faceEditor, a.getBitmap()).getPoint(62)), 0.05f);
    }

    /** FacePointActivity: a face without a nose contour falls back to the template and the manual steps; no path cancels. */
    @Test
    public void activityTemplateFallbackAndNoPath() throws Exception {
        // With the nose-bottom contour removed, faceContour returns null, so the activity must
        // fall back to the template in eye mode.
        FaceDetection.setFacesForTesting(Arrays.asList(face(180, 240, FaceContour.NOSE_BOTTOM)));
        FacePointActivity a = startActivity(photo.getPath());
        FacePointImageView iv = a.getImageView();
        Bitmap bmp = a.getBitmap();
        FaceInfo2 t = FaceContourBuilder2.buildFaceInfo(bmp.getWidth(), bmp.getHeight());
        assertEquals(FacePointImageView.MODE_EYE, iv.getCurrentViewMode());
        assertSamePoints(t.points, iv.baseFaceInfo.points, 0f);
        // In the activity, button_done also advances eye to mouth to paste before it finally
        // returns the result.
        a.findViewById(R.id.button_done).performClick();
        assertEquals(FacePointImageView.MODE_MOUTH, iv.getCurrentViewMode());
        a.findViewById(R.id.button_done).performClick();
        assertEquals(FacePointImageView.MODE_PASTE, iv.getCurrentViewMode());
        // alignment left as shown: the eye centres stay where the template put them
        assertEquals(0f, dist(t.getPoint(39), iv.faceEditor.getPoint(39)), 0.05f);
        assertEquals(0f, dist(t.getPoint(40), iv.faceEditor.getPoint(40)), 0.05f);
        a.findViewById(R.id.button_done).performClick();
        assertResult(a, photo.getPath(), iv.faceEditor, bmp);

        // Without a path nothing loads; the activity must finish at once with RESULT_CANCELED.
        FacePointActivity none = startActivity(null);
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    /** p turned by -deg about the origin: the frame in which a rule levels its feature. */
    private static PointF lv(PointF p, double deg) {
        // Turning by -deg makes a feature line at angle deg horizontal, so x runs along it and y
        // across it. E.g. (1, 0) at 90 becomes (0, -1).
        double r = Math.toRadians(-deg);
        return new PointF((float) (p.x * Math.cos(r) - p.y * Math.sin(r)), (float) (p.x * Math.sin(r) + p.y * Math.cos(r)));
    }

    private static PointF lv(FaceInfo2 f, double deg, int id) {
        return lv(f.getPoint(id), deg);
    }

    private static FaceInfo2 turned() {
        // Built at 600 by 800 and rotated 30 degrees, so every rule is checked off-axis rather
        // than only on a level face.
        FaceInfo2 t = FaceContourBuilder2.buildFaceInfo(600, 800);
        t.rotate(30);
        return t;
    }

    /** The template turned 30 degrees, point {@code id} dragged by (dx, dy), its feature's rule run. */
    private static FacePointAligner edit(int id, float dx, float dy) {
        // selectedPoint is set directly instead of through a hit test; movePoint applies the raw
        // drag and applyMove then runs the rule for that point's feature.
        FacePointAligner e = new FacePointAligner(turned());
        e.selectedPoint = id;
        e.movePoint(dx, dy);
        e.applyMove();
        return e;
    }

    @Test
    public void alignerRulesRebuildTheFeatureAroundTheDraggedPoint() {
        // Tolerance for rebuilt points; dragged points themselves are held to 0.01.
        final float tol = 0.02f;
        // The unedited turned template, the reference for points a rule must leave alone and for
        // the dragged points' start.
        FaceInfo2 t = turned();
        // left eye, outer corner 35 dragged: lids spread from 35 to 31 by the ratios, centre 39 between
        FacePointAligner e = edit(35, -12, 5);
        // The dragged corner must end exactly where the drag put it.
        assertEquals(0f, dist(new PointF(t.getPoint(35).x - 12, t.getPoint(35).y + 5), e.getPoint(35)), 0.01f);
        // Each eye check works in the frame levelled on the 31-35 corner line: w is the eye's
        // width and up and down are the lid heights from corner 35.
        double a = e.getAngle(31, 35);
        PointF c35 = lv(e, a, 35);
        float w = lv(e, a, 31).x - c35.x, up = c35.y - lv(e, a, 33).y, down = lv(e, a, 37).y - c35.y;
        // 34 sits a quarter of the way across and 37 halfway; 32 is at 0.81 of the upper height
        // and 36 at 0.73 of the lower.
        assertEquals(c35.x + 0.25f * w, lv(e, a, 34).x, tol);
        assertEquals(c35.x + 0.5f * w, lv(e, a, 37).x, tol);
        assertEquals(c35.y - 0.81f * up, lv(e, a, 32).y, tol);
        assertEquals(c35.y + 0.73f * down, lv(e, a, 36).y, tol);
        assertEquals(0f, dist(e.getMidPoint(31, 35), e.getPoint(39)), tol);
        // upper lid 33 dragged up: the upper pair follows, the lower pair keeps its height
        e = edit(33, 0, -6);
        a = e.getAngle(31, 35);
        // 34 follows at 0.72 of 33's height above the corner line.
        assertEquals(lv(e, a, 35).y - 0.72f * (lv(e, a, 35).y - lv(e, a, 33).y), lv(e, a, 34).y, tol);
        // 36's height is compared with the template's in the same frame, so the lower lid must be
        // unchanged.
        assertEquals(lv(t, a, 36).y, lv(e, a, 36).y, tol);
        // 34 dragged: its height is the user's, only x is rebuilt
        e = edit(34, 3, -4);
        a = e.getAngle(31, 35);
        assertEquals(lv(new PointF(t.getPoint(34).x + 3, t.getPoint(34).y - 4), a).y, lv(e, a, 34).y, tol);
        // 34's x is rebuilt to a quarter of the corner span.
        assertEquals(lv(e, a, 35).x + 0.25f * (lv(e, a, 31).x - lv(e, a, 35).x), lv(e, a, 34).x, tol);
        e = edit(45, 10, 0); // right eye: the same from the inner corner 41
        assertEquals(0f, dist(e.getMidPoint(41, 45), e.getPoint(40)), tol);

        // brows: thirds between the ends, lifted by parts of a tenth of the 31-56 distance
        e = edit(21, -10, 0);
        a = e.getAngle(24, 21);
        // hw is a tenth of the distance from point 31 to point 56, the unit the brow lifts are
        // measured in.
        float hw = (float) e.distance(31, 56) * 0.1f;
        PointF b21 = lv(e, a, 21);
        w = lv(e, a, 24).x - b21.x;
        assertEquals(b21.x + w / 3, lv(e, a, 20).x, tol);
        // 20 sits a third of the way from 21 and 0.9 hw above it; 23 is only 0.05 hw above.
        assertEquals(b21.y - 0.9f * hw, lv(e, a, 20).y, tol);
        assertEquals(b21.y - 0.05f * hw, lv(e, a, 23).y, tol);

        // mouth, corner 62 dragged: 64, 67, 71 on the vertical through the corners' midpoint
        e = edit(62, 8, 4);
        a = e.getAngle(62, 56);
        PointF m = lv(e.getMidPoint(56, 62), a), m59 = lv(e, a, 59);
        // h is the lip height from 59 down to 71 in the levelled frame.
        float h = lv(e, a, 71).y - m59.y;
        for (int id : new int[] {64, 67, 71}) assertEquals(m.x, lv(e, a, id).x, tol);
        // 64 sits at 0.3 of that height and 67 at 0.6; 68 is then the midpoint of 67 and corner
        // 62.
        assertEquals(m59.y + 0.3f * h, lv(e, a, 64).y, tol);
        assertEquals(m59.y + 0.6f * h, lv(e, a, 67).y, tol);
        assertEquals(0f, dist(e.getMidPoint(67, 62), e.getPoint(68)), tol);

        // nose, wing 55 dragged: 54 placed from the base centre 53 and 55
        e = edit(55, -6, 0);
        a = e.getAngle(51, 55);
        PointF n53 = lv(e, a, 53), n55 = lv(e, a, 55);
        // 54 lies 0.62 of the horizontal gap between 53 and 55 to the lower-x side of 53.
        assertEquals(n53.x - 0.62f * Math.abs(n53.x - n55.x), lv(e, a, 54).x, tol);

        // face line, chin 7 dragged: levelled on the eye line, 4 at the lips' height, 1 at
        // the eyes', 16 above the eyes' middle, pairs 5/9 and 6/8 level
        e = edit(7, 0, 15);
        // The chin keeps the exact dragged position.
        assertEquals(0f, dist(new PointF(t.getPoint(7).x, t.getPoint(7).y + 15), e.getPoint(7)), 0.01f);
        // The face-line rule levels on the aligner's own angle field, not on a two-point line as
        // the other rules do.
        a = e.angle;
        float lips = lv(e.getMidPoint(64, 67), a).y;
        PointF eyes = lv(e.getMidPoint(31, 41), a);
        assertEquals(lips, lv(e, a, 4).y, tol);
        assertEquals(eyes.y, lv(e, a, 1).y, tol);
        assertEquals(eyes.x, lv(e, a, 16).x, tol);
        // The 5/9 and 6/8 pairs must come out at equal heights in the levelled frame.
        assertEquals(lv(e, a, 5).y, lv(e, a, 9).y, tol);
        assertEquals(lv(e, a, 6).y, lv(e, a, 8).y, tol);
    }

    @Test
    public void hitTestSelectsTheNearestPointWithinTheRadius() {
        // At 810 by 1080 the template's points fall at the coordinates quoted below.
        FaceInfo2 t = FaceContourBuilder2.buildFaceInfo(810, 1080); // the template as written
        FaceDrawConfig cfg = FaceDrawConfig.current;
        // r is the hit radius in pixels: the config's dp value times the display density.
        float r = cfg.hitRadiusDp * app.getResources().getDisplayMetrics().density;
        // A tap on the chin returns 7 and also stores it as the selection.
        assertEquals(7, t.hitTest(app, 435, 897, 1f, cfg));
        assertEquals(7, t.selectedPoint);
        // The nearest point within the radius wins: 34 lies about 7.6 px away and 33 about 23.8.
        assertEquals(34, t.hitTest(app, 226, 407, 1f, cfg)); // between 33 (249, 401) and 34 (219, 410)
        // beside 16 (355, 178), just outside the radius: nothing, and the selection is cleared
        assertEquals(-1, t.hitTest(app, 355 - r - 4, 178, 1f, cfg));
        // A miss resets the selection to -1 rather than keeping 34.
        assertEquals(-1, t.selectedPoint);
        // zoomed out to half, the radius covers twice the image pixels
        assertEquals(16, t.hitTest(app, 355 - r - 4, 178, 0.5f, cfg));
    }

    @Test
    public void dataArrayRoundTripKeepsOddValues() {
        // Negative, tiny, huge, repeating-fraction and signed-zero values, each of which must
        // survive text formatting.
        float[] odd = {-12.5f, 0.1f, 1e-7f, 123456789f, 16777216f, -0f, 3.4e38f, -0.000123f, 2f / 3, 1e7f, 9999999f, 0f};
        ArrayList<PointF> pts = new ArrayList<>();
        // 75 points; x is odd[i mod 12] and y the negation of the value five places on.
        for (int i = 0; i < 75; i++) pts.add(new PointF(odd[i % odd.length], -odd[(i + 5) % odd.length]));
        Locale def = Locale.getDefault();
        // A decimal comma would split each number in two, so the encoding must not follow the
        // default locale.
        Locale.setDefault(Locale.GERMANY); // decimal comma
        try {
            String data = new FaceInfo2(pts, 600, 800).dataArray();
            // 150 fields means exactly one x and one y per point, with no comma inside any number.
            assertEquals(150, data.split(",").length);
            FaceInfo2 back = new FaceInfo2(data);
            // Parsing back must give every value exactly, and re-encoding must give identical
            // text.
            assertSamePoints(pts, back.points, 0f);
            assertEquals(data, back.dataArray());
        } finally {
            // The default locale is restored even on failure, so no other test runs under German
            // formatting.
            Locale.setDefault(def);
        }
    }

    @Test
    public void contoursMapTo75PointsAndAMissingContourGivesNone() {
        Face face = face(300, 400, 0);
        // A full face maps to exactly 75 points.
        List<PointF> p = FaceContourBuilder2.faceContour(face);
        assertEquals(75, p.size());
        // Each row is a 1-based point id and the contour point it must come from. E.g. 16 is
        // midway between the oval's last point and its top, and the eye centres are the midpoints
        // of the corners.
        Object[][] want = {
                {7, cp(face, 1, 18)}, {16, mid(cp(face, 1, 35), cp(face, 1, 0))},
                {21, mid(cp(face, 2, 0), cp(face, 3, 0))},
                {25, mid(cp(face, 4, 4), cp(face, 5, 4))},
                {35, cp(face, 6, 0)}, {31, cp(face, 6, 8)}, {39, mid(cp(face, 6, 0), cp(face, 6, 8))},
                {41, cp(face, 7, 0)}, {45, cp(face, 7, 8)}, {40, mid(cp(face, 7, 0), cp(face, 7, 8))},
                {53, cp(face, 13, 1)}, {56, cp(face, 8, 0)}, {59, cp(face, 8, 5)}, {62, cp(face, 8, 10)},
                {64, cp(face, 9, 4)}, {67, cp(face, 10, 4)},
                {71, cp(face, 11, 4)},
                {74, cp(face, 14, 0)}, {75, cp(face, 15, 0)}};
        // Ids start at 1, so point id is read at list index id - 1.
        for (Object[] w : want) assertEquals("point " + w[0], 0f, dist((PointF) w[1], p.get((Integer) w[0] - 1)), 0.01f);
        // Dropping any single contour type must make faceContour return null, which is what
        // triggers the template fallback in the activity.
        for (int type = 1; type <= 15; type++) {
            assertNull("without contour " + type, FaceContourBuilder2.faceContour(face(300, 400, type)));
        }
    }
}
