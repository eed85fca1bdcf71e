/*
 * Runs a transparent web page laid over the content view, used to play the award animation.
 * initWebView must be called first: it finds the overlay view, configures it, attaches a message
 * bridge and loads the overlay URL. Until then the view and bridge fields are null.
 * requestWebViewPlayAnim shows the view and sends an "award/show" message with a target point. The
 * page later sends "award/hide", which the inner listener turns into hiding the view. The view and
 * the bridge are the state shared by these steps.
 */
package com.tw.beldelio.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.TWApplication;
import com.tw.beldelio.URLS;
import com.tw.beldelio.webviewbridge.WebViewBridge;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class OverlayWebViewController {
    private static final String BLANKURL = "about:blank";
    private static final String TAG="OverlayWebViewController";
    private Activity activity;
    private ViewGroup contentView;
    private boolean isFirstLoaded = true;
    private WebView overlayWebView;
    private WebViewBridge overlayWebviewBridge;
    public OverlayWebViewController(Activity activity,ViewGroup contentView){
        this.activity=activity;
        this.contentView=contentView;
    }
    public void initWebView(){
        // The overlay must be declared in the layout held by contentView. If it is not, the calls
        // below throw on a null view.
        overlayWebView = contentView.findViewById(R.id.overlay_webview);
        // A transparent colour plus a zero-alpha background lets the content under the overlay
        // show through wherever the page draws nothing.
        overlayWebView.setBackgroundColor(Color.TRANSPARENT);
        overlayWebView.getBackground().setAlpha(0);
        WebSettings webSettings = overlayWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The wide viewport is off and every zoom path is disabled, so the user cannot rescale the
        // page under the animation.
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);//support zoom
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);

        // This replaces the whole default user agent rather than appending to it. Pages see only
        // this fixed value.
        webSettings.setUserAgentString("a");
        webSettings.setAppCachePath(activity.getCacheDir().getAbsolutePath());
        // LOAD_DEFAULT lets the WebView serve cached resources when HTTP cache headers allow it,
        // otherwise it fetches from the network.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard. With it
        // off, media in the overlay can start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The third-party cookie setting takes the WebView as an argument and exists only from API
        // 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(overlayWebView, true);
        }
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        //Android5.0 Mixed Content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlayWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        //允许 file URL 跨域访问，旧版本通过反射设置
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            overlayWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }else {
            // Before API 16 the setter is not public API, so it is looked up by reflection. Any
            // failure is only printed and the WebView keeps its default.
            Method  m1 = null;
            try {
                m1= overlayWebView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE});
                if(m1 != null) {
                    m1.invoke(overlayWebView.getSettings(), true);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // The bridge and its listener are set up before loadUrl, so the page's first messages
        // already have a listener.
        overlayWebviewBridge=new WebViewBridge(overlayWebView);
        overlayWebviewBridge.addMessageListener(new OverlayWebViewMessageListener());
        overlayWebView.setWebViewClient(new OverLayWebViewClient());
        overlayWebView.loadUrl(URLS.getInstance().getOverLayURL());
    }

    /**
     * Only the visibility change is posted to the UI thread. The message is sent at once from the
     * calling thread, so it can reach the page before the view is shown. Example: toPoint
     * (250,275) sends data {type:1, toPos:{x:250.0, y:275.0}} with the floats boxed.
     */
    public void requestWebViewPlayAnim(PointF toPoint){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayWebView.setVisibility(View.VISIBLE);
            }
        });
        WebViewMessage message=new WebViewMessage();
        message.address="award";
        message.action="show";
        message.data= new HashMap<String,Object>();
        message.data.put("type",1);
        Map<String,Object> posMap= new HashMap<String,Object>();
        posMap.put("x",toPoint.x);
        posMap.put("y",toPoint.y);
        message.data.put("toPos",posMap);
        overlayWebviewBridge.sendMessage2Web(message);
    }

    private class OverLayWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The debugging switch exists only from API 19. It is set on every page start and
            // follows the debug state reported by TWApplication.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 只在 debug 包允许 remote debugging
                WebView.setWebContentsDebuggingEnabled(TWApplication.isApkInDebug(view.getContext()));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true means the WebView does not load the requested URL, and nothing else
            // opens it. Links in the page therefore never navigate away from the overlay.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the request, so resources with certificate errors are not
            // loaded.
            handler.cancel();
        }

    }

    private class OverlayWebViewMessageListener implements WebViewMessageListener{

        @Override
        public boolean onMessage(WebViewMessage message) {
            // Unlike AwardController, these comparisons are case-sensitive. Every "award" message
            // is reported as handled, but only "hide" has an effect.
            if(message.address.equals("award")){
                if(message.action.equals("hide")){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayWebView.setVisibility(View.GONE);
                        }
                    });
                }
                return true;
            }
            return false;
        }
    }

}
