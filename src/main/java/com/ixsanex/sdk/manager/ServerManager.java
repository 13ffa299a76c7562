/*
 * Sends HTTP requests with OkHttp and turns each result into one BaseCallback call. Each of the
 * three send methods builds a fresh client with its own timeouts and a request, then hands both to
 * callingConnection. callingConnection enqueues the call through FirebasePerfOkHttpClient, so it
 * runs asynchronously and Firebase Performance Monitoring records it. The outcome becomes
 * onRequestSuccess with the parsed GeneralResponse, or onRequestFailed with an ErrorInfo code.
 * isError and isWarning compare status strings.
 */
package com.ixsanex.sdk.manager;

import android.util.Log;

import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.callback.BaseCallback;
import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.GeneralResponse;
import com.ixsanex.sdk.utils.GsonHelper;
import com.ixsanex.sdk.utils.Logger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServerManager {

    private static Logger logger = Logger.getInstance();
    private static final String TAG_LOG = ServerManager.class.getSimpleName();
    private static ServerManager instance = new ServerManager();

    public static ServerManager getInstance(){
        return instance;
    }

    private ServerManager(){

    }

    /**
     * Posts body with the given headers. The server timeout from settings is read in seconds and
     * bounds connect, write and read separately; with 20, each phase may take up to 20 s.
     */
    public void sendRequestPost(String url, Headers headers, RequestBody body, BaseCallback baseCallback) {
        logger.info(TAG_LOG, "sendRequestPost Method running " + url);
        Long timeout =  IxsanexManager.getInstance().getSettings().getServerTimeout().longValue();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body)
                .build();
        callingConnection(baseCallback, client, request);
    }

    /**
     * Same as sendRequestPost but without a body; Request.Builder defaults to GET.
     */
    public void sendRequestGet(String url, Headers headers, BaseCallback baseCallback) {
        Long timeout =  IxsanexManager.getInstance().getSettings().getServerTimeout().longValue();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .build();

        callingConnection(baseCallback, client, request);
    }

    /**
     * Both callbacks run on an OkHttp worker thread, not on the main thread. A transport failure
     * always reports 998.
     */
    private void callingConnection(final BaseCallback baseCallback, OkHttpClient client, final Request request) {
        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (request.body() != null) {
                    Log.d(TAG_LOG, "Request:" + request.body().toString() + " Exception:" + e.getMessage());
                } else {
                    Log.d(TAG_LOG, "Request: null, Exception:" + e.getMessage());
                }
                    baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(998), "No Internet Connection"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = "";
                try {
                    // Reads the whole body as a string. The parse below may fail and leave
                    // generalResponse null, so onRequestSuccess can receive null.
                    responseStr = response.body().string();
                    GeneralResponse generalResponse = null;
                    try {
                        generalResponse = GsonHelper.getInstance().parseJSONString(responseStr, GeneralResponse.class);
                    } catch (Exception e) {
                        Log.e(TAG_LOG, "Error while converting");
                    }

                    Log.d(TAG_LOG, "Response:" + responseStr);
                    if (response.isSuccessful()) {
                        baseCallback.onRequestSuccess(generalResponse);
                    } else {
                        // Error codes come from the body's status when it has one. Otherwise a 401
                        // maps to 401, and every other code maps to 301.
                        if (generalResponse != null && generalResponse.getStatus() != null) {
                            baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(generalResponse.getStatus().getCode()), generalResponse.getStatus().getMessage()));
                        } else if (response.code() == 401) {
                            baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(401), "Unauthorized doing this action"));
                        } else if (response.code() >= 400) {
                            baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(301), "Server Error"));
                        } else {
                            baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(301), "Server Error"));
                        }
                    }
                } catch (IOException e) {
                    // A failure while reading the body also reports 301.
                    Log.e(TAG_LOG, e.toString());
                    baseCallback.onRequestFailed(new ErrorInfo(String.valueOf(301), "Server Error"));
                }
            }
        });
    }

    /**
     * Uses fixed timeouts, 10 s for connect and write and 30 s for read, instead of the server
     * timeout setting.
     */
    public void sendRequestDelete(String url, Headers headers, RequestBody body, BaseCallback baseCallback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .headers(headers)
                .build();
        callingConnection(baseCallback, client, request);
    }

    /**
     * Exact, case-sensitive match; a null status throws NullPointerException.
     */
    public boolean isError(String status){
        return status.equals("error");
    }

    public boolean isWarning(String status){
        return status.equals("warning");
    }
}
