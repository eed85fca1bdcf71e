/*
 * Connects a WebView page and native code in both directions. The page calls postMessage on the
 * object registered as ReactNativeWebView. That JSON string is parsed into a WebViewMessage and
 * offered to the registered listeners in order until one claims it. In the other direction, native
 * code calls sendMessage2Web, which posts the message to a Handler. The handler serializes the
 * message to JSON and runs a script that dispatches a MessageEvent on the page's document.
 */
package com.tw.beldelio.webviewbridge;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {
    /**
     * Handler what-code for an outgoing message; other codes only reach the default handleMessage.
     */
    private static final int HANDLERMSG_SENDMSG = 1;
    protected WebView webView;
    protected CopyOnWriteArrayList<WebViewMessageListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created without a Looper, so it binds to the thread that constructs the bridge, and outgoing
     * scripts are evaluated on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLERMSG_SENDMSG) {
                Bundle bundle = msg.getData();
                WebViewMessage webViewMessage = (WebViewMessage) bundle.getSerializable("msg");
                JSONObject jsonEvent = new JSONObject();
                try {
                    // The message is stored as a JSON string, so the page's event.data is a string
                    // it must parse itself.
                    jsonEvent.put("data", JSON.toJSONString(webViewMessage));
                    evaluateJavascriptWithFallback("(function () {" +
                                    "var event;" +
                                    "var data = " + jsonEvent.toString() + ';' +
                                    "try {" +
                                    "event = new MessageEvent('message', data);" +
                                    "} catch (e) {" +
                                    "event = document.createEvent('MessageEvent');" +
                                    "event.initMessageEvent('message', true, true, data.data, data.origin, data.lastEventId, data.source);" +
                                    "}" +
                                    "document.dispatchEvent(event);" +
                              "})();"
                    );

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    public WebViewBridge(WebView webView) {
        this.webView = webView;
        // Exposes postMessage to the page as window.ReactNativeWebView.postMessage.
        this.webView.addJavascriptInterface(this, "ReactNativeWebView");
    }

    public void addMessageListener(WebViewMessageListener listener) {
        listeners.add(listener);
    }


    /**
     * The WebView calls this on a background thread, not the UI thread, so listeners must not
     * touch views directly.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        onWebMessage(message);
    }

    protected void onWebMessage(String message) {
        WebViewMessage webViewMessage = JSON.parseObject(message, WebViewMessage.class);

        for(int i = 0; i < listeners.size(); i++)
        {
            // The first listener returning true ends dispatch; later listeners never see that
            // message.
            if (listeners.get(i).onMessage(webViewMessage))
                return;
        }
    }


    public void sendMessage2Web(WebViewMessage webViewMessage) {
        Message message = new Message();
        message.what = HANDLERMSG_SENDMSG;

        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", webViewMessage);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    protected void evaluateJavascriptWithFallback(String script) {
        // evaluateJavascript exists from API 19; older WebViews run the script through a
        // URL-encoded javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
            return;
        }

        try {
            script = URLEncoder.encode(script, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        webView.loadUrl("javascript:" + script);
    }
}
