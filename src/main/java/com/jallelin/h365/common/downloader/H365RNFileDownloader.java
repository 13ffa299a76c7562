/*
 * A React Native module that exposes downloadToCacheFolder to JS. It adapts H365FileDownloader's
 * callback into a promise that resolves with the cached file's absolute path or rejects with the
 * error message. The module name "H365RNFileDownloader" serves as both the JS module name and the
 * rejection code.
 */
package com.jallelin.h365.common.downloader;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jallelin.h365.common.security.token.TokenService;

import javax.annotation.Nonnull;

public class H365RNFileDownloader extends ReactContextBaseJavaModule {
    private Context context;
    private static String TAG = "H365RNFileDownloader";
    private H365FileDownloader fileDownloader;
    private TokenService tokenService;

    public H365RNFileDownloader(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        this.fileDownloader = new H365FileDownloader(this.context);
    }

    @ReactMethod
    public void downloadToCacheFolder( String fileUrl, final Promise promise) {

        // Each outcome path in the downloader invokes exactly one of these callbacks, so the
        // promise is settled once.
        fileDownloader.download(fileUrl, new DownloadServiceCallback() {
            @Override
            public void onDownloadFile(String filepath) {
               promise.resolve(filepath);
           }

           @Override
           public void onError(String message) {
               promise.reject(TAG, message);
           }
        });
    }

    @Override
    public String getName() {
        return TAG;
    }
}
