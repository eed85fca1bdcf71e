/*
 * Serializable message with action, address and map payload exchanged with pages.
 */
package com.tw.beldelio.webviewbridge;

import java.io.Serializable;
import java.util.Map;

public class WebViewMessage implements Serializable {
    public String action;
    public String address;
    public Map<String, Object> data;
}
