/*
 * Opens the photo picker screens for a single cropped image or a multi-image list, and turns their
 * results back into callbacks. Each start method launches an Activity for a result, so the calling
 * Activity must forward its own onActivityResult here for the matching request code to reach
 * PhotoPickResult. Single picks use request code 13 and hand back one path string. List picks and
 * the preview screen both use 14 and hand back an ImageInfo list. The public limit and crop-ratio
 * fields only take effect through the overloads that take no such arguments.
 */
package com.ixneren.photopick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixneren.utils.QxqStorage;

import java.util.ArrayList;

public class PhotoPickUtil {

    public static PhotoPickUtil mPhotoPickUtil;
    /**
     * Each call replaces the shared static instance, so settings changed on an earlier instance
     * are not carried over.
     */
    public static PhotoPickUtil newInstance(){
        mPhotoPickUtil=new PhotoPickUtil();
        return mPhotoPickUtil;
    }

    public int mMaxPick = 6;//默认6张
    /**
     * Default crop ratio, 3 wide by 2 high, which startPhotoPickToOne(context) sends as crop_w and
     * crop_h.
     */
    public int crop_w = 3;
    public int crop_h = 2;

    /**
     * Any request code other than 13 or 14, or any result other than RESULT_OK such as a cancel,
     * is ignored and the callback is not called. For code 13 the "cropPhoto" string passes through
     * ImageInfo.pathAddPreFix before OneImage. For code 14 the serializable "photoList" extra is
     * cast to a list and handed to ListImage as is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, PhotoPickResult photoPickResult){

        if(requestCode==13&&resultCode==Activity.RESULT_OK){

            String photoUrl= ImageInfo.pathAddPreFix(data.getExtras().getString("cropPhoto"));
            photoPickResult.OneImage(photoUrl);
        }else  if((requestCode==14)&&resultCode==Activity.RESULT_OK){

            ArrayList<ImageInfo> imagelist= (ArrayList<ImageInfo>)data.getSerializableExtra("photoList");

            photoPickResult.ListImage(imagelist);

        }
    }


    /**
     * 相册选择多图
     *
     * @param maxpick 最大张数
     * @param imagelist 之前选择的图片list
     */
    public void startPhotoPickToList(Context context,int maxpick, ArrayList<ImageInfo> imagelist) {

        // The context is cast to Activity for startActivityForResult, so a non-Activity context
        // fails with a ClassCastException.
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("EXTRA_MODE", 12);
        intent.putExtra("EXTRA_MAX", maxpick); // 可选择图片数量
        intent.putExtra("EXTRA_PICKED", imagelist); // 已选图片
        ((Activity) context).startActivityForResult(intent, 14);

    }

    public void startPhotoPickToList(Context context,ArrayList<ImageInfo> imagelist) {

        startPhotoPickToList(context, mMaxPick, imagelist);
    }


    /**
     * 默认3:2
     */
    public void startPhotoPickToOne(Context context) {

        startPhotoPickToOne(context, crop_w, crop_h);
    }


    /**
     * 打开相册选择单张图片进行裁剪
     */
    public void startPhotoPickToOne(Context context, int w, int h) {

        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("EXTRA_MODE", 11);
        intent.putExtra("EXTRA_MAX", 1); // 可选择图片数量
        intent.putExtra("crop_w", w);
        intent.putExtra("crop_h", h);

        ((Activity) context).startActivityForResult(intent, 13);

    }

    /**
     * The same list is sent as both the picked data and the full data, starting at the given
     * position, and the result comes back under code 14, so onActivityResult treats it like a list
     * pick.
     */
    public  void startPhotoPickToSeeImage(Context context, int maxpick, ArrayList<ImageInfo> imagelist,int position){
        // 原图
        Intent intent = new Intent(context, PhotoPickDetailActivity.class);
        intent.putExtra("PICK_DATA", imagelist);
        intent.putExtra("EXTRA_MAX", maxpick); // 可选择图片数量
        intent.putExtra("ALL_DATA", imagelist);
        intent.putExtra("PHOTO_BEGIN", position);
        String folderName=QxqStorage.getString(context,"folderParam");
        // The folder name saved under "folderParam" is sent as is, except when it equals that one
        // fixed label, in which case an empty string is sent instead.
        intent.putExtra("FOLDER_NAME",folderName.equals("所有图片")?"":folderName);
        intent.putExtra("is_activity","false");
        ((Activity) context).startActivityForResult(intent, 14);
    }

}
