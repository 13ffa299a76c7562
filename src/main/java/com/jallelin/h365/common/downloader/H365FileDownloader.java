/*
 * Downloads a URL asynchronously with Retrofit and streams the body into the app's cache
 * directory. The file is named after the text that follows the URL's last slash. The callback
 * receives the file path on success. On an unsuccessful status, a null body, a copy exception or a
 * transport failure it receives the same message, "Download failed". copy does the byte transfer
 * in 2 KB chunks and closes both streams.
 */
package com.jallelin.h365.common.downloader;

import android.content.Context;
import android.util.Log;

import com.jallelin.h365.common.security.token.request.RetrofitClientInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class H365FileDownloader {
    private Context context;
    final private static String TAG = "FileDownloader";

    public H365FileDownloader(Context callerContext) {
        context = callerContext;
    }

    public void download(String url, final DownloadServiceCallback callback) {
        // Retrofit resolves a relative @Url against this base URL, while an absolute URL replaces
        // it.
        FileDownloadService downloadService = RetrofitClientInstance.getRetrofitInstance("https://files.example/bff/v1/").create(FileDownloadService.class);
        Call<ResponseBody> call = downloadService.downloadFileWithUrl(url);

        // The request runs asynchronously, so download returns before any callback fires.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        ResponseBody result = response.body();
                        if (result== null) {
                            callback.onError("Download failed");
                            return;
                        }
                        InputStream is = result.byteStream();

                        String fileName = url.replaceAll(".*/", "");
                        File file = new File(context.getCacheDir(), fileName);

                        int downloadedSize = copy(is, new FileOutputStream(file));
                        Log.d(TAG, "get file: " + downloadedSize);

                        callback.onDownloadFile(file.getAbsolutePath());
                    } catch (Exception e)
                    {
                        callback.onError("Download failed");
                    }
                    // This line is outside the try block, so it also logs after a caught copy
                    // failure.
                    Log.d(TAG, "server contacted and has file");
                } else {
                    callback.onError("Download failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError("Download failed");
            }
        });
    }

    /**
     * Returns the number of bytes written by summing each actual read size, so short reads count
     * correctly. For example, a 5000-byte body read as 2048, 2048 and 904 returns 5000. The output
     * is closed first and then the input. Close errors are only logged, while read and write
     * errors still propagate after both closes.
     */
    public int copy(final InputStream input, final OutputStream output) throws            Exception, IOException {
        byte[] bs = new byte[2048];
        int count = 0;
        BufferedInputStream bufferedInput;
        BufferedOutputStream bufferedOutput;
        bufferedInput = new BufferedInputStream(input, 2048);
        bufferedOutput = new BufferedOutputStream(output,2048);
        try {

            int read;
            while((read = bufferedInput.read(bs, 0, 2048))!= -1)
            {
                bufferedOutput.write(bs, 0, read);
                count += read;
            }
            bufferedOutput.flush();
        } finally {
            try {
                bufferedOutput.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                bufferedInput.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return count;
    }
}
