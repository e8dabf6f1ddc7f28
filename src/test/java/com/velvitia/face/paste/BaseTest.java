package com.velvitia.face.paste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvitia.base.ui.BannerActivity;
import com.velvitia.face.paste.facepoint.FaceContourBuilder2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Screens and helpers of com.velvitia.base: credits text, dialogs, the one-app banner screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File writeImage(String name, int w, int h, int color) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void creditsScreenShowsWholeCreditText() throws Exception {
        CreditActivity activity = Robolectric.buildActivity(CreditActivity.class).setup().get();
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String expected = new String(Files.readAllBytes(Path.of("src/main/assets/credit.txt")), StandardCharsets.UTF_8);
        assertEquals(expected, ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void confirmDialogAnswersThroughListener() throws Exception {
        // ProcessActivity asks before leaving its home/start state (DialogHelper.showConfirm).
        File image = writeImage("face.jpg", 810, 1080, Color.rgb(200, 160, 140));
        Intent intent = new Intent(context, ProcessActivity.class)
                .putExtra("path", image.getPath())
                .putExtra("data_array", FaceContourBuilder2.buildFaceInfo(0, 0).dataArray())
                .putExtra("width", 810).putExtra("height", 1080);
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();

        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(activity.getString(2131886247), shown.getTitle().toString());
        assertEquals(activity.getString(2131886246), shown.getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerScreenShowsAppAndOpensMarket() throws Exception {
        File icon = writeImage("icon.png", 96, 96, Color.rgb(30, 144, 255));
        Intent intent = new Intent(context, BannerActivity.class)
                .putExtra("icon_path", icon.getPath())
                .putExtra("market_uri", "market://details?id=com.example.banner")
                .putExtra("market_title", "Banner App");
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();

        assertEquals("Banner App", ((TextView) activity.findViewById(R.id.banner_title)).getText().toString());
        ImageView iconView = activity.findViewById(R.id.banner_icon);
        long end = System.currentTimeMillis() + 30_000;
        while (iconView.getDrawable() == null) {
            if (System.currentTimeMillis() > end) fail("icon not loaded");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        iconView.getDrawable().setBounds(0, 0, 10, 10);
        iconView.getDrawable().draw(new Canvas(shown));
        assertEquals(Color.rgb(30, 144, 255), shown.getPixel(5, 5));

        activity.findViewById(R.id.banner_app).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.banner"), market.getData());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.banner_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
