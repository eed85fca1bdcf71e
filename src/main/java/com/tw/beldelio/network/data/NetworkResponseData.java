/*
 * A fixed ResponseData for network failure, with a message asking the user to check the network
 * and retry, and with both the code and the HTTP code set to 500.
 */
package com.tw.beldelio.network.data;

import com.tw.beldelio.network.ResponseData;

import java.net.HttpURLConnection;

public class NetworkResponseData extends ResponseData{

    public NetworkResponseData(){
        this.errorMessage = "网络错误，请检查您的网络重试";
        this.httpCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        this.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

}
