/*
 * Bitmap helpers. decodeBitmap reads only the image bounds first, then decodes with a power-of-two
 * sample size. compressBitmap and the picker's crop both write their output through saveJpeg at
 * quality 80.
 */
package com.ixneren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final int UPLOAD_MAX_SIDE = 1280;

    /**
     * 按长边不超过maxSide的采样率解码图片
     */
    public static Bitmap decodeBitmap(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longest side divided by it is at most maxSide: 4000 px
        // with maxSide 1280 goes 1, 2, 4, giving 1000 px.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 压缩图片用于上传, 存为JPEG
     */
    public static void compressBitmap(String srcPath, String destPath) {
        Bitmap bitmap = decodeBitmap(srcPath, UPLOAD_MAX_SIDE);
        if (bitmap == null) {
            // 无法解码: 删掉旧的压缩图, 上传时报告失败
            new File(destPath).delete();
        } else {
            saveJpeg(bitmap, destPath);
        }
    }

    public static void saveJpeg(Bitmap bitmap, String destPath) {
        try {
            FileOutputStream out = new FileOutputStream(destPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
