/*
 * Checks for an upgrade with a GET to API_HOST plus the given relative path. It reads version,
 * forceupgrade and versionCode from the JSON reply into a WebUpgradeData carried in data, with
 * code 0 and HTTP 200.
 */
package com.tw.beldelio.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.network.data.NetworkResponseData;
import com.tw.beldelio.network.data.WebUpgradeData;

import java.net.HttpURLConnection;

public class WebUpgradeCheckRequest extends OKHttpRequest{

    private static final String TAG="WebUpgradeCheckRequest";


    public WebUpgradeCheckRequest(String url) {
        super(url);
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonResponse) {
        ResponseData responseData=new ResponseData();
        try {
            JSONObject jsonObject=JSON.parseObject(jsonResponse);
            responseData.httpCode=HttpURLConnection.HTTP_OK;
            responseData.code=0;
            WebUpgradeData webUpgradeData=new WebUpgradeData();
            // "version" must hold digits. A missing key or invalid JSON throws, is caught, and
            // turns the whole result into a NetworkResponseData.
            webUpgradeData.version=Integer.parseInt(jsonObject.getString("version"));
            // parseBoolean gives true only for "true" in any letter case, so a missing or other
            // value means the upgrade is not forced.
            webUpgradeData.isForceUpdate=Boolean.parseBoolean(jsonObject.getString("forceupgrade"));
            webUpgradeData.versionCode=jsonObject.getString("versionCode");
            responseData.data=webUpgradeData;
            return responseData;
        }catch (Exception e){
            e.printStackTrace();
        }
        return new NetworkResponseData();
    }

    @Override
    protected okhttp3.Request constructRequest() {
        String url = API.API_HOST + this.url;
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Content-Type","text/plain;charset=UTF-8")
                .get();
        return requestBuilder.build();
    }


}
