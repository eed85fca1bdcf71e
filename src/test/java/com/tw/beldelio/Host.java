/*
 * Helpers that stand in for the running app in Robolectric tests. startMainActivity resets static
 * fields that carry over between tests, registers a bound BluetoothLEService, builds MainActivity
 * and then pumps the main looper until the login WebView has loaded a URL. serve starts a
 * MockWebServer that answers by method and path, and idle lets background threads finish their
 * work and post it to the main looper.
 */
package com.tw.beldelio;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.tonepen.BluetoothLEService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: binds BluetoothLEService, starts MainActivity and runs the main looper.
 */
public class Host {

    public static MainActivity startMainActivity() {
        // Static state lives as long as the test JVM, as it would for the app's process.
        ReflectionHelpers.setStaticField(TWApplication.class, "is2Finish", false);
        // Cleared so that a URLS built by a previous test is not reused.
        ReflectionHelpers.setStaticField(URLS.class, "urls", null);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        // Hands the service's own binder to any bind to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.login_webview);
        // At most 1000 rounds of about 10 ms, roughly 10 s. It returns even if nothing loaded, so
        // the caller makes the check.
        for (int i = 0; i < 1000 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            idle(10);
        }
        return activity;
    }

    /**
     * The app's servers on 127.0.0.1:80 (stubs/hosts maps their names there), answering "METHOD path" from
     * responses, else 404.
     */
    public static MockWebServer serve(final Map<String, MockResponse> responses) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getMethod() + " " + request.getPath());
                // Unregistered keys get a 404, which tests use to make a download fail.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 80);
        return server;
    }

    public static void idle(long millis) {
        // Idling before the sleep runs tasks already queued, and idling after runs what other
        // threads posted in the meantime.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
