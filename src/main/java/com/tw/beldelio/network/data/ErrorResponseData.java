/*
 * A ResponseData for failures that carries the caller's code and message and always sets the HTTP
 * code to 400.
 */
package com.tw.beldelio.network.data;

import com.tw.beldelio.network.ResponseData;

import java.net.HttpURLConnection;

public class ErrorResponseData extends ResponseData {

    public ErrorResponseData(int code, String errorMessage){
        this.code = code;
        this.errorMessage = errorMessage;
        this.httpCode =  HttpURLConnection.HTTP_BAD_REQUEST;
    }

}
