/*
 * Passes page messages unchanged to the base bridge and keeps the given context in a field.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.webkit.WebView;

public class ConferenceWebViewBridge extends WebViewBridge {
    private  Context context;
    public ConferenceWebViewBridge(Context context,WebView webView) {
      super(webView);
      this.context = context;
    }


    @Override
    protected void onWebMessage(final String message) {
        super.onWebMessage(message);
    }

}
