/*
 * Robolectric tests of MainActivity's start and login flow, each using Host.startMainActivity.
 * They cover which login page loads on phone and xlarge screens, how the loading layout reacts to
 * a finished page and to a load error, how a login message through the 'ReactNativeWebView' bridge
 * switches to the conference page, and finishing on resume once the install flag is set.
 */
package com.tw.beldelio;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.service.UpgradeService;
import com.tw.beldelio.webviewbridge.WebPipeline;
import com.tw.beldelio.webviewbridge.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.login_webview));
    }

    @Test
    public void phoneLoadsWapLoginAfterChecksAndHidesWelcomeWhenLoaded() {
        MainActivity activity = Host.startMainActivity();
        // The startup checks are expected to have started UpgradeService; getNextStartedService
        // takes the next recorded service start.
        assertEquals(UpgradeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("file:///android_asset/web/login/origin/wap.html", web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());

        WebView webView = activity.findViewById(R.id.login_webview);
        // onPageFinished is called by hand to stand for the page finishing its load.
        web(activity).getWebViewClient().onPageFinished(webView, web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void padLoadsIndexLogin() {
        // The xlarge qualifier makes the device a pad, which loads index.html rather than
        // wap.html.
        assertEquals("file:///android_asset/web/login/origin/index.html", web(Host.startMainActivity()).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsExitModeThatStaysAfterThePageFinishes() {
        MainActivity activity = Host.startMainActivity();
        WebView webView = activity.findViewById(R.id.login_webview);
        web(activity).getWebViewClient().onReceivedError(webView, -2, "net::ERR", "file:///x");
        // A finish that follows the error must not hide the loading layout, so the exit view and
        // the failure tip stay.
        web(activity).getWebViewClient().onPageFinished(webView, "file:///x");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exit_system).getVisibility());
        assertEquals("系统更新失败", ((TextView) activity.findViewById(R.id.tip_textview)).getText().toString());
    }

    @Test
    public void loginMessageSetsRoleAndOpensConferenceOnAWebPipeline() {
        MainActivity activity = Host.startMainActivity();
        ((WebViewBridge) web(activity).getJavascriptInterface("ReactNativeWebView"))
                .postMessage("{\"address\":\"login\",\"action\":\"success\",\"data\":{\"role\":\"admin\"}}");
        // Runs the main-looper tasks the message posted, with no wait, before the asserts.
        Host.idle(0);
        assertEquals("admin", Role.role);
        assertEquals("file:///android_asset/web/conference/origin/index.html", web(activity).getLastLoadedUrl());
        // The same interface name now holds a WebPipeline object.
        assertTrue(web(activity).getJavascriptInterface("ReactNativeWebView") instanceof WebPipeline);
    }

    @Test
    public void resumeAfterTheInstallPromptFinishes() {
        MainActivity activity = Host.startMainActivity();
        assertFalse(activity.isFinishing());
        TWApplication.enable2Finish();
        // onResume is called directly; with the flag set, it is expected to finish the activity.
        activity.onResume();
        assertTrue(activity.isFinishing());
    }
}
