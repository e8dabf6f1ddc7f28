/*
 * Drives ProcessActivity under Robolectric through whole editing flows (cut, place, paste, spot
 * effects, skin styles, filters, save, share, reset, cache) and checks the outcome pixel by pixel.
 * Each test calls start(), which writes a plain synthetic face photo to the files dir and launches
 * the activity with the face data from FaceContourBuilder2. Views are clicked by id offset, and
 * every click is followed by idle(), which pumps the main looper until getProcessing() is false so
 * that background work has landed before anything is asserted. The fields a and target are set by
 * start() and read by almost every helper, so start() must come first in each test that uses them.
 * The helpers changed, mean, luma, spread and sepia compare regions with tolerances rather than
 * exact equality.
 */
package com.velvitia.face.paste;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.velvitia.face.paste.ProcessActivity.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.velvitia.base.faceinfo.FaceInfo2;
import com.velvitia.face.paste.facepoint.FaceContourBuilder2;
import com.velvitia.face.paste.surface.CutSurfaceView;
import com.velvitia.face.paste.surface.ResultSurfaceView;
import com.velvitia.face.paste.surface.StrokeBuffer;
import com.velvitia.face.paste.surface.ViewModelMain;
import com.velvitia.face.paste.util.FaceEditState;
import com.velvitia.face.paste.util.FaceLandmarkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The result screen (ProcessActivity): cut, place, paste, spot effects, skin styles, filters, save, share. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    /** FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is absent, and then every test
        // in this class fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Access is forced so that get works whatever the field's modifier is; get(null) is used
        // because the field is static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * W and H must match the width and height extras and the face data built below. SKIN and BG
     * are the patches that the assertions treat as skin and background, and ALL covers the whole
     * image.
     */
    static final int W = 360, H = 480;
    static final Rect ALL = new Rect(0, 0, W, H), SKIN = new Rect(165, 250, 195, 280), BG = new Rect(4, 444, 30, 476);
    /**
     * A new test-class instance is made for each test, so face and the other instance fields start
     * fresh, and translating face in one test does not affect another.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final FaceInfo2 face = FaceContourBuilder2.buildFaceInfo(W, H); // the app's face data when none is detected
    ProcessActivity a;
    Bitmap target;

    /** A photo of that face: a plain skin oval on blue-grey, or a striped oval on lavender. */
    Bitmap photo(boolean striped) {
        // ARGB_8888 keeps exact 8-bit channels, so getPixel returns exactly the colours drawn
        // here.
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(striped ? Color.rgb(150, 150, 220) : Color.rgb(60, 80, 100));
        Rect r = face.getRangeRect(1, 18); // the face line, as (left, top, width, height)
        Path oval = new Path();
        // The oval's top is raised by a third of the face line's height. For example, r = (100,
        // 200, 160, 180) gives an oval spanning x 100..260 and y 140..380.
        oval.addOval(r.left, r.top - r.bottom / 3f, r.left + r.right, r.top + r.bottom, Path.Direction.CW);
        Paint p = new Paint();
        p.setColor(Color.rgb(200, 160, 140));
        c.drawPath(oval, p);
        if (striped) {
            // Clipping to the oval keeps the stripes inside the face, so the lavender background
            // stays plain.
            c.clipPath(oval);
            p.setColor(Color.rgb(40, 40, 40));
            // Bars 4 rows high every 8 rows darken half of the face's rows, which the paste
            // assertions later find blended into the target.
            for (int y = 0; y < H; y += 8) c.drawRect(0, y, W, y + 4, p);
        }
        return b;
    }

    /**
     * PNG is lossless (the quality value is ignored for PNG), so the activity decodes exactly the
     * pixels of b. The same extras serve both to launch the screen and as the picker result in
     * pickSource.
     */
    Intent faceIntent(Bitmap b, String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(app, ProcessActivity.class).putExtra("path", f.getPath())
                .putExtra("data_array", face.dataArray()).putExtra("width", W).putExtra("height", H);
    }

    void start() throws Exception {
        target = photo(false);
        // setup() drives create, start and resume; idle then waits until the photo load has
        // finished.
        a = Robolectric.buildActivity(ProcessActivity.class, faceIntent(target, "target.png")).setup().get();
        idle();
    }

    /** Picks the source photo as PicSelectActivity in cut mode returns it. */
    void pickSource() throws Exception {
        // The assertions that follow require the picker request to be in cut mode and to carry the
        // current face's path.
        click(758);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PicSelectActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("CutFaceMode", false));
        assertEquals(a.getIntent().getStringExtra("path"), pick.getStringExtra("CurrentFacePath"));
        // The returned photo is the striped one, so anything cut from it is easy to tell apart
        // from the plain target.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, faceIntent(photo(true), "source.png"));
        idle();
    }

    /** Runs the main looper until the screen's work (Glide loads, coroutines) is done. */
    void idle() throws Exception {
        // This loops at most 2000 times with a 10 ms sleep, about 20 seconds. Because the break
        // needs i > 3, rounds 0 to 4 always run, which gives work posted by a click time to raise
        // the processing flag before the flag is checked.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (i > 3 && !a.getProcessing()) break;
            // A real sleep gives background threads wall time to finish, which looper idling alone
            // does not.
            Thread.sleep(10);
        }
        // One more pass runs anything that was posted in the round that cleared the flag.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks view 2131296xxx (ids as in the reading notes: the last three digits). */
    void click(int... ids) throws Exception {
        // Each click waits for its processing to finish, so a chain such as click(793, 798) acts
        // on the settled state at every step.
        for (int id : ids) { a.findViewById(2131296000 + id).performClick(); idle(); }
    }

    void state(int s) { assertEquals(s, a.getState()); }

    void back() throws Exception { a.getOnBackPressedDispatcher().onBackPressed(); idle(); }

    /**
     * Unlike click, no idle follows, so the reads that come next see only what the change did
     * synchronously.
     */
    void seek(int id, int progress) { ((SeekBar) a.findViewById(2131296000 + id)).setProgress(progress); }

    ResultSurfaceView rv() { return a.getResultView(); }

    /**
     * The copy is a separate snapshot, so later edits to the view's base bitmap leave it
     * unchanged.
     */
    Bitmap base() { return copy(rv().getBitmapBase()); }

    static Bitmap copy(Bitmap b) { return b.copy(Bitmap.Config.ARGB_8888, false); }

    /**
     * Coordinates come in x, y pairs: the first pair is DOWN, the last is UP and any between are
     * MOVE, with event times rising by the index. Two equal pairs make a tap. A single pair sends
     * only DOWN, because the first test wins.
     */
    void touch(View v, float... pts) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pts.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pts.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, pts[i], pts[i + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Share of the pixels of r (at ox, oy in x) that differ by more than tol from y. */
    static double changed(Bitmap x, int ox, int oy, Bitmap y, Rect r, int tol) {
        int n = 0;
        for (int j = r.top; j < r.bottom; j++)
            for (int i = r.left; i < r.right; i++)
                {
                    int c1 = x.getPixel(i + ox, j + oy), c2 = y.getPixel(i, j);
                    if (Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2)) + Math.abs(Color.blue(c1) - Color.blue(c2)) > tol) n++;
                }
        return n / (double) (r.width() * r.height());
    }

    /**
     * Compares the whole image with tolerance 8, so both bitmaps must be at least W by H.
     */
    static double changed(Bitmap x, Bitmap y) { return changed(x, 0, 0, y, ALL, 8); }

    /** Mean r, g, b over r. */
    static float[] mean(Bitmap b, Rect r) {
        // The float sums stay exact for these patches; 30 by 30 pixels at 255 gives 229500, which
        // is below 2^24.
        float[] m = new float[3];
        for (int j = r.top; j < r.bottom; j++)
            for (int i = r.left; i < r.right; i++) {
                int c = b.getPixel(i, j);
                m[0] += Color.red(c); m[1] += Color.green(c); m[2] += Color.blue(c);
            }
        for (int k = 0; k < 3; k++) m[k] /= r.width() * r.height();
        return m;
    }

    /**
     * Uses the Rec. 601 luma weights.
     */
    static float luma(float[] m) { return 0.3f * m[0] + 0.59f * m[1] + 0.11f * m[2]; }

    /**
     * The result is 0 for a grey pixel and grows with saturation.
     */
    static float spread(float[] m) { return Math.max(m[0], Math.max(m[1], m[2])) - Math.min(m[0], Math.min(m[1], m[2])); }

    /**
     * Red must exceed green, and green must exceed blue by more than 5. (160,130,100) passes; a
     * grey such as (120,120,120) fails.
     */
    static boolean sepia(float[] m) { return m[0] > m[1] && m[1] > m[2] + 5; }

    /**
     * The float coordinates are truncated to a whole pixel.
     */
    static int alpha(Bitmap m, float x, float y) { return Color.alpha(m.getPixel((int) x, (int) y)); }

    static float[] values(Matrix m) { float[] v = new float[9]; m.getValues(v); return v; }

    /** The result view as it is drawn on screen. */
    Bitmap shown() {
        // Renders the view into an off-screen bitmap of its own size, so hold() can measure what
        // the screen shows while a button is pressed.
        Bitmap b = Bitmap.createBitmap(rv().getWidth(), rv().getHeight(), Bitmap.Config.ARGB_8888);
        rv().draw(new Canvas(b));
        return b;
    }

    /**
     * Presses and releases view 2131296xxx as a finger does, through the window; returns the share
     * of the shown pixels that differ from before the press, during it and after the release.
     */
    double[] hold(int id) {
        // The events go through the activity's window at the view's centre, so the view gets a
        // real press and release; performClick would skip the pressed phase. Element 0 of the
        // result is the change while pressed, and element 1 is the change after release.
        View v = a.findViewById(2131296000 + id);
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        Bitmap before = shown();
        Rect all = new Rect(0, 0, before.getWidth(), before.getHeight());
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper();
        double pressed = changed(shown(), 0, 0, before, all, 8);
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return new double[]{pressed, changed(shown(), 0, 0, before, all, 8)};
    }

    @Test
    public void cutPlaceAndPasteAFace() throws Exception {
        start();
        state(STATE_START);
        // Before any edit, the base bitmap must equal the start photo exactly.
        assertEquals(0, changed(rv().getBitmapBase(), target), 0);
        pickSource();
        state(STATE_CUT);
        Bitmap source = photo(true);
        CutSurfaceView cut = a.getCutView();

        // each preset region previews a shape inside its crop rect, grown by the size slider
        for (int id = 782; id <= 796; id++) {
            // Ids 783, 790 and 791 are skipped; 791 starts the brush cut tested below.
            if (id == 783 || id == 790 || id == 791) continue;
            click(id);
            state(STATE_EDIT);
            int region = cut.getMCurrentCutRegion();
            Rect r = FaceLandmarkUtil.getFaceCropRect(region, face, W, H);
            // The view's cut rect must equal the one FaceLandmarkUtil computes for the same region
            // and image size.
            assertEquals(r, cut.getMCutRegionRect());
            for (int p : FaceLandmarkUtil.getRegionIndices(region)) // the rect holds the region's landmarks
                assertTrue("region " + region, r.contains((int) face.getPoint(p).x, (int) face.getPoint(p).y));
            Bitmap layer = cut.getMBitmapLayer();
            PointF c = FaceLandmarkUtil.getFeaturePoint(region, face);
            // Layer coordinates are relative to the crop rect, hence the subtraction of r.left and
            // r.top. The feature point must be fully opaque. In the loop below, k % 2 picks the
            // left or right column and k / 2 the top or bottom row, so k = 0..3 visits all four
            // corners, which must be transparent.
            assertEquals("region " + region, 255, alpha(layer, c.x - r.left, c.y - r.top));
            for (int k = 0; k < 4; k++)
                assertEquals("region " + region, 0, alpha(layer, k % 2 * (r.width() - 1), k / 2 * (r.height() - 1)));
        }
        // There is no idle here, so the fade animation is still attached when the next line checks
        // it.
        a.findViewById(2131296793).performClick(); // region 2, the nose
        assertTrue(a.findViewById(2131296762).getAnimation() instanceof AlphaAnimation); // the size panel fades in
        idle();
        Rect r = cut.getMCutRegionRect();
        int w0 = width(cut.getMBitmapLayer());
        // Raising the size slider must widen the opaque run in the layer's middle row.
        seek(834, 75);
        assertTrue(width(cut.getMBitmapLayer()) > w0);
        back();
        state(STATE_CUT);
        // 793 picks the nose again; 798 takes the cut into the adjust state.
        click(793, 798);
        state(STATE_ADJUST);
        FaceEditState crd = rv().getMCutRegionData();
        // The mask and the cut bitmap are in crop-rect coordinates. The nose pixel equals the
        // source's pixel, so the cut is copied from the picked photo unscaled.
        assertEquals(r.width(), crd.maskBitmap.getWidth());
        assertEquals(0, alpha(crd.maskBitmap, 0, 0));
        PointF nose = FaceLandmarkUtil.getFeaturePoint(2, face);
        assertEquals(255, alpha(crd.maskBitmap, nose.x - r.left, nose.y - r.top));
        assertEquals(source.getPixel((int) nose.x, (int) nose.y), crd.bitmap.getPixel((int) nose.x - r.left, (int) nose.y - r.top));
        back();
        state(STATE_EDIT);
        back();

        // brush cut: a closed stroke around (180, 300) cuts that area, its box grown 1.4 times
        click(791);
        state(STATE_AUTO_CUT);
        // Nine points at 45-degree steps, where k = 8 repeats k = 0, trace a closed octagon of
        // radius 40. Its extremes at ±40 give an 80 by 80 box, and 80 × 1.4 = 112.
        float[] pts = new float[18];
        for (int k = 0; k < 9; k++) {
            pts[2 * k] = 180 + 40 * (float) Math.cos(k * Math.PI / 4);
            pts[2 * k + 1] = 300 + 40 * (float) Math.sin(k * Math.PI / 4);
        }
        // The points are bitmap coordinates, and the cut view expects view coordinates, so they
        // are mapped through its background matrix.
        cut.getMMatrixBG().mapPoints(pts);
        touch(cut, pts);
        click(801);
        state(STATE_ADJUST);
        crd = rv().getMCutRegionData();
        Rect box = crd.face.bounds;
        assertTrue(Math.abs(box.width() - 112) <= 1 && Math.abs(box.height() - 112) <= 1);
        assertEquals(255, alpha(crd.maskBitmap, 180 - box.left, 300 - box.top));
        assertEquals(0, alpha(crd.maskBitmap, 2, 2));
        // (170, 290) lies inside the stroke, so the cut bitmap holds the source's pixel there.
        assertEquals(source.getPixel(170, 290), crd.bitmap.getPixel(170 - box.left, 290 - box.top));
        back();
        state(STATE_AUTO_CUT);
        // Two backs return to the cut state; the nose cut is then taken again for placing.
        back();
        click(793, 798);

        // place: drag (a fifth of the finger travel), X/Y size, rotate, mirror
        float[] v0 = values(rv().getMMatrixCRD());
        // The finger moves (50, 20), and the asserted translation is (10, 4). The repeated last
        // point becomes the UP event.
        touch(rv(), 100, 100, 150, 120, 150, 120);
        float[] v = values(rv().getMMatrixCRD());
        assertEquals(10, v[Matrix.MTRANS_X] - v0[Matrix.MTRANS_X], 0.01);
        assertEquals(4, v[Matrix.MTRANS_Y] - v0[Matrix.MTRANS_Y], 0.01);
        seek(834, 70);
        seek(835, 40);
        v = values(rv().getMMatrixCRD());
        // The hypot of a column gives the axis scale whatever the rotation. Progress 70 maps to
        // 1.2 and progress 40 to 0.9, which is (p + 50) / 100, the same rule as at the end of this
        // test.
        assertEquals(1.2 * v0[Matrix.MSCALE_X], Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]), 0.01);
        assertEquals(0.9 * v0[Matrix.MSCALE_Y], Math.hypot(v[Matrix.MSCALE_Y], v[Matrix.MSKEW_X]), 0.01);
        double turn = Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]);
        // One press of 814 must add exactly one degree to the placed cut's rotation.
        click(814);
        v = values(rv().getMMatrixCRD());
        assertEquals(Math.toDegrees(turn) + 1, Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])), 0.01);
        // The copy holds the unmirrored pixels, so the comparison below does not depend on the
        // view's bitmap.
        Bitmap unmirrored = copy(rv().getMBitmapCRD());
        click(811);
        Bitmap mirrored = rv().getMBitmapCRD();
        // Every seventh column of row 50 must equal its horizontal reflection in the earlier copy.
        for (int x = 0; x < mirrored.getWidth(); x += 7)
            assertEquals(unmirrored.getPixel(mirrored.getWidth() - 1 - x, 50), mirrored.getPixel(x, 50));

        // paste: the cut's stripes blended into the target's skin; the edges stay the target's
        click(812);
        state(STATE_PROCESSING);
        assertEquals(ResultSurfaceView.STATE_PASTE_BACKGROUND, rv().getMCurrentDS());
        assertTrue(new File(a.getViewModel().buildPath(a)).exists());
        Bitmap plain = copy(rv().getMBitmapPasteBackground());
        // at is copied, and in is the same box at the origin, because the paste background is in
        // paste-rect coordinates while target is read at the offset of at.
        Rect at = new Rect(rv().getMRectPasteFinal()), in = new Rect(0, 0, at.width(), at.height());
        assertTrue(changed(target, at.left, at.top, plain, in, 30) > 0.2);
        // Within tolerance 12, the top two rows of the paste must keep the target's pixels
        // exactly.
        assertEquals(0, changed(target, at.left, at.top, plain, new Rect(0, 0, at.width(), 2), 12), 0);
        float[] mid = mean(plain, new Rect(in.centerX() - 8, in.centerY() - 8, in.centerX() + 8, in.centerY() + 8));
        assertTrue(mid[0] > mid[2]); // skin-coloured stripes, not the source's grey on lavender
        // compare: holding it hides the paste, letting go shows it again
        double[] held = hold(816);
        assertTrue(held[0] > 0.01);
        assertEquals(0, held[1], 0);

        // paste styles: colour-matched and outline give other pixels, plain reloads the first
        for (int id : new int[]{820, 821}) {
            click(id);
            assertTrue(changed(rv().getMBitmapPasteBackground(), 0, 0, plain, in, 30) > 0.1);
        }
        click(819);
        assertEquals(0, changed(rv().getMBitmapPasteBackground(), 0, 0, plain, in, 6), 0);

        // back to placing keeps the sizes; cancel drops the paste; accept writes it into the image
        back();
        state(STATE_ADJUST);
        assertEquals(70, a.getSeekBarX().getProgress());
        assertEquals(40, a.getSeekBarY().getProgress());
        // 812 pastes again, and 817 drops the paste, so the base stays the start photo.
        click(812, 817);
        state(STATE_HOME);
        assertEquals(0, changed(rv().getBitmapBase(), target), 0);
        // 777 re-enters the cut state with the same source, so the nose cut and the paste can be
        // repeated.
        click(777);
        state(STATE_CUT);
        click(793, 798, 812);
        plain = copy(rv().getMBitmapPasteBackground());
        at = rv().getMRectPasteFinal();
        in.set(0, 0, at.width(), at.height());
        click(818);
        state(STATE_HOME);
        // Once accepted, the base must hold the pasted pixels at the paste rect within tolerance
        // 2.
        assertEquals(0, changed(rv().getBitmapBase(), at.left, at.top, plain, in, 2), 0);
        assertTrue(changed(rv().getBitmapDraw(), target) > 0.02);

        // a tilted source face: the size sliders, before and after the mirror, scale the placed cut
        FaceInfo2 tilted = new FaceInfo2(face);
        // A copy of the face turned by 20 degrees. Its data replaces the untilted data_array that
        // faceIntent set, because the later putExtra overwrites the key.
        tilted.rotate(20);
        click(758);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, faceIntent(photo(true), "tilted.png").putExtra("data_array", tilted.dataArray()));
        idle();
        click(793, 798);
        for (int p : new int[]{80, 60}) {
            seek(834, p);
            seek(835, p);
            v = values(rv().getMMatrixCRD());
            // Progress 80 gives 1.3 times the base scale and progress 60 gives 1.1 times. Both
            // axes are compared with the x base scale, and the 811 mirror at the end of each round
            // means the second round is checked after a mirror.
            float want = (p + 50) / 100f * rv().getMBaseCRDScale().x;
            assertEquals(want, Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]), 0.01);
            assertEquals(want, Math.hypot(v[Matrix.MSCALE_Y], v[Matrix.MSKEW_X]), 0.01);
            click(811);
        }
    }

    @Test
    public void spotEffectsSkinStylesAndFiltersChangeTheImage() throws Exception {
        start();
        click(753, 822); // leave the start panel: save panel, then home
        Bitmap before = base();
        // Reference means taken before any effect; the assertions compare against them.
        float[] skin0 = mean(before, SKIN), bg0 = mean(before, BG);

        // spot effects: each makes its own image; sepia is brown, comparison grey
        click(778);
        state(STATE_EFFECT);
        Bitmap[] made = new Bitmap[6];
        int[] ids = {803, 804, 806, 807, 808, 809};
        for (int k = 0; k < 6; k++) {
            click(ids[k]);
            made[k] = copy(rv().getMBitmapEffect());
            assertTrue("effect " + k, changed(made[k], before) > 0.5);
            for (int j = 0; j < k; j++) assertTrue("effects " + j + "/" + k, changed(made[k], made[j]) > 0.3);
        }
        assertTrue(spread(mean(made[0], BG)) < spread(bg0)); // mild
        assertEquals(0, spread(mean(made[1], SKIN)), 1); // comparison
        assertTrue(sepia(mean(made[2], BG)));
        assertTrue(luma(mean(made[5], SKIN)) - luma(mean(made[5], BG)) > luma(skin0) - luma(bg0)); // default: more contrast
        // sepia in a small circle moved onto the background, accepted: only that spot changes
        click(806);
        seek(833, 20);
        // A drag with a finger travel of (320, 400) must leave the effect point at (160, 200),
        // half that travel. The repeated point is the UP event.
        touch(rv(), 10, 10, 330, 410, 330, 410);
        assertEquals(new PointF(160, 200), rv().getMPointEffectUserMove());
        click(805);
        state(STATE_HOME);
        Bitmap spot = base();
        // Accepting with 805 must make the small patch near the bottom-right sepia, while rows 0
        // to 399 stay within tolerance 2 of before.
        assertTrue(sepia(mean(spot, new Rect(335, 435, 345, 445))));
        assertEquals(0, changed(spot, 0, 0, before, new Rect(0, 0, W, 400), 2), 0);
        // 778 reopens effects, 807 chooses one, and 802 leaves; the base must not change.
        click(778, 807, 802); // back drops the effect
        state(STATE_HOME);
        assertEquals(0, changed(base(), spot), 0);

        // skin styles, each as named; the last one accepted, another cancelled
        click(781);
        state(STATE_STYLE);
        int[] styles = {825, 828, 829, 830, 831};
        // Every style must change more than half the image; the checks inside the loop are keyed
        // by button id.
        for (int id : styles) {
            click(id);
            Bitmap e = rv().getMBitmapEffect();
            float[] s = mean(e, SKIN);
            assertTrue(changed(e, spot) > 0.5);
            if (id == 825) assertTrue(luma(s) > luma(skin0) && s[2] - s[0] > skin0[2] - skin0[0]); // snow
            if (id == 828) assertTrue(s[0] > skin0[0] && s[1] < skin0[1]); // red
            if (id == 829) assertTrue(sepia(mean(e, BG))); // sepia
            if (id == 830 || id == 831) assertTrue(luma(s) > luma(skin0)); // whitening, default
        }
        Bitmap styled = copy(rv().getMBitmapEffect());
        double[] held = hold(754); // hold to compare: the style is hidden while pressed
        assertTrue(held[0] > 0.3);
        assertEquals(0, held[1], 0);
        // 827 accepts the last style shown, so the base equals that style's image.
        click(827);
        state(STATE_HOME);
        assertEquals(0, changed(base(), styled), 0);
        // 825 previews a style and 826 leaves; the base keeps the accepted style.
        click(781, 825, 826);
        assertEquals(0, changed(base(), styled), 0);

        // filters: thumbnails written, each item shows its filter, the strength sets the blend
        click(779);
        state(STATE_FILTER);
        filter.FilterAdapter list = a.getAdapter();
        RecyclerView strip = a.findViewById(2131296513);
        for (int i = 0; i < list.getItemCount(); i++) {
            filter.FilterParams f = list.getItem(i);
            // An item passes if its thumbState is 2 or its thumbnail file is non-empty.
            assertTrue(f.getName(), f.getThumbState() == 2 || new File(f.getThumbPath()).length() > 0);
            tap(strip, i);
            assertEquals(i, list.getSelectedPosition());
            Bitmap e = rv().getMBitmapEffect();
            // The item with uid 1 must leave the image exactly as it was.
            if (f.getUid() == 1) {
                assertEquals(0, changed(e, styled), 0);
                continue;
            }
            float[] s = mean(e, SKIN), b = mean(e, BG), s1 = mean(styled, SKIN), b1 = mean(styled, BG);
            assertTrue(f.getName(), changed(e, styled) > 0.5);
            switch (f.getName()) {
                case "Bright": assertTrue(luma(s) > luma(s1)); break;
                case "Dark": assertTrue(luma(s) < luma(s1)); break;
                case "Contrast": assertTrue(luma(s) - luma(b) > luma(s1) - luma(b1)); break;
                case "Soft": case "Fade": assertTrue(luma(s) - luma(b) < luma(s1) - luma(b1)); break;
                case "Vivid": assertTrue(spread(s) > spread(s1)); break;
                case "Mono": assertEquals(0, spread(s), 2); break;
                case "Sepia": assertTrue(sepia(b)); break;
                case "Warm": assertTrue(s[0] - s[2] > s1[0] - s1[2]); break;
                case "Cool": assertTrue(s[2] - s[0] > s1[2] - s1[0]); break;
                case "Vintage": assertTrue(b[0] - b[2] > b1[0] - b1[2] + 10); break;
                // Any filter name not listed fails the test, so a new filter needs its own case
                // here.
                default: fail(f.getName());
            }
        }
        Bitmap filtered = copy(rv().getMBitmapEffect());
        // With strength 40, applying with 509 must give styled + 0.4 × (filtered − styled) in each
        // channel. For example, a red of 100 styled and 150 filtered must come out as 120, within
        // 2.
        seek(514, 40);
        click(509);
        state(STATE_HOME);
        Bitmap applied = base();
        float[] m0 = mean(styled, BG), m1 = mean(filtered, BG), m = mean(applied, BG);
        for (int k = 0; k < 3; k++) assertEquals(m0[k] + 0.4f * (m1[k] - m0[k]), m[k], 2);
        click(779);
        // Choosing strip position 1 and pressing 508 must leave the base exactly as it was after
        // the apply.
        tap(strip, 1);
        click(508);
        state(STATE_HOME);
        assertEquals(0, changed(base(), applied), 0);
    }

    @Test
    public void saveShareResetAndLeave() throws Exception {
        start();
        back(); // from the start panel, back asks before leaving
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Answering no to the leave question must keep the activity open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        // 753 shows the frame state; the clicks that follow reach home and apply a style, so there
        // is an edit to save.
        click(753);
        state(STATE_FRAME);
        click(822, 781, 828, 827); // home; a skin style, accepted, to have an edit
        Bitmap edited = base();
        assertTrue(changed(edited, target) > 0.5);

        // save: a JPEG row in the gallery with the image and its label strip
        click(753, 823);
        Uri images = Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri saved;
        try (Cursor c = app.getContentResolver().query(images, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("image/jpeg", c.getString(c.getColumnIndexOrThrow(Media.MIME_TYPE)));
            assertTrue(c.getString(c.getColumnIndexOrThrow(Media.DISPLAY_NAME)).matches("IMG_\\d{6}_\\d{6}\\.jpg"));
            saved = Uri.withAppendedPath(images, c.getString(c.getColumnIndexOrThrow(Media._ID)));
        }
        // The saved image is 30 rows taller than the photo, which is the label strip.
        assertEquals(H + 30, read(saved).getHeight());
        // JPEG is lossy, so the comparison skips a 20-pixel margin, uses tolerance 24 and allows
        // up to 5% of pixels to differ.
        assertEquals(0, changed(read(saved), 0, 0, edited, new Rect(20, 20, W - 20, H - 20), 24), 0.05);

        // share: a chooser over ACTION_SEND with the FileProvider uri of the written image
        click(824);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream uri must use the app's provider authority and decode to the edited image
        // under the same loose JPEG comparison.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvitia.face.paste.provider", uri.getAuthority());
        assertEquals(0, changed(read(uri), 0, 0, edited, new Rect(20, 20, W - 20, H - 20), 24), 0.05);

        // reset, confirmed, brings back the start image
        click(822, 752);
        ask = confirm();
        assertEquals(0, changed(rv().getBitmapBase(), target), 0);
        assertEquals(0, changed(rv().getBitmapDraw(), 0, 0, target, ALL, 2), 0);

        // back from home asks; yes leaves
        back();
        // Pressing back must show a new dialog, not the reset one still returned by the last
        // lookup.
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirm();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cacheRestoresTheLastCommitButNotAcrossAReset() throws Exception {
        start();
        ViewModelMain vm = a.getViewModel();
        // The snapshot is taken first, then the base is painted red; restoring must bring back the
        // photo.
        vm.prepareCache(a);
        new Canvas(rv().getBitmapBase()).drawColor(Color.RED);
        vm.restoreCache(a);
        assertEquals(0, changed(rv().getBitmapBase(), target), 0);
        assertEquals(0, changed(rv().getBitmapDraw(), 0, 0, target, ALL, 2), 0); // shown again too
        // a snapshot of an edit made before a reset is not written into the reloaded photo
        new Canvas(rv().getBitmapBase()).drawColor(Color.RED);
        // This snapshot holds the red base, and the reset comes after it, so restoring must keep
        // the reloaded photo.
        vm.prepareCache(a);
        click(752);
        confirm();
        vm.restoreCache(a);
        assertEquals(0, changed(rv().getBitmapBase(), target), 0);
    }

    @Test
    public void regionRectsClampToTheImageAndStrokeBoundsGrowAndClamp() {
        // The shift moves the face past the left and bottom edges; region 6's crop rect must stop
        // at x 0 and at y H − 1.
        face.translate(new PointF(-120, 150)); // the face partly off the left and bottom edges
        Rect r = FaceLandmarkUtil.getFaceCropRect(6, face, W, H);
        assertEquals(0, r.left);
        assertEquals(H - 1, r.bottom);

        StrokeBuffer brush = new StrokeBuffer();
        Matrix view = new Matrix();
        view.setScale(2, 2);
        view.postTranslate(10, 20); // bitmap point (x, y) is at view (2x + 10, 2y + 20)
        // addPoint takes view coordinates and the view matrix. With x = (vx − 10) / 2 and y = (vy
        // − 20) / 2, (110, 220) maps to the bitmap point (50, 100), and (190, 220) maps to (90,
        // 100).
        brush.addPoint(110, 220, view);
        brush.addPoint(190, 220, view);
        brush.closeStroke(); // two points enclose nothing
        assertEquals(0, brush.pathCount());
        // Closing with two points kept them, so these two points complete the square
        // (50,100)-(90,140), which becomes the single path.
        brush.addPoint(190, 300, view);
        brush.addPoint(110, 300, view);
        brush.closeStroke();
        brush.resetStroke();
        assertEquals(1, brush.pathCount());
        // The 40 by 40 box grows to 56 by 56 about its centre (70, 120), giving 70 ± 28 and 120 ±
        // 28.
        assertEquals(new Rect(42, 92, 98, 148), brush.computeBounds(1.4f, 200, 200)); // (50,100)-(90,140) grown 1.4 times
        Bitmap mask = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888);
        // The offset (−42, −92) puts the grown box's corner at the mask's origin, so (28, 28) is
        // the box centre and must be opaque.
        brush.drawMask(new Canvas(mask), -42, -92);
        assertEquals(255, alpha(mask, 28, 28));
        assertEquals(0, alpha(mask, 4, 4));
        // These view points map to the bitmap triangle (0,0), (20,0), (20,20).
        for (float[] p : new float[][]{{10, 20}, {50, 20}, {50, 60}}) brush.addPoint(p[0], p[1], view);
        brush.closeStroke(); // a second area at the bitmap's corner: the box is clamped to the bitmap
        // The union of both areas is (0,0)-(90,140). Grown 1.4 times about (45, 70), it becomes
        // (−18,−28)-(108,168), which the 100 by 300 bitmap clamps to the asserted rect.
        assertEquals(new Rect(0, 0, 100, 168), brush.computeBounds(1.4f, 100, 300));
    }

    /** Answers yes to the dialog shown. */
    AlertDialog confirm() throws Exception {
        // The dialog is returned so that callers can check that a later dialog is a different one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    Bitmap read(Uri uri) throws Exception {
        // Decodes through the content resolver, so this works for both the MediaStore uri and the
        // FileProvider uri.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Taps item i of the filter strip. */
    void tap(RecyclerView strip, int i) throws Exception {
        // Scrolling and idling lay out item i; without that layout, findViewByPosition can return
        // null for an item off screen.
        strip.scrollToPosition(i);
        ShadowLooper.idleMainLooper();
        View item = strip.getLayoutManager().findViewByPosition(i);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        // The coordinates are in the strip's own frame, and the two equal pairs make a tap.
        touch(strip, x, y, x, y);
        idle();
    }

    /** Width of the opaque part of a layer's middle row. */
    static int width(Bitmap layer) {
        int n = 0;
        // This counts every pixel with alpha above 128 in the middle row, not a single contiguous
        // run.
        for (int x = 0; x < layer.getWidth(); x++) if (alpha(layer, x, layer.getHeight() / 2) > 128) n++;
        return n;
    }
}
