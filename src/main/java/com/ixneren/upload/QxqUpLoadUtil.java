/*
 * Uploads files to a server with Retrofit and multipart requests, and reports progress, success
 * and failure to an OnUpLoadListener. The three upload methods share one pattern. Each builds a
 * new service for the given base URL and creates a RetrofitCallback that relays to the listener.
 * Each then wraps the request data in a FileRequestBody holding that callback and enqueues the
 * call with the same callback. They differ in how the multipart data is put together: one file
 * part, a map of separate file bodies, or form fields plus one file in a single body.
 */
package com.ixneren.upload;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class QxqUpLoadUtil {

    public static QxqUpLoadUtil mQxqUpLoadUtil;
    /**
     * Each call makes a new instance and stores it in the static field that setContext returns.
     */
    public static QxqUpLoadUtil newInstance(){
        mQxqUpLoadUtil=new QxqUpLoadUtil();
        return mQxqUpLoadUtil;
    }

    private Context mContext;
    /**
     * Returns the static instance stored by newInstance, which is this object when it came from
     * there.
     */
    public QxqUpLoadUtil setContext(Context context){
        mContext=context;
        return mQxqUpLoadUtil;
    }

    /**
     * @param url 服务器的地址
     * @param fileParam 给文件设置的键值
     *
     */
    public void upload(String baseUrl, String url, String fileParam, File file, final OnUpLoadListener listener) {

        // A new Retrofit is built on every upload with no converter factory, so responses stay as
        // raw ResponseBody. Retrofit requires the base URL to end in "/".
        FileUploadService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build()
                .create(FileUploadService.class);

        RetrofitCallback<ResponseBody> callback = new RetrofitCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {

                    try {


                        // string() reads the whole response body at once. If that read throws, the
                        // exception is only printed and the listener gets neither onSuccess nor
                        // onFailure. When no listener is set, the body is not read at all.
                        String result= response.body().string();
                        listener.onSuccess(result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    // Only the throwable's message is passed on, which may be null.
                    listener.onFailure(t.getMessage());
                }
            }

            @Override
            public void onLoading(long total, long progress) {
                // The base onLoading runs first, then the value is passed to the listener
                // unchanged.
                super.onLoading(total, progress);
                if (listener != null) {
                    listener.onLoading(total, progress);
                }
            }
        };

        // The file is sent as raw octet-stream. The same callback object is given to the body
        // wrapper and to enqueue, so what the wrapper reports and the final outcome go through one
        // listener.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        FileRequestBody<ResponseBody> fileRequestBody = new FileRequestBody<>(requestBody, callback);
        // fileParam becomes the form field name, and the file's own name is sent as the file name.
        MultipartBody.Part part = MultipartBody.Part.createFormData(fileParam, file.getName(), fileRequestBody);
        Call<ResponseBody> call = service.uploadFile(url, part);

        call.enqueue(callback);

    }

    /**
     * 上传多个文件
     *
     * @param url      接口地址
     * @param files    键和文件的Map
     */
    public void uploadFiles(String baseUrl, String url, Map<String, File> files, final OnUpLoadListener listener) {

        FileUploadService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build()
                .create(FileUploadService.class);

        RetrofitCallback<ResponseBody> callback = new RetrofitCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {
                    try {

                            String result = response.body().string();
                            listener.onSuccess(result);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t.getMessage());
                }
            }

            @Override
            public void onLoading(long total, long progress) {
                super.onLoading(total, progress);
                if (listener != null) {
                    listener.onLoading(total, progress);
                }
            }
        };

        // Each file gets its own wrapper, but all of them share one callback. Because this is a
        // HashMap, the parts are not guaranteed to follow the order of the input map.
        Map<String, RequestBody> maps = new HashMap<>();
        Set<String> keys = files.keySet();
        for (String key : keys) {
            File file = files.get(key);
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            FileRequestBody<ResponseBody> fileRequestBody = new FileRequestBody<>(requestBody, callback);
            maps.put(key, fileRequestBody);
        }

        // An empty map still sends a request, just with no file parts.
        Call<ResponseBody> call = service.uploadFiles(url, maps);

        call.enqueue(callback);
    }

    /**
     * 传递参数，获得数据
     *
     * @param url       接口地址
     * @param fieldName 文件上传绑定的field（必须跟接口一致）
     * @param file      要上传的文件
     * @param infoMap   其他的表单参数
     * @param listener  结果回调监听
     */
    public void uploadInfo(String baseUrl, String url, String fieldName, File file, Map<String, String> infoMap, final OnUpLoadListener listener) {

        FileUploadService service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build()
                    .create(FileUploadService.class);

        RetrofitCallback<ResponseBody> callback = new RetrofitCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {
                    try {

                        String result = response.body().string();
                        listener.onSuccess(result);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    // Unlike the other two methods, this one also prints the failure's stack trace
                    // before telling the listener.
                    t.printStackTrace();
                    listener.onFailure(t.getMessage());
                }
            }

            @Override
            public void onLoading(long total, long progress) {
                super.onLoading(total, progress);
                if (listener != null) {
                    listener.onLoading(total, progress);
                }
            }
        };

        //创建一个请求主体
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // MultipartBody.Builder defaults to multipart/mixed, so FORM is set to send
        // multipart/form-data, which form-field parsing expects.
        builder.setType(MultipartBody.FORM);

        //设置参数
        if (infoMap != null) {
            // A null infoMap adds no text fields. Otherwise each entry becomes a text part, added
            // before the file part in the map's iteration order.
            Set<String> keys = infoMap.keySet();
            for (String key : keys) {
                String info = infoMap.get(key);
                builder.addFormDataPart(key, info);
            }
        }

        builder.addFormDataPart(fieldName
                , file.getName(), RequestBody.create(
                                MediaType.parse("Content-Type:image/pjpeg"), file));

        RequestBody requestBody=builder.build();
        // Here the whole multipart body, text fields included, is wrapped as one FileRequestBody.
        // This differs from the other methods, which wrap only the file data.
        FileRequestBody<ResponseBody> fileRequestBody = new FileRequestBody<>(requestBody, callback);


        // This service method takes the body first and the URL second, the reverse of uploadFile
        // and uploadFiles.
        Call<ResponseBody> call = service.upLoad(fileRequestBody, url);
        call.enqueue(callback);
    }

}
