/*
 * Shows the ALL_DATA images one at a time, with previous and next buttons and a checkbox that adds
 * or removes the current image from a private copy of the picked list, capped at EXTRA_MAX. The
 * done button returns that list as "photoList" with RESULT_OK. Every navigation goes through
 * showPhoto, which moves the position and syncs the title, image and checkbox.
 */
package com.ixneren.photopick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixneren.R;
import com.ixneren.utils.ImageUtils;

import java.util.ArrayList;

/**
 * 逐张查看ALL_DATA的图片, 从PHOTO_BEGIN开始, 可以改选(最多EXTRA_MAX张)
 */
public class PhotoPickDetailActivity extends Activity {

    private ArrayList<ImageInfo> mAll;
    private ArrayList<ImageInfo> mPicked;
    private int mMax;
    /**
     * Index into mAll of the image on screen, which only showPhoto changes and only to a valid
     * index.
     */
    private int mPosition;
    private String mFolderName;
    private ImageView mImage;
    private CheckBox mPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pick_detail);
        Intent intent = getIntent();
        mAll = (ArrayList<ImageInfo>) intent.getSerializableExtra("ALL_DATA");
        // a copy: PICK_DATA and ALL_DATA may be the same list
        ArrayList<ImageInfo> picked = (ArrayList<ImageInfo>) intent.getSerializableExtra("PICK_DATA");
        mPicked = picked == null ? new ArrayList<ImageInfo>() : new ArrayList<>(picked);
        // The defaults allow at most 6 picks and start at the first image.
        mMax = intent.getIntExtra("EXTRA_MAX", 6);
        mPosition = intent.getIntExtra("PHOTO_BEGIN", 0);
        mFolderName = intent.getStringExtra("FOLDER_NAME");
        mImage = (ImageView) findViewById(R.id.photo_detail_image);
        mPick = (CheckBox) findViewById(R.id.photo_detail_pick);

        mPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageInfo info = mAll.get(mPosition);
                // By the time onClick runs the checkbox has already toggled, so isChecked is the
                // new state. With a cap of 6 and 6 already picked, checking a seventh image
                // unchecks it again and shows a toast instead of adding it.
                if (!mPick.isChecked()) {
                    mPicked.remove(info);
                } else if (mPicked.size() >= mMax) {
                    mPick.setChecked(false);
                    Toast.makeText(PhotoPickDetailActivity.this, "最多只能选择" + mMax + "张", Toast.LENGTH_SHORT).show();
                } else {
                    mPicked.add(info);
                }
            }
        });
        findViewById(R.id.photo_detail_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoto(mPosition - 1);
            }
        });
        findViewById(R.id.photo_detail_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoto(mPosition + 1);
            }
        });
        findViewById(R.id.photo_detail_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("photoList", mPicked));
                finish();
            }
        });
        showPhoto(mPosition);
    }

    private void showPhoto(int position) {
        // Out-of-range requests are ignored, so prev on the first image and next on the last do
        // nothing.
        if (position < 0 || position >= mAll.size()) {
            return;
        }
        mPosition = position;
        ImageInfo info = mAll.get(position);
        // trim drops the leading space when the folder name is empty, giving "3/10" rather than "
        // 3/10".
        setTitle((mFolderName + " " + (position + 1) + "/" + mAll.size()).trim());
        mImage.setImageBitmap(ImageUtils.decodeBitmap(info.path, 1280));
        // setChecked does not fire the click listener, so syncing the box leaves mPicked
        // unchanged.
        mPick.setChecked(mPicked.contains(info));
    }
}
