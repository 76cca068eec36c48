/*
 * Retrofit callback that sorts responses by HTTP status and adds an optional progress hook, which
 * FileRequestBody calls.
 */
package com.ixneren.upload;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetrofitCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Non-2xx codes go to onFailure, so a 404 yields "服务器错误: 404".
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            onFailure(call, new Throwable("服务器错误: " + response.code()));
        }
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * 上传进度
     */
    public void onLoading(long total, long progress) {
    }
}
