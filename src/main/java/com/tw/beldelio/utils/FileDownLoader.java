/*
 * Downloads a URL to a file in a given directory and reports the outcome to an OnDownloadListener.
 * The response is handled in an OkHttp Callback on the client's background thread: a non-2xx
 * status is reported as a failure, otherwise the body is streamed into the file in 2 KB chunks
 * with percentage progress, then success is reported. Every listener call happens on that
 * background thread, not the caller's.
 */
package com.tw.beldelio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownLoader {
    /**
     * Client used for the asynchronous download; each FileDownLoader instance has its own.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();

    public void download(final String url, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        try {
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The callback runs later on an OkHttp dispatcher thread, so download returns before any
        // listener call.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An HTTP error status such as 404 becomes onDownloadFailed with an IOException
                // naming the code and URL, and no file is created.
                if (!response.isSuccessful()) {
                    listener.onDownloadFailed(new IOException("HTTP " + response.code() + " for " + url));
                    return;
                }

                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // The directory is created, if needed, before the output stream is opened, so a
                // nested path such as a/b/c can be used.
                File file = new File(destFileDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file1 = new File(file, destFileName);
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // Without append mode, an existing file of the same name is truncated and
                    // overwritten.
                    fos = new FileOutputStream(file1);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Integer percent, truncated: for example, 2048 of 3000 bytes gives 0.6827
                        // × 100, which becomes 68.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // contentLength is -1 when the server sends no length, so progress is
                        // reported only when the total is known.
                        if (total > 0)
                            listener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success fires only after the whole body is written and flushed; an exception
                    // thrown by a listener inside this try is also routed to onDownloadFailed.
                    listener.onDownloadSuccess(file1);
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    // Close errors are swallowed so that they cannot replace the success or
                    // failure already reported.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }

                }
            }
        });
    }

    /**
     * onDownloading receives a 0–100 percentage, and only when the body length is known.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file);

        /**
         * 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }
}
