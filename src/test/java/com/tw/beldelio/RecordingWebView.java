package com.tw.beldelio;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every message that a bridge dispatches to the page, as the page's 'message' event would get it,
 * and the last remote debugging switch.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String event = script.substring(script.indexOf("var data = ") + 11, script.indexOf(";try"));
        sent.add(JSON.parseObject(JSON.parseObject(event).getString("data")));
    }
}
