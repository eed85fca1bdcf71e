/*
 * Contract for a request run either blocking or with an asynchronous callback.
 */
package com.tw.beldelio.network;

public interface Request {
    public ResponseData syncRequest();

    public void request(RequestCallback callback);

}
