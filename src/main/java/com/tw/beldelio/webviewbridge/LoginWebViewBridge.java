/*
 * Passes page messages unchanged to the base bridge; the context argument is taken but not stored.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.webkit.WebView;

public class LoginWebViewBridge extends WebViewBridge {
    private static final String TAG = "LoginWebViewBridge";
    public LoginWebViewBridge(Context context,WebView webView) {
        super(webView);
    }

    @Override
    protected void onWebMessage(final String message) {
        super.onWebMessage(message);

    }
}
