/*
 * Robolectric tests drive the in-app gallery (HGalleryActivity), CropActivity, and the
 * CropOverlay, GeometryUtils and FileUtil helpers underneath them. Every photo is a synthetic
 * gradient, so the red and blue of any decoded pixel give back its source coordinates;
 * assertCropOf uses this to check that a saved JPEG holds exactly the expected region. Loading
 * happens off the main thread, so the UI tests poll with idleUntil, which drains the main looper
 * until a condition holds. tearDown clears the injected face list and resets Glide so no state
 * carries into the next test.
 */
package com.velvitia.face.paste;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.velvitia.face.paste.fragment.HPhotoView;
import com.velvitia.face.paste.util.AppGlobals;
import com.velvitia.face.paste.util.FileUtil;
import com.velvitia.face.paste.util.GeometryUtils;
import com.velvitia.face.paste.util.hgallery.CropOverlay;
import com.velvitia.face.paste.util.hgallery.PhotoFragment;
import com.velvitia.face.paste.util.hgallery.facepoint.FacePointFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** In-app gallery (tabs, folders, crop, save), photo mode, CropActivity and the crop rules under them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Shared application context; every test photo and output file lives in its private files dir.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the face list that photoModeGoesStraightToCropAroundTheFace injects, so later
        // tests see no detected face.
        FaceDetection.setFacesForTesting(null);
        Glide.tearDown();
    }

    /** A w×h photo whose red grows with x and blue with y, so any pixel tells where it came from. */
    private static Bitmap gradient(int w, int h) {
        // ARGB_8888 keeps the exact colours that setPixel writes until the bitmap is compressed.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, Color.rgb(255 * x / (w - 1), 40, 255 * y / (h - 1)));
        return b;
    }

    private File photoFile(String name, int w, int h) throws Exception {
        // Writes through FileUtil.saveJpeg, the same path the app uses.
        File f = new File(app.getFilesDir(), name);
        FileUtil.saveJpeg(f.getPath(), gradient(w, h));
        return f;
    }

    /** Inserts a JPEG into the MediaStore in the top-level folder (DCIM, Pictures). */
    private void addToMediaStore(String folder, int w, int h, long modified) throws Exception {
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        // The name is built from modified, so each call needs a distinct timestamp to get a
        // distinct file.
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + modified + ".jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the *1000. The tests
        // order photos by these values (100, 200, 300).
        v.put(MediaStore.Images.Media.DATE_TAKEN, modified * 1000);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // The row is inserted first; its pixels are then written through the returned Uri.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = cr.openOutputStream(uri)) {
            gradient(w, h).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // Wall-clock deadline of 20 s, after which the test fails and names the condition it was
        // waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only main-thread work already posted. The 20 ms sleep gives background
            // loaders and Glide time to post their results before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and metaState is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tapItem(RecyclerView rv, int pos) {
        // findViewByPosition returns only a laid-out child, so pos must be on screen, or the next
        // line throws a NullPointerException.
        View c = rv.getLayoutManager().findViewByPosition(pos);
        // getLeft and getTop are relative to the RecyclerView, so this is the cell's centre in the
        // coordinates that rv.dispatchTouchEvent expects.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_UP, x, y);
        // Runs the click handling that the DOWN/UP pair posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The image view shows a loaded photo (a bitmap in the gradient's colours), not the placeholder. */
    private static boolean showsPhoto(View cell, int id) {
        ImageView iv = cell.findViewById(id);
        // Anything other than a BitmapDrawable, such as a placeholder, counts as not loaded.
        if (!(iv.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The centre of any gradient photo, cropped or scaled around its middle, has red and blue
        // near 128 and green near 40. A blank or differently coloured image fails at least one of
        // these bounds.
        return Math.abs(Color.red(c) - 128) < 40 && Math.abs(Color.blue(c) - 128) < 40 && Color.green(c) < 80;
    }

    /**
     * The JPEG at path is the area src (in a gradient photo of srcW×srcH) scaled: same shape, and
     * sampled pixels have the colours of the matching source pixels.
     */
    private static Bitmap assertCropOf(String path, RectF src, int srcW, int srcH) {
        Bitmap out = BitmapFactory.decodeFile(path);
        assertNotNull("no JPEG at " + path, out);
        // The aspect ratio must match within 0.03, which allows for rounding to whole pixels.
        assertEquals("shape", src.width() / src.height(), out.getWidth() / (float) out.getHeight(), 0.03f);
        for (float fx : new float[]{0.05f, 0.5f, 0.95f})
            for (float fy : new float[]{0.05f, 0.5f, 0.95f}) {
                // Samples a 3×3 grid at 5%, 50% and 95% of the output and maps each point back
                // into src.
                int c = out.getPixel((int) (fx * out.getWidth()), (int) (fy * out.getHeight()));
                float sx = src.left + fx * src.width(), sy = src.top + fy * src.height();
                // Worked example: src (120,160,480,640) in 600×800 at fx=0.5 gives sx=300, so
                // expected red is 255*300/599≈128. The tolerance of 10 absorbs JPEG loss and
                // resampling.
                assertEquals("red at " + fx + "," + fy, 255 * sx / (srcW - 1), Color.red(c), 10);
                assertEquals("blue at " + fx + "," + fy, 255 * sy / (srcH - 1), Color.blue(c), 10);
            }
        return out;
    }

    private static Fragment shownIn(HGalleryActivity a) {
        // gallery_root holds whichever step is current: the gallery tabs, PhotoFragment or
        // FacePointFragment.
        return a.getSupportFragmentManager().findFragmentById(R.id.gallery_root);
    }

    @Test
    public void galleryShowsTabsAndFoldersThenCropsTappedPhotoAndOpensFacePoints() throws Exception {
        // The modification times (100, 200, 300) set the newest-first order that the folder and
        // grid assertions rely on.
        addToMediaStore("DCIM", 800, 600, 100);
        addToMediaStore("DCIM", 600, 800, 200);
        addToMediaStore("Pictures", 640, 480, 300);
        File out = new File(app.getFilesDir(), "crop.jpg");
        // As PicSelectActivity opens the in-app picker: the save path under "gSavePath".
        Intent intent = new Intent(app, HGalleryActivity.class).putExtra("gSavePath", out.getPath());
        // setup() takes the activity through create, start and resume.
        HGalleryActivity a = Robolectric.buildActivity(HGalleryActivity.class, intent).setup().get();

        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("All photos", tabs.getTabAt(0).getText());
        assertEquals("Folders", tabs.getTabAt(1).getText());
        // The picker opens on the Folders tab (position 1), not on All photos.
        assertEquals(1, tabs.getSelectedTabPosition());

        RecyclerView folders = a.findViewById(R.id.fileList);
        // Waits until both rows also show loaded thumbnails, not merely until they exist.
        idleUntil("folder rows with thumbnails", () -> folders.getChildCount() == 2
                && showsPhoto(folders.getChildAt(0), R.id.thumbnail) && showsPhoto(folders.getChildAt(1), R.id.thumbnail));
        // Newest first: Pictures (300) then DCIM (200, 100).
        assertEquals("Pictures", ((TextView) folders.getChildAt(0).findViewById(R.id.bucket_name)).getText().toString());
        assertEquals("DCIM", ((TextView) folders.getChildAt(1).findViewById(R.id.bucket_name)).getText().toString());

        ViewPager2 pager = a.findViewById(R.id.viewPager);
        // The all-photos grid is created only once its page is shown, so the condition below first
        // checks for null.
        pager.setCurrentItem(0, false);
        idleUntil("all-photos grid", () -> {
            RecyclerView rv = a.findViewById(R.id.rv);
            // Three photos in total across both folders.
            if (rv == null || rv.getChildCount() != 3) return false;
            for (int i = 0; i < 3; i++) if (!showsPhoto(rv.getChildAt(i), R.id.photo)) return false;
            return true;
        });
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();

        // A folder opens its photos behind the "back" cell 0; cell 0 returns to the folder list.
        RecyclerView grid = a.findViewById(R.id.mediaGrid);
        // Row 1 is DCIM. Its grid has three cells: the back cell 0 plus two photos, so only cells
        // 1 and 2 must show a photo.
        folders.getChildAt(1).performClick();
        idleUntil("DCIM grid", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3
                && showsPhoto(grid.getChildAt(1), R.id.photo) && showsPhoto(grid.getChildAt(2), R.id.photo));
        tapItem(grid, 0);
        // The back cell swaps visibility within the same screen: the grid is GONE and the folder
        // list is VISIBLE again.
        idleUntil("back to folders", () -> grid.getVisibility() == View.GONE && folders.getVisibility() == View.VISIBLE);

        folders.getChildAt(1).performClick();
        idleUntil("DCIM grid again", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
        tapItem(grid, 1); // the 600×800 photo (newest in DCIM)
        // Ready means the fragment has swapped, the crop rectangle has been computed and the view
        // model is no longer busy, because confirming earlier would race the load.
        idleUntil("crop shown", () -> shownIn(a) instanceof PhotoFragment && a.findViewById(R.id.photoview) != null
                && ((HPhotoView) a.findViewById(R.id.photoview)).getMRectCrop() != null && !a.getViewModel().isBusy());
        RectF r = ((HPhotoView) a.findViewById(R.id.photoview)).getMRectCrop();
        // A left and top above 0 show that the default crop is inset, not the whole photo.
        assertTrue("crop rectangle inside the photo: " + r, r.left > 0 && r.top > 0 && r.width() > 0);

        a.findViewById(R.id.btn_confirm).performClick();
        // Confirm writes the crop to gSavePath before moving on. For 600×800, the middle 60% is x
        // 120..480 (20%..80% of 600) and y 160..640 (20%..80% of 800).
        idleUntil("face-point step", () -> shownIn(a) instanceof FacePointFragment);
        // No face: the default rectangle, the middle 60% of each side.
        assertCropOf(out.getPath(), new RectF(120, 160, 480, 640), 600, 800);
    }

    @Test
    public void albumBelowApi33OpensTheGalleryWhichWorksAgainAfterTheCropIsLeft() throws Exception {
        addToMediaStore("DCIM", 800, 600, 100);
        addToMediaStore("Pictures", 640, 480, 300);
        // Forces the pre-33 code path in PicSelectActivity. The static field outlives this test,
        // so the finally block sets it back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // Grants the storage read permission before the album button is pressed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            PicSelectActivity main = Robolectric.buildActivity(PicSelectActivity.class).setup().get();
            main.findViewById(R.id.btnAlbum).performClick();
            // The gallery is built from the very intent PicSelectActivity started, so it receives
            // the extras that activity sets.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(HGalleryActivity.class.getName(), intent.getComponent().getClassName());
            HGalleryActivity a = Robolectric.buildActivity(HGalleryActivity.class, intent).setup().get();

            // Folders → DCIM → a photo → crop → Close, twice; the second time from the folder list
            // that the grid's back cell brings back.
            for (int round = 0; round < 2; round++) {
                // In the second round the grid from round one is still shown, and its back cell 0
                // must bring the folder list back.
                if (round == 1) {
                    idleUntil("grid kept", () -> a.findViewById(R.id.mediaGrid).getVisibility() == View.VISIBLE);
                    tapItem(a.findViewById(R.id.mediaGrid), 0);
                }
                idleUntil("folder list", () -> ((RecyclerView) a.findViewById(R.id.fileList)).getChildCount() == 2);
                ((RecyclerView) a.findViewById(R.id.fileList)).getChildAt(1).performClick();
                // Here DCIM holds one photo, so its grid has two cells: the back cell and that
                // photo.
                idleUntil("DCIM grid", () -> ((RecyclerView) a.findViewById(R.id.mediaGrid)).getChildCount() == 2);
                tapItem(a.findViewById(R.id.mediaGrid), 1);
                idleUntil("crop shown", () -> shownIn(a) instanceof PhotoFragment && !a.getViewModel().isBusy());
                a.findViewById(R.id.btn_close).performClick();
                // Close must rebuild the gallery UI; its tab layout reappearing marks the gallery
                // as shown.
                idleUntil("gallery back", () -> a.findViewById(R.id.tabLayout) != null);
            }

            // From All photos, Back on the crop: tab and page agree, and a tap on Folders shows it.
            ((ViewPager2) a.findViewById(R.id.viewPager)).setCurrentItem(0, false);
            // Only two photos were inserted for this test.
            idleUntil("all-photos grid", () -> a.findViewById(R.id.rv) != null
                    && ((RecyclerView) a.findViewById(R.id.rv)).getChildCount() == 2);
            tapItem(a.findViewById(R.id.rv), 0);
            idleUntil("crop shown", () -> shownIn(a) instanceof PhotoFragment && !a.getViewModel().isBusy());
            // System Back leaves the crop the same way Close does.
            a.getOnBackPressedDispatcher().onBackPressed();
            idleUntil("gallery back", () -> a.findViewById(R.id.tabLayout) != null);
            TabLayout tabs = a.findViewById(R.id.tabLayout);
            assertEquals(0, ((ViewPager2) a.findViewById(R.id.viewPager)).getCurrentItem());
            // After returning, the tab and the pager must both sit on All photos. Selecting the
            // Folders tab must then move the pager, which shows the two stay linked.
            assertEquals(0, tabs.getSelectedTabPosition());
            tabs.getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ((ViewPager2) a.findViewById(R.id.viewPager)).getCurrentItem());
        } finally {
            // Restored even when an assertion fails, so later tests do not run with SDK_INT 32.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void photoModeGoesStraightToCropAroundTheFace() throws Exception {
        File src = photoFile("src.jpg", 200, 260);
        File out = new File(app.getFilesDir(), "face.jpg");
        // Injects one detected face, box x 50..110 and y 80..140 (60×60), in place of real
        // detection.
        FaceDetection.setFacesForTesting(Collections.singletonList(
                new Face(new Rect(50, 80, 110, 140), Collections.emptyList())));
        Intent intent = new Intent(app, HGalleryActivity.class).setData(Uri.fromFile(src))
                .putExtra("gSavePath", out.getPath()).putExtra("start_mode", 1);
        HGalleryActivity a = Robolectric.buildActivity(HGalleryActivity.class, intent).setup().get();
        // start_mode 1 with a data Uri skips the gallery: the crop is shown at once and no tab
        // layout exists.
        assertTrue(shownIn(a) instanceof PhotoFragment);
        assertNull(a.findViewById(R.id.tabLayout));

        HPhotoView pv = a.findViewById(R.id.photoview);
        idleUntil("crop ready", () -> pv.getMRectCrop() != null && !a.getViewModel().isBusy());
        // The face box widened 1.5×, heightened 2×, centred and raised by 1/20 of its height.
        assertEquals(new RectF(35, 44, 125, 164), pv.getMRectCrop());

        // The photo unreadable when the crop is saved: the screen is free again for the next tap.
        File hidden = new File(src.getPath() + ".hidden");
        // Hides the source file and clears Glide's disk cache, so the save cannot read the photo
        // from anywhere. Glide requires clearDiskCache off the main thread, hence the joined
        // thread.
        assertTrue(src.renameTo(hidden));
        Thread clear = new Thread(() -> Glide.get(app).clearDiskCache());
        clear.start();
        clear.join();
        a.findViewById(R.id.btn_confirm).performClick();
        // The busy flag is set as soon as confirm is clicked, before the save finishes.
        assertTrue(a.getViewModel().isBusy());
        idleUntil("failed save ends", () -> !a.getViewModel().isBusy());
        // A failed save leaves the crop step on screen rather than advancing.
        assertTrue(shownIn(a) instanceof PhotoFragment);
        // Puts the file back so the second confirm can succeed.
        assertTrue(hidden.renameTo(src));

        a.findViewById(R.id.btn_confirm).performClick();
        idleUntil("face-point step", () -> shownIn(a) instanceof FacePointFragment);
        Bitmap b = assertCropOf(out.getPath(), new RectF(35, 44, 125, 164), 200, 260);
        // The 90 px crop is saved at its own width, 90.
        assertEquals(90, b.getWidth());
    }

    @Test
    public void cropActivityWritesTheMovedCropToOutPathAndFinishesOk() throws Exception {
        File src = photoFile("src.jpg", 800, 600);
        File out = new File(app.getFilesDir(), "out.jpg");
        Intent intent = new Intent(app, CropActivity.class).setData(Uri.fromFile(src))
                .putExtra("g_outpath", out.getPath());
        // CropActivity reads the source from the intent data and the output path from "g_outpath".
        CropActivity a = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        HPhotoView pv = a.findViewById(R.id.photoView);
        idleUntil("crop ready", () -> pv.getMRectCrop() != null && !a.getBusy());
        // Preview: the photo fitted to the output size; the rectangle the middle 60%.
        int side = AppGlobals.getOutSizeForPref(a);
        Point preview = GeometryUtils.fitToSide(800, 600, side);
        RectF r0 = pv.getMRectCrop();
        // The initial rectangle is the middle 60% of the preview, with each edge rounded to whole
        // pixels.
        assertEquals(new RectF(Math.round(preview.x * 0.2f), Math.round(preview.y * 0.2f),
                Math.round(preview.x * 0.8f), Math.round(preview.y * 0.8f)), r0);

        // A drag inside the rectangle moves it (size kept), right twice as far as down.
        float cx = pv.getWidth() / 2f, cy = pv.getHeight() / 2f;
        // Screen movement is converted into preview units at some scale, so only the 2:1 ratio of
        // 30 to 15 and a move of more than 10 are checked.
        touch(pv, MotionEvent.ACTION_DOWN, cx, cy);
        touch(pv, MotionEvent.ACTION_MOVE, cx + 30, cy + 15);
        touch(pv, MotionEvent.ACTION_UP, cx + 30, cy + 15);
        RectF r = pv.getMRectCrop();
        assertEquals(r0.width(), r.width(), 1);
        assertEquals(r0.height(), r.height(), 1);
        assertTrue("moved: " + r, r.left - r0.left > 10);
        assertEquals(2f, (r.left - r0.left) / (r.top - r0.top), 0.25f);

        a.findViewById(R.id.btnApply).performClick();
        idleUntil("saved and finished", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // k maps preview coordinates to source pixels. For example, if side were 400, the preview
        // would be 400×300 and k=2.
        float k = 800f / preview.x;
        Bitmap b = assertCropOf(out.getPath(), new RectF(r.left * k, r.top * k, r.right * k, r.bottom * k), 800, 600);
        // The saved JPEG's width equals the output size from the preference.
        assertEquals(side, b.getWidth(), 1);
    }

    @Test
    public void cropOverlayHandlesMinimumSizeBoundsAndSelectAll() {
        // Screen = 2 × bitmap + 10: a 400×300 bitmap; the crop starts at the middle 60%.
        Matrix m = new Matrix();
        // Screen = 2 × bitmap + 10. For example, bitmap point (320,240) is screen point (650,490).
        m.setScale(2, 2);
        m.postTranslate(10, 10);
        CropOverlay o = new CropOverlay(400, 300);
        assertRect(80, 60, 320, 240, o.getCropRect());

        // Bottom-right corner: 60×40 screen px are 30×20 bitmap px; each move restarts from the
        // rectangle at touch-down.
        drag(o, m, 320, 240, 100, 100);
        // This move replaces the previous 100,100 rather than adding to it. Screen 60,40 is bitmap
        // 30,20, so the corner moves from 320,240 to 350,260.
        o.updateOnTouchMove(m, 60, 40);
        assertRect(80, 60, 350, 260, o.getCropRect());
        // saveBaseRect commits the result before the next handle is picked.
        o.saveBaseRect();
        // Top edge handle: only the top moves, stopped at the bitmap edge.
        drag(o, m, 215, 60, 0, -400);
        // -400 screen px is -200 bitmap px: 60-200 would be -140, so the top stops at 0.
        assertRect(80, 0, 350, 260, o.getCropRect());
        o.saveBaseRect();
        // Left edge past the right one: the width stays at the 15% minimum, the right edge fixed.
        drag(o, m, 80, 130, 2000, 0);
        // The minimum width is 15% of 400, which is 60, so the left edge stops at 350-60=290.
        assertRect(290, 0, 350, 260, o.getCropRect());
        o.saveBaseRect();
        // Right edge past the bitmap: clamped to the last pixel.
        drag(o, m, 350, 130, 400, 0);
        assertEquals(399f, o.getCropRect().right, 0f);
        o.saveBaseRect();
        // Touching inside (no handle) moves the whole rectangle and keeps it inside.
        drag(o, m, 340, 150, -2000, 2000);
        // The 109×260 rectangle is pushed to the left and bottom limits: x 0..109, and y 40..300
        // with its height kept.
        assertRect(0, 40, 109, 300, o.getCropRect());
        o.saveBaseRect();
        // Pinch: grows by half the span on each side; shrinking stops at the minimum.
        o.scaleRect(m, 20);
        // A span of 20 screen px is 10 bitmap px, giving 5 per side: left stays at 0, right
        // becomes 114, top 35, and bottom 305 is clamped to 299.
        assertRect(0, 35, 114, 299, o.getCropRect());
        o.scaleRect(m, -1000);
        // The minimum of 60×45 is 15% of 400 and of 300.
        assertEquals(60f, o.getCropRect().width(), 0.01f);
        assertEquals(45f, o.getCropRect().height(), 0.01f);

        // Select all, then the previous rectangle back.
        RectF before = new RectF(o.getCropRect());
        o.toggleSavedRect();
        // Select all covers every pixel, from 0,0 to the last pixel at 399,299.
        assertEquals(new Rect(0, 0, 399, 299), o.getCropRectPixels());
        o.toggleSavedRect();
        assertEquals(before, o.getCropRect());

        // A face box is widened 1.5×, heightened 2×, raised by 1/20 and kept inside the bitmap.
        o.setRectCentered(100, 100, 100, 80);
        // The arguments act as left, top, width and height: box 100..200 × 100..180 with centre
        // (150,140). Width 150 gives 75..225. Height 160, raised by 160/20=8 to a centre of 132,
        // gives 52..212.
        assertRect(75, 52, 225, 212, o.getCropRect());
        o.setRectCentered(350, 250, 60, 60);
        // The widened box 335..425 × 214..334 overruns the 400×300 bitmap, so it is pushed back to
        // end at the last pixel column and row.
        assertRect(310, 180, 399, 299, o.getCropRect());
        // setRectCentered also updates the base rectangle, so the next drag starts from the new
        // rectangle.
        assertEquals(o.getCropRect(), o.getBaseRect());
    }

    private static void assertRect(float l, float t, float r, float b, RectF actual) {
        // Each edge is compared within 0.01.
        assertTrue("expected " + new RectF(l, t, r, b) + " was " + actual, Math.abs(actual.left - l) < 0.01f
                && Math.abs(actual.top - t) < 0.01f && Math.abs(actual.right - r) < 0.01f && Math.abs(actual.bottom - b) < 0.01f);
    }

    /** Touches down at bitmap point (bx, by) and moves by (dx, dy) screen px. */
    private void drag(CropOverlay o, Matrix m, float bx, float by, float dx, float dy) {
        float[] p = {bx, by};
        // The bitmap point is mapped to screen coordinates, because selectHandle expects a real
        // touch position, as does updateOnTouchMove's dx, dy.
        m.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0);
        // Chooses the handle (corner, edge or none) from the touch-down point; the moves then act
        // on that handle.
        o.selectHandle(app, e, m);
        e.recycle();
        o.updateOnTouchMove(m, dx, dy);
    }

    @Test
    public void geometryFitsShrinksAndClampsCrops() {
        // fitToSide sets the longer side to exactly the given side and keeps the aspect ratio,
        // shrinking or enlarging as needed.
        assertEquals(new Point(200, 150), GeometryUtils.fitToSide(400, 300, 200));
        assertEquals(new Point(150, 200), GeometryUtils.fitToSide(300, 400, 200));
        assertEquals(new Point(800, 600), GeometryUtils.fitToSide(400, 300, 800));
        // shrinkToMax only shrinks: 3000×2000 capped at 1000 gives 1000 and 2000/3 truncated to
        // 666. A max of 0 leaves the size unchanged, as do sizes already within the max.
        assertEquals(new Point(1000, 666), GeometryUtils.INSTANCE.shrinkToMax(3000, 2000, 1000));
        assertEquals(new Point(500, 1000), GeometryUtils.INSTANCE.shrinkToMax(2000, 4000, 1000));
        assertEquals(new Point(300, 200), GeometryUtils.INSTANCE.shrinkToMax(300, 200, 1000));
        assertEquals(new Point(3000, 2000), GeometryUtils.INSTANCE.shrinkToMax(3000, 2000, 0));
        // A rectangle lying wholly outside the 100×80 bitmap becomes a 1×1 rectangle at the
        // nearest corner pixel (98..99, 0..1).
        assertEquals(new Rect(98, 0, 99, 1), GeometryUtils.INSTANCE.clampCrop(100, 80, new Rect(120, -5, 130, -1)));
        // A rectangle partly outside is clipped to the last pixel indices, 99 and 79.
        assertEquals(new Rect(0, 10, 99, 79), GeometryUtils.INSTANCE.clampCrop(100, 80, new Rect(-3, 10, 150, 90)));
        assertEquals(new Rect(10, 20, 30, 40), GeometryUtils.INSTANCE.clampCrop(100, 80, new Rect(10, 20, 30, 40)));
    }

    @Test
    public void fileUtilPathsAndJpegSave() throws Exception {
        // The crop dir: the app's private "crop" dir, or its external files' "crop" when storage is mounted.
        assertEquals(app.getDir("crop", Context.MODE_PRIVATE).getPath(), new File(FileUtil.createCropImagePath(app)).getParent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String crop = FileUtil.createCropImagePath(app);
        assertEquals(app.getExternalFilesDir("crop").getPath(), new File(crop).getParent());
        // The file name follows IMG_ + 8 digits + _ + 6 digits + .jpg.
        assertTrue(crop, new File(crop).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(new File(FileUtil.getAppFilesDir(app), "IMG_SHARE.jpg").getPath(), FileUtil.getShareImagePath(app));

        FileUtil.saveJpeg(crop, gradient(64, 48));
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(crop)) { assertEquals(3, in.read(head)); }
        // Every JPEG file begins with the bytes FF D8 FF.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);
        Bitmap back = FileUtil.INSTANCE.decodeBitmap(crop);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
        // decodeBitmap returns a mutable bitmap, so the caller can draw on it.
        assertTrue(back.isMutable());
        assertTrue(FileUtil.INSTANCE.deleteFile(crop));
        // Deleting a file that no longer exists reports false.
        assertFalse(FileUtil.INSTANCE.deleteFile(crop));
        assertFalse(FileUtil.INSTANCE.deleteFile(""));
    }
}
