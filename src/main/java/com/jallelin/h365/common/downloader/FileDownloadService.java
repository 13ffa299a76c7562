/*
 * A Retrofit GET whose whole target is passed at call time, returning the raw response body
 * unconverted.
 */
package com.jallelin.h365.common.downloader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FileDownloadService {
    @GET
    Call<ResponseBody> downloadFileWithUrl(@Url String fileUrl);
}
