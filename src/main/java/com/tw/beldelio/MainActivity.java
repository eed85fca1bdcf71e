/*
 * Takes the app from launch to the conference. onCreate sets up a fullscreen window that keeps the
 * screen on, starts the upgrade service, binds the pen service and prepares the login WebView. The
 * web upgrade check then either loads the pad or phone login URL or switches the welcome screen to
 * upgrade mode. A login-success message from the page stores the role and calls openConference,
 * which reuses the same WebView, attaches a WebPipeline with video, award and pen listeners, and
 * loads the conference URL. openConference needs the pen binding to have connected first, because
 * the pen pipeline's init calls into the stored service.
 */
package com.tw.beldelio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.controller.AwardController;
import com.tw.beldelio.controller.VideoViewController;
import com.tw.beldelio.controller.WebUpgradeController;
import com.tw.beldelio.controller.WelcomeViewController;
import com.tw.beldelio.service.UpgradeService;
import com.tw.beldelio.tonepen.BluetoothLEService;
import com.tw.beldelio.tonepen.TonePen2WebPipeline;
import com.tw.beldelio.utils.PlatformUtils;
import com.tw.beldelio.webviewbridge.LoginWebViewBridge;
import com.tw.beldelio.webviewbridge.WebPipeline;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;

/**
 * Launcher: welcome screen and web page checks, then the login page, then the conference in the same WebView.
 */
public class MainActivity extends Activity {

    private WelcomeViewController welcomeViewController;
    private WebView loginWebView;
    private ViewGroup contentView;
    private WebPipeline webPipeline;
    private BluetoothLEService bluetoothLEService;
    private TonePen2WebPipeline tonePen2WebPipeline;
    private boolean isLoadFailed = false;

    /**
     * Holds the binding to BluetoothLEService. onServiceConnected unwraps the local binder to get
     * the service object in this process. onServiceDisconnected clears the field, so an
     * openConference run after that would hand null to the pen pipeline.
     */
    private ServiceConnection penServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLEService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_welcome);
        // The same content root is handed to the welcome, video and award controllers.
        contentView = findViewById(android.R.id.content);
        welcomeViewController = new WelcomeViewController(this, contentView);

        // The upgrade service is started rather than bound. The pen service is bound with
        // BIND_AUTO_CREATE, which creates it if needed, and onDestroy unbinds it.
        startService(new Intent(this, UpgradeService.class));
        bindService(new Intent(this, BluetoothLEService.class), penServiceConnection, BIND_AUTO_CREATE);
        // The WebView is configured before the upgrade check can call back and load a URL into it.
        initLoginWebView();

        WebUpgradeController webUpgradeController = new WebUpgradeController();
        webUpgradeController.setOnUpgradeCallback(new WebUpgradeController.OnUpgradeCallback() {
            @Override
            public void onUpgradeFinish() {
                // The upgrade callbacks touch the WebView and the welcome views, so their work is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whether the device counts as a pad decides which login URL is loaded.
                        loginWebView.loadUrl(PlatformUtils.isPad(MainActivity.this)
                                ? URLS.getInstance().getLoginURLForPad()
                                : URLS.getInstance().getLoginURLForPhone());
                    }
                });
            }

            @Override
            public void onNeed2Upgrade(boolean isBackgroundUpgrade) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        welcomeViewController.change2UpgradeMode();
                    }
                });
            }
        });
        webUpgradeController.init(this);
    }

    private void initLoginWebView() {
        loginWebView = findViewById(R.id.login_webview);
        WebSettings webSettings = loginWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page that failed still finishes; the exit mode stays on screen then.
                if (!isLoadFailed && welcomeViewController.isShowing()) {
                    welcomeViewController.hide();
                }
                // tonePen2WebPipeline is null until login succeeds, so only pages that finish
                // after openConference send config_libpath.
                if (tonePen2WebPipeline != null) {
                    tonePen2WebPipeline.start();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The flag is never reset, so after one error no later page hides the welcome
                // screen.
                isLoadFailed = true;
                welcomeViewController.change2ExitMode();
            }
        });
        LoginWebViewBridge loginWebViewBridge = new LoginWebViewBridge(this, loginWebView);
        loginWebViewBridge.addMessageListener(new WebViewMessageListener() {
            @Override
            public boolean onMessage(WebViewMessage message) {
                // Only the login/success message is handled here; any other message returns false
                // as not handled.
                if (!"login".equals(message.address) || !"success".equals(message.action)) {
                    return false;
                }
                // The role is cast to String, so a role of another type throws ClassCastException.
                Role.role = (String) message.data.get("role");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // openConference creates views and loads a URL into the WebView, so it
                        // runs on the UI thread.
                        openConference();
                    }
                });
                return true;
            }
        });
    }

    /**
     * Turns the login WebView into the conference view. The WebPipeline wraps it, and the video
     * controller is registered before the award controller, which is given that video controller.
     * The pen pipeline is initialised before the conference URL starts loading, so start() in
     * onPageFinished finds it set.
     */
    private void openConference() {
        webPipeline = new WebPipeline(loginWebView, this);
        VideoViewController videoViewController = new VideoViewController(this,
                webPipeline.getWebWebRTCManager(), webPipeline, contentView);
        webPipeline.addMessageListener(videoViewController);
        webPipeline.addMessageListener(new AwardController(this, contentView, videoViewController));
        tonePen2WebPipeline = new TonePen2WebPipeline(bluetoothLEService, webPipeline);
        tonePen2WebPipeline.init();
        loginWebView.loadUrl(URLS.getInstance().getConferenceURL());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When TWApplication reports that the app should finish, the activity closes as soon as it
        // resumes.
        if (TWApplication.is2Finish()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webPipeline exists only after login, so the WebRTC release is skipped if the user never
        // logged in.
        if (webPipeline != null) {
            webPipeline.getWebWebRTCManager().release();
        }
        // Matches the bindService call in onCreate.
        unbindService(penServiceConnection);
    }
}
