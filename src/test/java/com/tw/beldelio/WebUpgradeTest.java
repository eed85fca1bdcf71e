/*
 * Tests web-page upgrades against the mock server, which answers version JSON for 'login' and
 * 'conference'. A newer login version is expected to download a zip, unpack it into
 * filesDir/login/login-<versionCode>, load the unpacked wap.html and save the version file, which
 * a later check reads back without downloading. A failed download still ends the checks on the
 * bundled asset pages. A page set with no bundled version is reported as needing an upgrade.
 */
package com.tw.beldelio;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.controller.UpgradeWebViewController;
import com.tw.beldelio.controller.WebUpgradeCallback;
import com.tw.beldelio.controller.WebUpgradeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebUpgradeTest {
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Conference is pinned to version 1 / 1.0.0 in every test; only the login reply varies.
     */
    private void serveVersions(String loginVersion) throws Exception {
        responses.put("GET /webupgrade/login/version", new MockResponse().setBody(loginVersion));
        responses.put("GET /webupgrade/conference/version", new MockResponse().setBody("{\"version\":\"1\",\"versionCode\":\"1.0.0\"}"));
        server = Host.serve(responses);
    }

    /**
     * Runs the checks without an activity and returns false if onUpgradeFinish has not arrived
     * within 20 s. The latch lets that callback come from any thread.
     */
    private static boolean checksFinish() throws InterruptedException {
        final CountDownLatch finished = new CountDownLatch(1);
        WebUpgradeController controller = new WebUpgradeController();
        controller.setOnUpgradeCallback(new WebUpgradeController.OnUpgradeCallback() {
            @Override
            public void onUpgradeFinish() {
                finished.countDown();
            }

            @Override
            public void onNeed2Upgrade(boolean isBackgroundUpgrade) {
            }
        });
        controller.init(RuntimeEnvironment.getApplication());
        return finished.await(20, TimeUnit.SECONDS);
    }

    @Test
    public void newerLoginPagesAreUnzippedLoadedAndReadAgainAtTheNextStart() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // An in-memory zip with a directory entry login-1.0.1/ and a wap.html inside it, so
        // unpacking into filesDir/login gives login/login-1.0.1/wap.html.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("login-1.0.1/"));
            out.putNextEntry(new ZipEntry("login-1.0.1/wap.html"));
            out.write("<html>1.0.1</html>".getBytes());
        }
        // The requested path starts with two slashes, so the key has them too; otherwise the
        // dispatcher answers 404.
        responses.put("GET //webupgrade/login/login-1.0.1.zip", new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        // versionCode 1.0.1 names both the zip and the unpack folder in the asserts below.
        serveVersions("{\"version\":\"2\",\"versionCode\":\"1.0.1\",\"forceupgrade\":\"false\"}");

        MainActivity activity = Host.startMainActivity();
        Application app = RuntimeEnvironment.getApplication();
        File pages = new File(app.getFilesDir(), "login/login-1.0.1");
        assertEquals("<html>1.0.1</html>", new String(Files.readAllBytes(new File(pages, "wap.html").toPath())));
        assertEquals("file://" + pages + "/wap.html", shadowOf((WebView) activity.findViewById(R.id.login_webview)).getLastLoadedUrl());
        assertEquals("系统更新中，请稍候......", ((TextView) activity.findViewById(R.id.tip_textview)).getText().toString());
        String version = new String(Files.readAllBytes(new File(app.getFilesDir(), "login/version").toPath()));
        assertEquals("1.0.1", JSON.parseObject(version).getString("versionCode"));

        // Cleared so the check below builds URLS again, as a new app start would, instead of
        // reusing the first one.
        ReflectionHelpers.setStaticField(URLS.class, "urls", null);
        int requests = server.getRequestCount();
        assertTrue(checksFinish());
        // Exactly two more requests, the login and conference version GETs; a download would make
        // it three.
        assertEquals("the same version downloads nothing", requests + 2, server.getRequestCount());
        assertEquals("file://" + pages + "/wap.html", URLS.getInstance().getLoginURLForPhone());
    }

    @Test
    public void failedDownloadStillEndsTheChecksOnTheBundledPages() throws Exception {
        // Reset first, because a URLS built by an earlier test in this JVM may still be cached.
        ReflectionHelpers.setStaticField(URLS.class, "urls", null);
        // No zip is registered here, so the download gets a 404.
        serveVersions("{\"version\":\"2\",\"versionCode\":\"1.0.1\"}");
        assertTrue(checksFinish());
        assertEquals("file:///android_asset/web/login/origin/wap.html", URLS.getInstance().getLoginURLForPhone());
        // No version file is saved when the download fails.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "login/version").exists());
    }

    @Test
    public void pagesWithoutABundledVersionAreUpgradedToTheServersVersion() throws Exception {
        responses.put("GET /webupgrade/overlay/version", new MockResponse().setBody("{\"version\":\"2\",\"versionCode\":\"1.0.1\"}"));
        // Assigned to the field so the @After shutdown stops it; only 'overlay' has a version
        // reply.
        server = Host.serve(responses);
        final CountDownLatch needed = new CountDownLatch(1);
        UpgradeWebViewController controller = new UpgradeWebViewController("overlay");
        // Only onNeedToUpgrade counts; any other outcome shows up as a 20 s timeout.
        controller.setWebUpgradeCallback(new WebUpgradeCallback() {
            public void onNoNeedToUpgrade() {
            }

            public void onUpgradeSuccess() {
            }

            public void onUpgradeFailed() {
            }

            public void onNeedToUpgrade(boolean isBackgroundUpgrade) {
                needed.countDown();
            }
        });
        controller.init(RuntimeEnvironment.getApplication());
        assertTrue(needed.await(20, TimeUnit.SECONDS));
    }
}
