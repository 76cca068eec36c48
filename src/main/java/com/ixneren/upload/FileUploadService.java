/*
 * Retrofit calls that POST uploads to a URL given on each call and return the raw response body
 * unparsed.
 */
package com.ixneren.upload;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public interface FileUploadService {

    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url, @Part MultipartBody.Part file);

    /**
     * Each map key names its own part, so one request carries several files.
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFiles(@Url String url, @PartMap Map<String, RequestBody> files);

    /**
     * Sends a caller-built body as is, with no multipart wrapping; the URL comes second.
     */
    @POST
    Call<ResponseBody> upLoad(@Body RequestBody requestBody, @Url String url);
}
