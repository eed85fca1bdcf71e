/*
 * Connects a WebView to the WebRTC layer. The constructor builds a WebWebRTCManager, initializes
 * it with the context and registers it as a listener for page messages. Replies to the page go out
 * through the base bridge, and clear() tears down the manager's state.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class WebPipeline extends  WebViewBridge {
    private static final String TAG = "WebPipeline";
    private  Context context;
    private  WebWebRTCManager webWebRTCManager;

    public WebPipeline(WebView webView, Context context) {
        super(webView);
        this.context = context;
        webWebRTCManager = new WebWebRTCManager(this);
        webWebRTCManager.init(context);
        addMessageListener(webWebRTCManager);

    }
    public Context getContext(){
        return this.context;
    }
    public void clear(){
        webWebRTCManager.clear();
    }
    @Override
    protected void onWebMessage(final String message) {
        // Logs every raw message before the base class handles it.
        Log.d(TAG, "WebPipeline message:::: " + message);
        super.onWebMessage(message);

    }
    public  void send2Web(WebViewMessage message){
        sendMessage2Web(message);
    }
    public WebWebRTCManager getWebWebRTCManager(){
        return  this.webWebRTCManager;
    }
}
