/*
 * Downloads the body of a GET to url into a file under saveFilePath, named after the url's last
 * path segment. Both the blocking syncRequest and the async onResponse write the body through
 * doingWithSuccessResponse. On success they return a ResponseData with code 0, HTTP 200 and the
 * bare file name in data. A failed write or a network error yields a NetworkResponseData, and an
 * HTTP error body goes to the inherited constructErrorResponse.
 */
package com.tw.beldelio.network;

import com.tw.beldelio.network.data.NetworkResponseData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class DownloadAPKRequest extends OKHttpRequest {

    private String saveFilePath;

    public DownloadAPKRequest(String url, String saveFilePath) {
        super(url);
        this.saveFilePath = saveFilePath;
    }

    /**
     * Returns null because neither overridden success path calls it; the body here is a file, not
     * JSON.
     */
    @Override
    protected ResponseData constructSuccessResponse(String jsonResponse) {
        return null;
    }

    @Override
    public ResponseData syncRequest() {
        okhttp3.Request request = constructRequest();
        // A default client is used, so the 60-second timeouts set in the inherited request() do
        // not apply to this blocking download.
        Call call = new OkHttpClient().newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkResponseData();
        }
        if (response.isSuccessful()) {
            String fileName = doingWithSuccessResponse(response);
            // An empty name means doingWithSuccessResponse failed, and control falls through to
            // the NetworkResponseData at the end.
            if (!fileName.equals("")) {
                ResponseData responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = HttpURLConnection.HTTP_OK;
                responseData.data = fileName;
                return responseData;
            }
        } else {
            try {
                return constructErrorResponse(response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new NetworkResponseData();
    }

    @Override
    protected okhttp3.Request constructRequest() {
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .url(url);
        return requestBuilder.build();
    }

    private String getNameFromUrl(String url) {
        // lastIndexOf gives -1 when there is no slash, so the whole string is used. For
        // ".../files/app.apk?x=1" the name is "app.apk?x=1".
        return url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            String fileName = doingWithSuccessResponse(response);
            ResponseData responseData;
            if (!fileName.equals("")) {
                responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = HttpURLConnection.HTTP_OK;
                responseData.data = fileName;
            } else {
                responseData = new NetworkResponseData();
            }
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
            return;
        }
        // Non-2xx responses take the base class path, which parses the error body and sets
        // httpCode.
        super.onResponse(call, response);
    }

    private String doingWithSuccessResponse(Response response) {
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            InputStream is = response.body().byteStream();
            File downLoadfile = new File(this.saveFilePath, getNameFromUrl(url));
            downLoadfile.setReadable(true, false);
            downLoadfile.setWritable(true, false);
            downLoadfile.setExecutable(true, false);
            fos = new FileOutputStream(downLoadfile);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            // 下载完成
            is.close();
            fos.close();

            // Mode 604 gives the owner read/write and everyone else read. The process is started
            // without waiting for it to finish.
            String[] param = new String[]{"chmod", "604", downLoadfile.getAbsolutePath()};
            Runtime.getRuntime().exec(param);

            return downLoadfile.getName();
        } catch (Exception e) {
            // Any exception, including a missing target directory, closes the response and stream
            // and returns "", which both callers treat as failure.
            response.close();
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {
            }
            return "";
        }
    }

}
