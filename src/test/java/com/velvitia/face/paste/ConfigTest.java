package com.velvitia.face.paste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.AdView;
import com.velvitia.base.moreapp.AppInfo;
import com.velvitia.face.paste.facepoint.FaceContourBuilder2;
import com.velvitia.face.paste.network.ApiUrls;
import com.velvitia.face.paste.util.AppGlobals;
import com.velvitia.face.paste.util.PrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The configuration from the server (stubs/server) reaching the promo panel, and the consent/ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());
    private final String defaultBaseUrl = ApiUrls.baseUrl;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Process server;
    private File serverDir;

    @Before
    public void setUp() {
        AppGlobals.configLoaded = false;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
            for (File f : serverDir.listFiles()) f.delete();
            serverDir.delete();
        }
        ApiUrls.baseUrl = defaultBaseUrl;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        AppGlobals.configLoaded = false;
    }

    /** Starts `java stubs/server/Server.java PORT` on a free loopback port, trusts its certificate; returns its base URL. */
    private String startServer() throws Exception {
        int port = freePort();
        File out = serverDir = Files.createTempDirectory("config-server").toFile();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        server = new ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/server/Server.java",
                String.valueOf(port), "stubs/server/config", out.getPath()).redirectErrorStream(true).start();
        CountDownLatch started = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverLog.add(line);
                    if (line.startsWith("config server")) started.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        assertTrue("server did not start: " + serverLog, started.await(90, TimeUnit.SECONDS));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(out, "truststore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return "https://127.0.0.1:" + port;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private long countLog(String prefix) {
        synchronized (serverLog) {
            return serverLog.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    /** The first screen posts once; the answer is stored where loadIntroConfig reads it. */
    private JSONObject startAppAndReadStoredConfig() throws Exception {
        PrefsManager prefs = new PrefsManager(context);
        ActivityController<PicSelectActivity> first = Robolectric.buildActivity(PicSelectActivity.class).setup();
        waitFor("stored config", () -> prefs.getLong(PrefsManager.INTRO_DATE_KEY) > 0);
        first.recreate();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        return new JSONObject(prefs.getString(PrefsManager.INTRO_DATA_KEY));
    }

    @Test
    public void serverConfigFillsPromoPanelOfResultScreen() throws Exception {
        ApiUrls.baseUrl = startServer();

        JSONObject stored = startAppAndReadStoredConfig();
        assertEquals("one POST for the app start: " + serverLog, 1, countLog("POST /facepaste/header_v2s.php"));
        assertTrue(serverLog.toString(), serverLog.toString().contains("app_tag=facepaste"));
        assertEquals("Face Morph (stand-in server)", stored.getString("spbtitle_0"));

        // The result screen reads the stored config; its frame button opens the promo panel.
        File image = new File(context.getFilesDir(), "face.jpg");
        Bitmap bitmap = Bitmap.createBitmap(810, 1080, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(context, ProcessActivity.class)
                .putExtra("path", image.getPath())
                .putExtra("data_array", FaceContourBuilder2.buildFaceInfo(0, 0).dataArray())
                .putExtra("width", 810).putExtra("height", 1080);
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
        waitFor("result screen ready", () -> activity.findViewById(2131296753).isShown());

        List<String> titles = new ArrayList<>();
        for (AppInfo app : AppGlobals.extraAppsList) titles.add(app.title);
        assertEquals(List.of("Face Morph (stand-in server)", "Age Booth (stand-in server)"), titles);

        activity.findViewById(2131296753).performClick();
        LinearLayout panel = activity.findViewById(2131296759);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("(AD) " + activity.getString(2131886296),
                ((TextView) panel.findViewById(R.id.moreapp_from_text)).getText().toString());
        String title = ((TextView) panel.findViewById(R.id.moreapp_marketname)).getText().toString();
        assertTrue(title, titles.contains(title));
        ImageView icon = panel.findViewById(R.id.moreapp_marketicon);
        waitFor("icon", () -> icon.getDrawable() != null);
        assertEquals(1, countLog("GET /common/icon96_server_"));

        panel.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        String uri = title.startsWith("Face Morph") ? "market://details?id=com.example.server.morph"
                : "market://details?id=com.example.server.aging";
        assertEquals(Uri.parse(uri), market.getData());

        // Consent (stand-in: not required) builds the banner; AdFit's no-fill switches it to AdMob.
        LinearLayout banner = activity.findViewById(2131296755);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void builtInConfigWhenServerIsDown() throws Exception {
        ApiUrls.baseUrl = "https://127.0.0.1:" + freePort();

        JSONObject stored = startAppAndReadStoredConfig();
        assertEquals(6, stored.getInt("ma_count"));
        AppGlobals.loadIntroConfig(context);
        assertEquals(5, AppGlobals.extraAppsList.size());
        assertEquals("Body Plastic Surgery", AppGlobals.moreAppsList.get(0).title);
    }

    @Test
    public void settingsChangeConsentGoesThroughConsentForm() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference item = fragment.findPreference("key_change_consent");
        assertTrue(item.isVisible());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(" [ UMPConsent ] ").stream()
                .anyMatch(log -> log.msg.startsWith("consent changed")));
    }
}
