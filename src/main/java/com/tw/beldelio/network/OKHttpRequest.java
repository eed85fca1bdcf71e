/*
 * Base for HTTP requests: subclasses build the okhttp3.Request and turn a success body into a
 * ResponseData, while this class runs the call and maps failures. syncRequest runs on the calling
 * thread and returns the result. request stores the callback and enqueues the call with 60-second
 * timeouts, and OkHttp then invokes onFailure or onResponse, which forward one ResponseData to
 * that callback. Error bodies on both paths go through constructErrorResponse.
 */
package com.tw.beldelio.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.network.data.ErrorResponseData;
import com.tw.beldelio.network.data.NetworkResponseData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class OKHttpRequest implements Request, Callback {

    private static final String TAG = "OKHttpRequest";
    protected String url;
    /**
     * Set by request before the call is enqueued. Starting a second request on the same instance
     * replaces the first callback.
     */
    protected RequestCallback requestCallback;

    public OKHttpRequest(String url) {
        this.url = url;
    }

    protected abstract okhttp3.Request constructRequest();

    protected abstract ResponseData constructSuccessResponse(String jsonResponse);

    @Override
    public ResponseData syncRequest() {
        okhttp3.Request request = constructRequest();
        Call call = new OkHttpClient().newCall(request);
        Response response=null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkResponseData();
        }

        try {
            if (!response.isSuccessful()) {
                ResponseData errorResponseData = constructErrorResponse(response.body().string());
                // The HTTP status overwrites whatever constructErrorResponse put in httpCode, so
                // callers can tell 401 from 500 even when the body has no JSON code.
                errorResponseData.httpCode = response.code();
                return errorResponseData;

            } else {
                return constructSuccessResponse(response.body().string());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new NetworkResponseData();
    }

    @Override
    public void request(RequestCallback callback) {
        this.requestCallback = callback;
        okhttp3.Request request = constructRequest();
        OkHttpClient okHttpClient = OKHttpBuilderUtil.getOKHttpBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once. The result arrives on an OkHttp background thread, so
        // RequestCallback runs off the main thread.
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (requestCallback != null) {
            // Connection failures, timeouts and cancellations all become a NetworkResponseData.
            requestCallback.onResponse(new NetworkResponseData());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            String jsonResponse = response.body().string();
            Log.d(TAG, " onResponse url:" + url + " jsonResponse:" + jsonResponse);
            ResponseData responseData = constructErrorResponse(jsonResponse);
            responseData.httpCode = response.code();
            // A 401 keeps the parsed code, but its message is replaced with the login-expired
            // text.
            if (responseData.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                responseData.errorMessage = "登录已过期";
            }
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
        } else {
            ResponseData responseData = constructSuccessResponse(response.body().string());
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
        }
    }

    /**
     * Example: {"code":5,"desc":"bad"} with no map entry for 5 gives ErrorResponseData(5, "bad"),
     * while a non-empty mapped message would win over desc. A body without "code", invalid JSON,
     * or a null "code" value (its unboxing throws) falls to ErrorResponseData(1, unknown error). A
     * body that parses to null gives NetworkResponseData.
     */
    protected ResponseData constructErrorResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = JSON.parseObject(jsonResponse);
            if (jsonObject == null) return new NetworkResponseData();
            if (jsonObject.containsKey("code")) {
                int code = jsonObject.getInteger("code");
                String errorMappedMes = RequestErrorCodeMap.errorMap.get(code);
                String errorMes;
                if (errorMappedMes != null && !errorMappedMes.equals("")) {
                    errorMes = errorMappedMes;
                } else if (jsonObject.containsKey("desc")) {
                    errorMes = jsonObject.getString("desc");
                } else {
                    errorMes = "未知错误";
                }
                return new ErrorResponseData(code, errorMes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ErrorResponseData(1, "未知错误");

    }


}
