/*
 * Receives parsed page messages; returning true stops later listeners.
 */
package com.tw.beldelio.webviewbridge;

public interface WebViewMessageListener {
    boolean onMessage(WebViewMessage message);
}
