/*
 * Drives the shell activities under Robolectric: PicSelectActivity's recent-face list backed by
 * HistoryDatabase, the album and camera requests and the results that pass from picker to
 * HGalleryActivity to ProcessActivity, the storage rationale, SettingsActivity's preferences, and
 * the intro, help and information screens. Recent faces are seeded as PNG files plus database rows
 * before the activity is started. The tests check the intents recorded by the shadow activity
 * instead of launching their targets, and they feed results back with receiveResult. Preferences
 * are written with commit before the button that reads them is clicked.
 */
package com.velvitia.face.paste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvitia.face.paste.util.AppGlobals;
import com.velvitia.face.paste.util.GalleryIntentFactory;
import com.velvitia.face.paste.util.HistoryDatabase;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The app shell: main screen and recent faces, pickers and camera, settings, intro, help, information. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The static cache outlives a single test, so the stale roots are dropped before the
        // provider builds uris under the current data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Access is forced so that get works; get(null) is used because the field is static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Files, the database and preferences all use this one application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private File addRecent(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 40 image is enough, because the list only needs a decodable file at
            // the stored path.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HistoryDatabase db = new HistoryDatabase(context).open();
        // The data string, 300 and 400 come back as the data_array, width and height extras when
        // the row is tapped.
        db.insertLocalHistory(file.getPath(), "data-" + name, 300, 400, 2, "", true);
        db.close();
        Thread.sleep(5); // distinct reg_date, newest first
        return file;
    }

    private int historyRows(String path) {
        HistoryDatabase db = new HistoryDatabase(context).open();
        // The query uses the same 2 that addRecent inserts with. The cursor and the database are
        // both closed before returning.
        Cursor c = db.queryLocalHistory(path, 2);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // A single looper pass runs whatever setup posted.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private PicSelectActivity main() {
        return start(PicSelectActivity.class, new Intent(context, PicSelectActivity.class));
    }

    private static void touch(RecyclerView list, int index, boolean longPress) {
        View child = list.getChildAt(index);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A long press holds the finger for the long-press timeout plus 100 ms of looper time
        // before UP; a tap holds it for 50 ms. index is the list's current child, not an adapter
        // position.
        long up = longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50;
        ShadowLooper.idleMainLooper(up, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + up, MotionEvent.ACTION_UP, x, y, 0));
        // The second pass runs the click handling that the UP event posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void collectTexts(View view, List<String> out) {
        // A hidden subtree is skipped entirely, so only visible text is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static Intent nextStarted(Activity activity) {
        // This consumes the next recorded start and returns null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenListsRecentFacesAndTapOpensProcess() throws Exception {
        File older = addRecent("older.png");
        File newer = addRecent("newer.png");
        PicSelectActivity activity = main();
        assertTrue(texts(activity).containsAll(List.of("Album", "Camera", "Settings")));
        RecyclerView list = activity.findViewById(R.id.face_list);
        // The list runs newest first, which is why addRecent sleeps between inserts.
        assertEquals(List.of(newer.getPath(), older.getPath()), activity.getFaceList());
        assertEquals(2, list.getChildCount());

        // Child 1 is the older file, so the intent must carry that row's stored extras, and the
        // main screen must finish.
        touch(list, 1, false);
        Intent process = nextStarted(activity);
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        assertEquals(older.getPath(), process.getStringExtra("path"));
        assertEquals("data-older.png", process.getStringExtra("data_array"));
        assertEquals(300, process.getIntExtra("width", 0));
        assertEquals(400, process.getIntExtra("height", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressDeleteAndMissingFileDropTheRow() throws Exception {
        File kept = addRecent("kept.png");
        File gone = addRecent("gone.png");
        File deleted = addRecent("deleted.png");
        PicSelectActivity activity = main();
        RecyclerView list = activity.findViewById(R.id.face_list);

        // Child 0 is the newest row; choosing Delete removes only its history row.
        touch(list, 0, true); // deleted.png
        android.app.AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(actions).getItems()[0].toString());
        shadowOf(actions).clickOnItem(0);
        assertEquals(0, historyRows(deleted.getPath()));
        assertEquals(List.of(gone.getPath(), kept.getPath()), activity.getFaceList());
        assertTrue(deleted.exists()); // only the history row goes

        // With the file gone from disk, a tap must warn, start nothing and drop only that row,
        // while the screen stays open.
        assertTrue(gone.delete());
        ShadowLooper.idleMainLooper();
        touch(list, 0, false);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_warning), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.error_file_removed), shadowOf(alert).getMessage().toString());
        assertNull(nextStarted(activity));
        assertEquals(0, historyRows(gone.getPath()));
        assertEquals(List.of(kept.getPath()), activity.getFaceList());
        assertEquals(1, historyRows(kept.getPath()));
        assertFalse(activity.isFinishing());
    }

    private void setPref(String key, String value) {
        // commit writes synchronously, so the next click already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    private static Intent clickForResult(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return startedForResult(activity);
    }

    private static Intent startedForResult(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Clearing here means a later nextStarted sees only activities started after this point.
        shadowOf(activity).clearNextStartedActivities();
        return started;
    }

    private static void assertOpensGallery(Activity activity, Uri photo) {
        Intent gallery = nextStarted(activity);
        assertEquals(HGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(photo, gallery.getData());
        // The gallery must open in start_mode 1 with a save path set.
        assertEquals(1, gallery.getIntExtra("start_mode", 0));
        assertNotNull(gallery.getStringExtra("gSavePath"));
    }

    @Test
    public void albumOpensPickerChosenInSettingsAndPickedPhotoReachesGallery() {
        PicSelectActivity activity = main();
        // No permission request is made when the screen opens.
        assertNull(shadowOf(activity).getLastRequestedPermission()); // API 33+: no storage permission asked

        // Unset or 0 (in-app gallery, offered below API 33) means the photo picker on API 33+.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, clickForResult(activity, R.id.btnAlbum).getAction());
        setPref("key_list_set_gallery", "0");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, clickForResult(activity, R.id.btnAlbum).getAction());
        setPref("key_list_set_gallery", "2");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, clickForResult(activity, R.id.btnAlbum).getAction());

        // Only the value 1 switches the album button to ACTION_PICK; the picked uri is passed on
        // to the gallery as its data.
        setPref("key_list_set_gallery", "1");
        Intent pick = clickForResult(activity, R.id.btnAlbum);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertOpensGallery(activity, photo);
    }

    @Test
    public void cameraWritesThroughFileProviderAndCaptureReachesGallery() {
        PicSelectActivity activity = main();
        Intent capture = clickForResult(activity, R.id.btnCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera must write to a content uri under the app's own provider, ending in
        // IMG_CAMERA.jpg.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(context.getPackageName() + ".provider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/IMG_CAMERA.jpg"));

        // The result has no data; the gallery gets the output uri instead, which peek reads
        // without consuming before assertOpensGallery takes it.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent gallery = shadowOf(activity).peekNextStartedActivity();
        assertTrue(gallery.getData().getPath().endsWith("/IMG_CAMERA.jpg"));
        assertOpensGallery(activity, gallery.getData());
    }

    @Test
    public void deniedStoragePermissionShowsRationaleWithSettingsLink() {
        // The system's answer to the storage request made on API 29-32.
        PicSelectActivity activity = main();
        // Returns false and requests READ_MEDIA_IMAGES.
        assertFalse(activity.requestMediaPermission(5)); // API 33+: the photos' permission
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial is fed in for request code 111. The rationale shows its text, and its positive
        // button opens this app's details page in system settings.
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_required_description_sdk29),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
    }

    private Intent cropResult(String path) {
        // These are the extras a complete result carries; the test below shows that a result with
        // only path leads to nothing being saved or opened.
        return new Intent().putExtra("path", path).putExtra("data_array", "1,2,3").putExtra("width", 320)
                .putExtra("height", 480).putExtra("extra_array", "e");
    }

    private static Intent pickToGallery(Activity activity) {
        Intent pick = clickForResult(activity, R.id.btnAlbum);
        // Completing the album pick starts the gallery; its request intent is returned so the test
        // can answer it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        return startedForResult(activity);
    }

    @Test
    public void galleryResultIsSavedToHistoryAndOpensProcess() throws Exception {
        setPref("key_list_set_gallery", "1");
        File face = new File(context.getFilesDir(), "crop.png");
        // One byte is enough, because only the path is stored and passed on.
        Files.write(face.toPath(), new byte[]{1});
        PicSelectActivity activity = main();
        Intent picker = pickToGallery(activity);

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", face.getPath()));
        assertNull(nextStarted(activity)); // incomplete result: nothing saved or opened
        assertEquals(0, historyRows(face.getPath()));

        // A complete result saves one history row and opens ProcessActivity with the same extras,
        // and the main screen finishes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, cropResult(face.getPath()));
        Intent process = nextStarted(activity);
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        assertEquals("1,2,3", process.getStringExtra("data_array"));
        assertEquals(320, process.getIntExtra("width", 0));
        assertEquals(480, process.getIntExtra("height", 0));
        assertEquals("e", process.getStringExtra("extra_array"));
        assertEquals(1, historyRows(face.getPath()));
        assertTrue(activity.isFinishing());

        // Called from the result screen to swap the face: the result goes back instead.
        Intent cut = new Intent(context, PicSelectActivity.class).putExtra("CutFaceMode", true)
                .putExtra("CurrentFacePath", face.getPath());
        // In cut mode, the face in use is left out of the list, and the gallery result is returned
        // to the caller as this activity's result instead of opening ProcessActivity.
        PicSelectActivity swap = start(PicSelectActivity.class, cut);
        assertTrue(swap.getFaceList().isEmpty()); // the face in use is not offered
        shadowOf(swap).receiveResult(pickToGallery(swap), Activity.RESULT_OK,
                cropResult(face.getPath()));
        assertNull(nextStarted(swap));
        assertEquals(Activity.RESULT_OK, shadowOf(swap).getResultCode());
        assertEquals(face.getPath(), shadowOf(swap).getResultIntent().getStringExtra("path"));
        assertTrue(swap.isFinishing());
    }

    private static void chooseInListDialog(FragmentActivity activity, int index) {
        // The list preference's dialog fragment is found by the androidx tag, through the parent
        // manager of the first fragment.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        // Passing a null view is enough here, because only the position and id are given to the
        // list's click handling.
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsSaveOutputSizeAndPickerAndOpenCredits() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        assertTrue(texts(settings).containsAll(List.of("Output size", "Normal", "Photo picker", "Rate this app",
                "Credits", "Version", "1.3.9")));
        int normal = AppGlobals.getOutSizeForPref(settings);
        clickPreference(settings, "Output size");
        // Index 4 stores "5". The output size then equals mode 5's size, is larger than the
        // default, and the summary reads Largest.
        chooseInListDialog(settings, 4);
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_set_res", null));
        assertEquals(AppGlobals.getModeOutSize(settings, 5), AppGlobals.getOutSizeForPref(settings));
        assertTrue(AppGlobals.getOutSizeForPref(settings) > normal);
        assertTrue(texts(settings).contains("Largest"));

        clickPreference(settings, "Photo picker"); // API 33+: gallery app, photo picker
        // Index 0 makes the gallery intent factory return ACTION_PICK as the first element of its
        // result.
        chooseInListDialog(settings, 0);
        assertEquals(Intent.ACTION_PICK, GalleryIntentFactory.INSTANCE.getGalleryIntent(settings, true).getFirst().getAction());
        assertFalse(settings.isFinishing());

        clickPreference(settings, "Credits");
        Intent credits = nextStarted(settings);
        assertEquals(CreditActivity.class.getName(), credits.getComponent().getClassName());
        // The expected text is read from the source tree by a relative path, so the test must run
        // with the module directory as its working directory.
        String text = new String(Files.readAllBytes(Path.of("src/main/assets/credit.txt")), StandardCharsets.UTF_8);
        assertTrue(texts(start(CreditActivity.class, credits)).contains(text));
    }

    private static void clickPreference(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsButtonOpensPickerListAtOnce() {
        PicSelectActivity main = main();
        main.findViewById(R.id.btnSettings).performClick();
        // The started SettingsActivity has the picker list dialog open at once. Index 1 stores
        // "2", and the screen then finishes.
        SettingsActivity settings = start(SettingsActivity.class, nextStarted(main));
        chooseInListDialog(settings, 1);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_set_gallery", null));
        assertTrue(settings.isFinishing());
    }

    private static int resOf(android.graphics.drawable.Drawable d) {
        // Robolectric records the resource id a drawable was created from, which is compared here
        // against the expected drawables.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void introPagerGoesOnThenFinishesAndDotsFollow() {
        CoverActivity cover = start(CoverActivity.class, new Intent(context, CoverActivity.class));
        TextView button = cover.findViewById(R.id.button_bottom_center);
        androidx.viewpager.widget.ViewPager pager = cover.findViewById(R.id.pager);
        assertEquals("Go", button.getText().toString());
        assertTrue(texts(cover).contains(cover.getString(R.string.shell_intro_page1)));

        button.performClick();
        // The page change completes only as computeScroll is called, so 60 frames of 16 ms (about
        // a second) are run.
        for (int frame = 0; frame < 60; frame++) { // the smooth scroll runs as the pager draws
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals("OK", button.getText().toString());
        // On page 1, the second dot uses dot6 and the first uses dot5.
        assertEquals(R.drawable.dot6, resOf(cover.findViewById(R.id.indicator2).getBackground()));
        assertEquals(R.drawable.dot5, resOf(cover.findViewById(R.id.indicator1).getBackground()));
        assertFalse(cover.isFinishing());

        button.performClick();
        assertTrue(cover.isFinishing());
    }

    @Test
    public void helpPageShowsItsTypeAndCloses() {
        // Each row holds a helptype value, the text expected for it and the image expected for it.
        int[][] cases = {{0, R.string.instructions, R.drawable.help}, {1, R.string.lbl_gotodemo, R.drawable.demo}};
        for (int[] c : cases) {
            HelpActivity help = start(HelpActivity.class, new Intent(context, HelpActivity.class).putExtra("helptype", c[0]));
            assertEquals(help.getString(c[1]), ((TextView) help.findViewById(R.id.textview_help)).getText().toString());
            assertEquals(c[2], resOf(((ImageView) help.findViewById(R.id.imageview_help)).getDrawable()));
            help.findViewById(R.id.button_center_help).performClick();
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void informationPageRatesOpensCreditsAndCloses() {
        InformationActivity info = start(InformationActivity.class, new Intent(context, InformationActivity.class));
        // Rate must open this package's store listing as an ACTION_VIEW intent; credits opens
        // CreditActivity, and neither finishes the page.
        info.findViewById(R.id.linearlayout_information_rate).performClick();
        Intent store = nextStarted(info);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), store.getDataString());
        info.findViewById(R.id.linearlayout_information_credits).performClick();
        assertEquals(CreditActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertFalse(info.isFinishing());
        info.findViewById(R.id.linearlayout_information_close).performClick();
        assertTrue(info.isFinishing());
    }
}
