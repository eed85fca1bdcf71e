/*
 * Receives the single ResponseData produced when an asynchronous request finishes.
 */
package com.tw.beldelio.network;

public interface RequestCallback {
    public void onResponse(ResponseData responseData);
}
