/*
 * Loads native-lib and calls HamProcessing, taken from AppGlobals, on small drawn images: a warm
 * face on blue as the target, a cool pale face on grey as the source, and ALPHA_8 masks. The tests
 * check the mask bounding box, two paste modes, the outline and the alpha cut-out, the effect
 * codes, and the table filter with its preview file. Pixel arrays are row-major, so point (x,y) is
 * at index y*W+x.
 */
package com.velvitia.face.paste;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velvitia.face.paste.util.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** native-lib through HamProcessing, as the result screen calls it, on drawn images. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    /**
     * Side of every square test image; eye, skin and edge indices are computed from it.
     */
    static final int W = 120;
    final HamProcessing hp = AppGlobals.getProcessing();

    @Before
    public void load() {
        // Runs before each test; later loads of an already loaded library in the same process do
        // nothing.
        System.loadLibrary("native-lib"); // as PicSelectActivity's companion does
    }

    static Bitmap img(int bg, int face, float inset) {
        Bitmap b = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(bg);
        Paint p = new Paint();
        p.setColor(face);
        // The face oval is inset on every side but reaches 8 px lower at the bottom. Eyes are
        // centred at (48,52) and (72,52), and the mouth spans 50..70 × 78..82.
        c.drawOval(inset, inset, W - inset, W - inset + 8, p);
        p.setColor(Color.rgb(40, 30, 30)); // eyes and mouth
        c.drawCircle(48, 52, 5, p);
        c.drawCircle(72, 52, 5, p);
        c.drawRect(50, 78, 70, 82, p);
        return b;
    }

    /** target: a warm face on a plain blue photo; source: a cool pale face on grey */
    static Bitmap target() { return img(Color.rgb(90, 130, 180), Color.rgb(215, 165, 130), 15); }
    static Bitmap source() { return img(Color.rgb(70, 70, 70), Color.rgb(150, 185, 215), 22); }

    static Bitmap mask(float l, float t, float r, float b, boolean oval) {
        Bitmap m = Bitmap.createBitmap(W, W, Bitmap.Config.ALPHA_8);
        Paint p = new Paint();
        // A default Paint is opaque, so drawn mask pixels have alpha 255 and the rest 0. A
        // zero-size rectangle draws nothing and leaves an empty mask.
        if (oval) new Canvas(m).drawOval(l, t, r, b, p);
        else new Canvas(m).drawRect(l, t, r, b, p);
        return m;
    }

    static int[] px(Bitmap b) {
        int[] a = new int[b.getWidth() * b.getHeight()];
        b.getPixels(a, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    /**
     * Integer luma with 299/587/114 weights, range 0..255.
     */
    static int luma(int c) { return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000; }

    /**
     * Sum of the absolute R, G and B differences, range 0..765.
     */
    static int dist(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    static double mean(int[] a, java.util.function.IntUnaryOperator f) {
        return Arrays.stream(a).map(f).average().getAsDouble();
    }

    @Test
    public void boundingRectOfDrawnMaskAndZerosWhenEmpty() {
        // The result is x, y, width, height: 20, 30, 70-20=50, 90-30=60. An empty mask gives four
        // zeros.
        assertArrayEquals(new int[]{20, 30, 50, 60}, hp.getBoundingRect(mask(20, 30, 70, 90, false)));
        assertArrayEquals(new int[4], hp.getBoundingRect(mask(0, 0, 0, 0, false)));
    }

    @Test
    public void pasteTakesSourceDetailAndBlendsIntoTargetAtEdge() {
        Bitmap dst = target(), src = source(), m = mask(30, 30, 90, 90, true);
        int[] t = px(dst), s = px(src), mk = px(m);
        // Pastes with the mask centred at (60,60) and returns a positive count when something was
        // pasted.
        assertTrue(hp.ProcessPaste(dst, src, m, W / 2, W / 2) > 0);
        int[] r = px(dst);
        for (int i = 0; i < r.length; i++)
            if (Color.alpha(mk[i]) == 0) assertEquals("outside untouched at " + i, t[i], r[i]);
        // eye is the left eye centre, skin is (60,62) between the eyes and the mouth, and edge is
        // (31,60), just inside the mask oval's left side.
        int eye = 52 * W + 48, skin = 62 * W + 60, edge = 60 * W + 31;
        // inside: the source's detail (eye against skin) survives
        assertEquals(luma(s[skin]) - luma(s[eye]), luma(r[skin]) - luma(r[eye]), 20);
        // the source's colour is pulled toward the target's light: at the seam and in the middle
        assertTrue(dist(s[edge], t[edge]) > 100);
        assertTrue("seam " + Integer.toHexString(r[edge]), dist(r[edge], t[edge]) < 40);
        assertTrue(dist(r[skin], t[skin]) < dist(s[skin], t[skin]) / 2);
        // an empty mask pastes nothing
        Bitmap d2 = target();
        assertEquals(0, hp.ProcessPaste(d2, source(), mask(0, 0, 0, 0, false), W / 2, W / 2));
        assertArrayEquals(t, px(d2));
    }

    @Test
    public void hlsPastePullsSourceColoursTowardTarget() {
        Bitmap dst = target(), src = source(), m = mask(30, 30, 90, 90, true);
        int[] t = px(dst), s = px(src), mk = px(m);
        // Same mask and centre as the paste test, but with the hue-based paste.
        hp.ProcessHLSPaste(dst, src, m, W / 2, W / 2);
        int[] r = px(dst);
        for (int i = 0; i < r.length; i++)
            if (Color.alpha(mk[i]) == 0) assertEquals(t[i], r[i]);
        int skin = 62 * W + 60, eye = 52 * W + 48;
        float[] hr = new float[3], ht = new float[3], hs = new float[3];
        Color.colorToHSV(r[skin], hr);
        Color.colorToHSV(t[skin], ht);
        Color.colorToHSV(s[skin], hs);
        // The hue at the skin point must end within 15° of the target and must have been more than
        // 100° from the source.
        assertTrue("hue " + hr[0], Math.abs(hr[0] - ht[0]) < 15 && Math.abs(hr[0] - hs[0]) > 100);
        assertTrue(dist(r[skin], t[skin]) < dist(s[skin], t[skin]) / 3);
        assertTrue("eye stays dark", luma(r[eye]) < luma(r[skin]) - 60);
    }

    @Test
    public void outlineDrawsBorderInsideMaskAndAlphaMaskCutsOut() {
        Bitmap src = source(), m = mask(30, 30, 90, 90, true);
        int[] s = px(src), mk = px(m);
        int y = 60, x0 = 0;
        while (Color.alpha(mk[y * W + x0]) == 0) x0++;
        hp.ProcessOutlinePaste(src, m);
        int[] r = px(src);
        assertTrue("dark line", luma(r[y * W + x0]) < 60);
        // Two pixels inside the border become white, so the line is thin. The interior and the
        // outside keep their colours.
        assertEquals(Color.WHITE, r[y * W + x0 + 2]);
        assertEquals(s[62 * W + 60], r[62 * W + 60]);
        assertEquals(s[5 * W + 5], r[5 * W + 5]);
        hp.applyAlphaMask(src, m);
        r = px(src);
        assertEquals(0, Color.alpha(r[5 * W + 5]));
        // After applyAlphaMask, pixels outside the mask, including the one just left of the
        // border, have alpha 0. Inside, the colour is kept and the pixel is fully opaque.
        assertEquals(0, Color.alpha(r[y * W + x0 - 1]));
        assertEquals(255, Color.alpha(r[62 * W + 60]));
        assertEquals(s[62 * W + 60], r[62 * W + 60]);
    }

    static int[] fx(int type, int p1) {
        Bitmap b = target();
        // Runs on a fresh target each time, with the last argument 0, so outputs are independent.
        AppGlobals.getProcessing().EffectProcess(b, type, p1, 0);
        return px(b);
    }

    @Test
    public void effectsAndSkinStylesEachChangeThePictureTheirOwnWay() {
        int[] o = px(target());
        // Each code pair must change the picture and must differ from every earlier output.
        int[][] codes = {{1, 0}, {2, 3}, {5, 0}, {9, 0}, {1000, 0}, {1001, 0}, {1002, 0}, {1003, 0},
                {2000, 5}, {2000, 10}, {2000, 15}, {2000, 16}, {2000, 17}};
        int[][] out = new int[codes.length][];
        for (int i = 0; i < codes.length; i++) {
            out[i] = fx(codes[i][0], codes[i][1]);
            assertFalse("unchanged " + Arrays.toString(codes[i]), Arrays.equals(o, out[i]));
            for (int j = 0; j < i; j++)
                assertFalse(Arrays.toString(codes[i]) + " = " + Arrays.toString(codes[j]), Arrays.equals(out[i], out[j]));
        }
        // Code 9 makes every pixel's red ≥ green ≥ blue.
        assertTrue(Arrays.stream(fx(9, 0)).allMatch(c -> Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c)));
        int[] cmp = fx(1002, 0);
        // Code 1002 makes the image fully grey and darker on average.
        assertTrue(Arrays.stream(cmp).allMatch(c -> Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c)));
        assertTrue(mean(cmp, NativeTest::luma) < mean(o, NativeTest::luma));
        for (int style : new int[]{5, 17}) // snow, whitening
            assertTrue(mean(fx(2000, style), NativeTest::luma) > mean(o, NativeTest::luma) + 10);
        java.util.function.IntUnaryOperator redness = c -> Color.red(c) - Color.green(c);
        assertTrue(mean(fx(2000, 10), redness) > mean(o, redness) + 5);
        // sharpen and CLAHE raise local contrast
        java.util.function.ToIntFunction<int[]> grad = a -> {
            int g = 0;
            // Sums luma steps between neighbouring entries in row-major order, including the step
            // across each row boundary.
            for (int i = 1; i < a.length; i++) g += Math.abs(luma(a[i]) - luma(a[i - 1]));
            return g;
        };
        assertTrue(grad.applyAsInt(fx(1, 0)) > grad.applyAsInt(o) * 1.2);
        assertTrue(grad.applyAsInt(fx(2, 3)) > grad.applyAsInt(o));
    }

    @Test
    public void tableFilterWritesDstAndPreviewFile() throws Exception {
        Bitmap src = target(), dst = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
        int[] s = px(src), inv = new int[256], id = new int[256], gain = new int[256], uv = new int[256];
        // Four 256-entry tables: the first inverts, the second and fourth are identity, and the
        // third is a constant 256.
        for (int i = 0; i < 256; i++) { inv[i] = 255 - i; id[i] = i; gain[i] = 256; uv[i] = i; }
        hp.applyFilter(src, dst, inv, id, gain, uv);
        int[] d = px(dst);
        assertArrayEquals("src untouched", s, px(src));
        // Every 37th pixel's luma must be inverted within 4.
        for (int i = 0; i < s.length; i += 37) assertEquals(255 - luma(s[i]), luma(d[i]), 4);
        // With the third table all zero, the output is grey, as the next assertion requires.
        Arrays.fill(gain, 0); // no chroma: grey
        hp.applyFilter(src, dst, id, id, gain, uv);
        assertTrue(Arrays.stream(px(dst)).allMatch(c -> dist(c, Color.rgb(luma(c), luma(c), luma(c))) <= 3));
        File dir = Files.createTempDirectory("pv").toFile();
        Arrays.fill(gain, 256);
        // The preview is written to prefix + code + ".jpg", here dir/pv_1005.jpg, using the same
        // inverting tables as dst.
        hp.makeFilterPreview(src, dir + "/pv_", 1005, inv, id, gain, uv);
        byte[] jpg = Files.readAllBytes(new File(dir, "pv_1005.jpg").toPath());
        Bitmap j = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertNotNull(j);
        assertEquals(W, j.getWidth());
        assertEquals(W, j.getHeight());
        // A corner pixel of the decoded preview must be within 20 of dst from the first inversion,
        // which allows for JPEG loss.
        assertTrue(dist(px(j)[5 * W + 5], d[5 * W + 5]) < 20);
    }
}
