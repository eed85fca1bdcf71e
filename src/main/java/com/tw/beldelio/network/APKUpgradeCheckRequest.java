/*
 * Builds the app-update check request and turns its JSON reply into a ResponseData.
 * constructRequest posts the device info to the update path on the API host.
 * constructSuccessResponse marks the result as HTTP 200 with code 0, and fills
 * APKUpgradeCheckResponseData only when the reply contains apkInfo.
 */
package com.tw.beldelio.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.network.data.APKUpgradeCheckResponseData;

import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class APKUpgradeCheckRequest extends OKHttpRequest {
    private static final String TAG = "APKUpgradeCheckRequest";
    private int version;//当前版本 version of current APK,

    public APKUpgradeCheckRequest(int version){
        // This is a relative path; constructRequest prefixes it with API.API_HOST.
        super("api/v1/app/apk/update");
        this.version=version;
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonResponse) {
        ResponseData responseData=new ResponseData();
        JSONObject responseJsonObject = JSON.parseObject(jsonResponse);
        responseData.httpCode=HttpURLConnection.HTTP_OK;
        responseData.code=0;
        // Without apkInfo, data is left unset while code is still 0.
        if(responseJsonObject.containsKey("apkInfo")){
            APKUpgradeCheckResponseData data=new APKUpgradeCheckResponseData();
            JSONObject apkJsonObject = responseJsonObject.getJSONObject("apkInfo");
            // version and file are read without containsKey checks, unlike the optional fields
            // around them.
            data.version=apkJsonObject.getInteger("version");
            if(apkJsonObject.containsKey("versionStr"))
                data.versionStr=apkJsonObject.getString("versionStr");
            data.file=apkJsonObject.getString("file");
            if(apkJsonObject.containsKey("updateInfo"))
                data.updateInfo=apkJsonObject.getString("updateInfo");
            if(apkJsonObject.containsKey("forceUpdate")) {
                data.forceUpdate=apkJsonObject.getBoolean("forceUpdate");
            }
            responseData.data=data;
        }

        return responseData;
    }

    @Override
    protected okhttp3.Request constructRequest() {
        String url = API.API_HOST + this.url;
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", API.PLATFORM)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), API.DEVICEINFO));
        return requestBuilder.build();
    }
}
