/*
 * Tests UpgradeService against the mock update server. The service posts device info to the update
 * endpoint. When the reply offers an APK, it downloads it into the cache dir and opens the forced
 * UpgradeActivity prompt only for a newer build of this package, deleting any other APK. At start
 * it prunes cached APKs that cannot be parsed or are not newer. Fixtures come from target/apks,
 * relative to the working directory.
 */
package com.tw.beldelio;

import android.app.Application;
import android.content.Intent;

import com.tw.beldelio.service.UpgradeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static byte[] apk(String name) throws Exception {
        return Files.readAllBytes(Paths.get("target/apks", name));
    }

    private Intent runService(String apkInfo) throws Exception {
        // The dispatcher reads this map on each request, so entries put either before or after
        // serve are used.
        responses.put("POST /api/v1/app/apk/update", new MockResponse().setBody(apkInfo));
        server = Host.serve(responses);
        UpgradeService service = Robolectric.setupService(UpgradeService.class);
        // Waits up to about 10 s for the service to stop itself before reading which activity it
        // started.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Host.idle(10);
        }
        // Null when the service started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent offer(String apkName) throws Exception {
        responses.put("GET /apk/" + apkName, new MockResponse().setBody(new Buffer().write(apk(apkName))));
        // Only the /apk/<name> path must match the key above; forceUpdate true should come back as
        // isForce.
        return runService("{\"apkInfo\":{\"version\":2,\"file\":\"http://class.example/apk/" + apkName + "\",\"forceUpdate\":true}}");
    }

    @Test
    public void newerApkOfThisAppOpensTheForcedPrompt() throws Exception {
        Intent prompt = offer("beldelio-2.apk");
        // The first recorded request is the update POST, and its body should carry v 1 from
        // DEVICEINFO.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"v\":1"));
        assertEquals(UpgradeActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("isForce", false));
        assertEquals(app.getCacheDir() + "/beldelio-2.apk", prompt.getStringExtra("apkUrl"));
        assertTrue(new File(prompt.getStringExtra("apkUrl")).isFile());
    }

    @Test
    public void apkOfAnotherPackageIsDeletedAndNoPromptOpens() throws Exception {
        assertNull(offer("other.apk"));
        assertFalse(new File(app.getCacheDir(), "other.apk").exists());
    }

    @Test
    public void cachedApksOfThisAppNotNewerAndUnparsableOnesArePruned() throws Exception {
        // Written before the service starts so that its start-up pruning sees them; the reply '{}'
        // offers no update.
        for (String name : new String[] {"beldelio-1.apk", "beldelio-2.apk", "other.apk"}) {
            Files.write(new File(app.getCacheDir(), name).toPath(), apk(name));
        }
        Files.write(new File(app.getCacheDir(), "junk.apk").toPath(), "not an apk".getBytes());
        assertNull(runService("{}"));
        assertFalse(new File(app.getCacheDir(), "beldelio-1.apk").exists());
        assertFalse(new File(app.getCacheDir(), "junk.apk").exists());
        assertTrue(new File(app.getCacheDir(), "beldelio-2.apk").exists());
        assertTrue(new File(app.getCacheDir(), "other.apk").exists());
    }
}
