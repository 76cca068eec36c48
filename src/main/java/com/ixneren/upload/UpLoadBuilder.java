/*
 * Uploads local files to a server through Retrofit, with optional image compression and progress
 * shown on a ProgressDialog. Chained setters fill the fields. One of three start methods then
 * checks them in a fixed order and reports the first missing one through the listener. Otherwise
 * it compresses and builds the request on a new thread before enqueuing the call. The worker
 * thread posts phase changes to the handler, and the shared callback forwards progress and the
 * result to the listener, then clears the per-upload settings, so each upload needs them set
 * again.
 */
package com.ixneren.upload;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ixneren.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UpLoadBuilder {
    /**
     * An empty string means unset, and every start method rejects the upload while it is empty;
     * the callback empties it again after each finished request.
     */
    private String mUpLoadUrl = "";

    /**
     * The form field name the server reads the single file under; startUploadFile and
     * startUploadInfo require it to be non-empty.
     */
    private String mUpLoadFileName = "";
    /**
     * Only null counts as unset for the path checks in startUploadFile and startUploadInfo.
     */
    private String mUpLoadFilePath = null;
    private OnUpLoadListener mUpLoadListener = null;
    private Map<String, String> mUpLoadMap = null;
    /**
     * Maps each form field name to a source path for startUploadFiles; its size is also the number
     * of compression steps the handler waits for before switching the dialog to the upload phase.
     */
    private Map<String, String> mUpLoadFiles = null;
    /**
     * When true, each source file is first compressed into the image directory and the compressed
     * copy is sent in its place; the callback does not reset it, so it carries over between
     * uploads.
     */
    private boolean mIsImage = true;
    /**
     * Optional; every dialog update checks for null, and the callback keeps it between uploads.
     */
    private ProgressDialog mDialog;

    private Retrofit mRetrofit;
    /**
     * Compressed copies are written here under fixed names, so each image upload overwrites the
     * copy from the previous one.
     */
    private final String mImageRootDir = Environment.getExternalStorageDirectory().getPath()
            + "/qxqsdk/images/";

    /**
     * Creates the compression directory up front so later writes into it have a parent folder.
     */
    public UpLoadBuilder(Retrofit retrofit) {
        mRetrofit = retrofit;
        File imageDir = new File(mImageRootDir);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
    }

    /**
     * Validation failures go straight to the listener's onFailure, so a listener should be set
     * before any start method is called.
     */
    private void error(String s) {
        mUpLoadListener.onFailure(s);
    }

    /**
     * Shared by every request and by each FileRequestBody built here. After success or failure it
     * clears the URL, both maps, the file name, the path and the listener, but leaves mIsImage,
     * the dialog and Retrofit in place.
     */
    RetrofitCallback<ResponseBody> callback = new RetrofitCallback<ResponseBody>() {
        @Override
        public void onLoading(long total, long current) {
            super.onLoading(total, current);
            if (mUpLoadListener != null) {
                // The listener is checked because an earlier finished request may already have
                // cleared it.
                mUpLoadListener.onLoading(total, current);
            }
        }

        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (mUpLoadListener != null) {
                try {
                    // Reads the whole response as text. If reading fails, the stack trace is
                    // printed and the listener gets neither onSuccess nor onFailure, but the
                    // fields below are still reset.
                    String s = response.body().string();
                    mUpLoadListener.onSuccess(s);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mUpLoadUrl = "";
            mUpLoadMap = null;
            mUpLoadFiles = null;
            mUpLoadFileName = "";
            mUpLoadFilePath = "";
            mUpLoadListener = null;
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            if (mUpLoadListener != null) {
                mUpLoadListener.onFailure(throwable.getMessage());
            }
            mUpLoadUrl = "";
            mUpLoadMap = null;
            mUpLoadFiles = null;
            mUpLoadFileName = "";
            mUpLoadFilePath = "";
            mUpLoadListener = null;
        }
    };

    public UpLoadBuilder setUpLoadFileName(String name) {
        mUpLoadFileName = name;
        return this;
    }

    public UpLoadBuilder setUpLoadFilePath(String s) {
        mUpLoadFilePath = s;
        return this;
    }

    public UpLoadBuilder setUpLoadFiles(Map<String, String> files) {
        mUpLoadFiles = files;
        return this;
    }

    public UpLoadBuilder setUpLoadIsImage(boolean b) {
        mIsImage = b;
        return this;
    }

    public UpLoadBuilder setUpLoadListener(OnUpLoadListener l) {
        this.mUpLoadListener = l;
        return this;
    }

    public UpLoadBuilder setUpLoadMap(Map<String, String> map) {
        mUpLoadMap = map;
        return this;
    }

    public UpLoadBuilder setUpLoadProgressDialog(ProgressDialog dialog) {
        this.mDialog = dialog;
        return this;
    }

    public UpLoadBuilder setUpLoadUrl(String s) {
        mUpLoadUrl = s;
        return this;
    }

    /**
     * Checks run in the order Retrofit, path, file name, URL, and only the first failure is
     * reported. The worker first sends message 0 (compressing title) and compresses if needed. It
     * then sends message 2 with 1, which the handler treats as the final compression step and
     * turns into the upload phase.
     */
    public void startUploadFile() {
        if (mRetrofit == null) {
            error("请在Application里面设置baseUrl!");
        } else if (mUpLoadFilePath == null) {
            error("请设置需要上传的文件路径!");
        } else if (mUpLoadFileName.isEmpty()) {
            error("请设置上传文件在服务器接收的名字!");
        } else if (mUpLoadUrl.isEmpty()) {
            error("请设置上传的地址!");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    File file = new File(mUpLoadFilePath);
                    // For images the request sends compress_image.jpg, so the server sees that
                    // filename rather than the source file's name.
                    if (mIsImage) {
                        file = new File(mImageRootDir + "compress_image.jpg");
                        ImageUtils.compressBitmap(mUpLoadFilePath, file.getPath());
                    }
                    Message message = new Message();
                    message.what = 2;
                    message.obj = 1;
                    handler.sendMessage(message);

                    FileUploadService service = mRetrofit.create(FileUploadService.class);
                    RequestBody body = RequestBody.create(MediaType
                                                                  .parse("application/octet-stream"),
                                                          file);
                    // The body is wrapped together with the same shared callback that is enqueued
                    // below.
                    FileRequestBody fileRequestBody = new FileRequestBody<>(
                            body, callback);
                    // The part uses mUpLoadFileName as the form field and the file's own name as
                    // the filename.
                    MultipartBody.Part part = MultipartBody.Part.createFormData(mUpLoadFileName, file
                            .getName(), fileRequestBody);
                    Call<ResponseBody> call = service.uploadFile(mUpLoadUrl, part);
                    call.enqueue(callback);
                }
            }).start();
        }
    }

    /**
     * Only Retrofit, the file map and the URL are checked. The dialog maximum is set to the file
     * count, so each file advances it by one: with three files the worker sends 1, 2 and 3, and at
     * 3 the handler switches the dialog to upload mode.
     */
    public void startUploadFiles() {
        if (mRetrofit == null) {
            error("请在Application里面设置baseUrl!");
        } else if (mUpLoadFiles == null) {
            error("请设置需要上传的文件集!");
        } else if (mUpLoadUrl.isEmpty()) {
            error("请设置上传的地址!");
        } else {
            final FileUploadService service = mRetrofit.create(FileUploadService.class);
            final Map<String, RequestBody> requestBodies = new HashMap<>();
            if (mDialog != null) {
                mDialog.setMax(mUpLoadFiles.size());
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    Iterator<Map.Entry<String, String>> iterator = mUpLoadFiles.entrySet()
                                                                                .iterator();
                    handler.sendEmptyMessage(0);
                    while (iterator.hasNext()) {
                        Message message = new Message();
                        message.what = 2;
                        // The step is reported before that file is compressed, so progress counts
                        // files started, not finished.
                        message.obj = ++i;
                        handler.sendMessage(message);
                        Map.Entry<String, String> next = iterator.next();
                        // The map key becomes this file's part name in the request map.
                        String s = next.getKey();
                        File file = new File(next.getValue());
                        if (mIsImage) {
                            // 每张图压缩到自己的文件, 上传时才读取
                            file = new File(mImageRootDir + "compress_image" + i + ".jpg");
                            ImageUtils.compressBitmap(next.getValue(), file.getPath());
                        }
                        RequestBody body = RequestBody.create(MediaType
                                                                      .parse("multipart/form-data"),
                                                              file);
                        FileRequestBody fileRequestBody = new FileRequestBody<>(
                                body, callback);
                        // All files go into one map, which is sent as a single request after the
                        // loop, so nothing is uploaded until every file is prepared.
                        requestBodies.put(s, fileRequestBody);
                    }
                    Call<ResponseBody> call = service.uploadFiles(mUpLoadUrl, requestBodies);
                    call.enqueue(callback);
                }
            }).start();

        }
    }

    /**
     * Uses the same checks as startUploadFile. The text fields from mUpLoadMap are added on the
     * calling thread, and the file part is appended later on the worker thread, after compression.
     */
    public void startUploadInfo() {
        if (mRetrofit == null) {
            error("请在Application里面设置baseUrl!");
        } else if (mUpLoadFilePath == null) {
            error("请设置需要上传的文件路径!");
        } else if (mUpLoadFileName.isEmpty()) {
            error("请设置上传文件在服务器接收的名字!");
        } else if (mUpLoadUrl.isEmpty()) {
            error("请设置上传的地址!");
        } else {
            final FileUploadService service = mRetrofit.create(FileUploadService.class);
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // A missing map is replaced by an empty one, so extra form fields are optional; the
            // empty map stays on the builder until the callback clears it.
            if (mUpLoadMap == null) {
                mUpLoadMap = new HashMap<>();
            }
            Iterator<Map.Entry<String, String>> iterator = mUpLoadMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                builder.addFormDataPart(next.getKey(), next.getValue());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    File file = new File(mUpLoadFilePath);
                    if (mIsImage) {
                        file = new File(mImageRootDir + "compress_image.jpg");
                        ImageUtils.compressBitmap(mUpLoadFilePath, file.getPath());
                    }
                    Message message = new Message();
                    message.what = 2;
                    message.obj = 1;
                    handler.sendMessage(message);

                    builder.addFormDataPart(mUpLoadFileName, file.getName(), RequestBody
                            .create(MediaType.parse("Content-Type:image/*"), file));

                    // The whole multipart body, text fields included, is wrapped with the
                    // callback; the URL is passed as the second argument to upLoad.
                    MultipartBody multipartBody = builder.build();

                    FileRequestBody fileRequestBody = new FileRequestBody<>(
                            multipartBody, callback);

                    Call<ResponseBody> call = service.upLoad(fileRequestBody, mUpLoadUrl);
                    call.enqueue(callback);

                }
            }).start();

        }
    }

    /**
     * The default constructor binds it to the looper of the thread that constructs the builder, so
     * dialog updates posted by the workers run on that thread. Message 0 sets the compressing
     * title, 2 carries a step count in obj, and 1 resets the dialog to a 0 to 100 range for the
     * upload.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mDialog != null) {
                        mDialog.setTitle("正在压缩图片...");
                    }
                    break;
                case 1:
                    if (mDialog != null) {
                        mDialog.setMax(100);
                        mDialog.setProgress(0);
                        mDialog.setTitle("正在上传图片...");
                    }
                    break;
                case 2:
                    if (mDialog != null) {
                        // Every sender in this class stores a boxed int in obj, so the cast
                        // unboxes it.
                        int progress = (int) msg.obj;
                        mDialog.setProgress(progress);
                        // single-file uploads have no file map: compression is done after one step
                        if (mUpLoadFiles == null || progress >= mUpLoadFiles.size()) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    break;
            }
        }
    };
}
