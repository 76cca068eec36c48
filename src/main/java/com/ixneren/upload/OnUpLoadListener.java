/*
 * Upload outcome callbacks: the server reply on success, a message on failure, and byte progress.
 */
package com.ixneren.upload;

public interface OnUpLoadListener {

    /**
     * @param result 服务器返回的内容
     */
    void onSuccess(String result);

    void onFailure(String message);

    void onLoading(long total, long progress);
}
