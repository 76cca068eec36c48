/*
 * Image picker screen that lists device images from MediaStore, newest first, in a grid with a
 * folder chooser. loadImages fills mFolders with one all-images list, which mShown starts as, plus
 * one list per folder. Choosing a folder swaps mShown and redraws the grid. Mode 11 crops the
 * tapped image and returns its file path as cropPhoto. Any other mode toggles images in mPicked up
 * to mMax and returns the list as photoList when done is pressed.
 */
package com.ixneren.photopick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixneren.R;
import com.ixneren.utils.ImageUtils;
import com.ixneren.utils.QxqStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 相册: EXTRA_MODE 11 选一张按crop_w:crop_h裁剪, 12 选多张(最多EXTRA_MAX张)
 */
public class PhotoPickActivity extends Activity {

    private static final String ALL_FOLDER = "所有图片";
    private static final int THUMB_SIZE = 240;

    /**
     * Insertion order keeps the all-images entry first, then each folder in the order its newest
     * image appears; the spinner lists these keys in that order.
     */
    private final LinkedHashMap<String, ArrayList<ImageInfo>> mFolders = new LinkedHashMap<>();
    /**
     * This is the same list object as the all-images entry in mFolders, so loadImages fills both
     * at once.
     */
    private ArrayList<ImageInfo> mShown = new ArrayList<>();
    /**
     * This starts as the selection passed in through EXTRA_PICKED; contains and remove rely on
     * ImageInfo equality, not identity.
     */
    private ArrayList<ImageInfo> mPicked;
    private int mMode;
    private int mMax;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pick);
        Intent intent = getIntent();
        // When the caller omits the extras, the mode defaults to 12 (multi-pick) and the maximum
        // to 6.
        mMode = intent.getIntExtra("EXTRA_MODE", 12);
        mMax = intent.getIntExtra("EXTRA_MAX", 6);
        mPicked = (ArrayList<ImageInfo>) intent.getSerializableExtra("EXTRA_PICKED");
        if (mPicked == null) {
            mPicked = new ArrayList<>();
        }
        // This must run before the spinner is built, because the spinner's entries are taken from
        // the mFolders keys.
        loadImages();

        final Spinner folderSpinner = (Spinner) findViewById(R.id.photo_pick_folder);
        folderSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(mFolders.keySet())));
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String folder = (String) folderSpinner.getItemAtPosition(position);
                QxqStorage.putString(PhotoPickActivity.this, "folderParam", folder);
                // The adapter reads mShown on every call, so replacing it and notifying is enough
                // to rebind the grid.
                mShown = mFolders.get(folder);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View doneButton = findViewById(R.id.photo_pick_done);
        // Only multi-pick needs a done button; single pick ends on the tap.
        doneButton.setVisibility(mMode == 12 ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("photoList", mPicked));
                finish();
            }
        });

        GridView grid = (GridView) findViewById(R.id.photo_pick_grid);
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageInfo info = mShown.get(position);
                if (mMode == 11) {
                    cropAndFinish(info);
                } else if (mPicked.contains(info)) {
                    mPicked.remove(info);
                } else if (mPicked.size() >= mMax) {
                    Toast.makeText(PhotoPickActivity.this, "最多只能选择" + mMax + "张", Toast.LENGTH_SHORT).show();
                } else {
                    mPicked.add(info);
                }
                // The grid is redrawn so each cell's green background follows the picked state.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 按添加时间倒序读取相册图片, 并按文件夹分组
     */
    private void loadImages() {
        // The all-images entry is registered before the query, so it comes first and still exists
        // when the query returns null.
        mFolders.put(ALL_FOLDER, mShown);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        // Columns follow the projection order: index 0 is the file path and index 1 is the folder
        // name.
        while (cursor.moveToNext()) {
            ImageInfo info = new ImageInfo(cursor.getString(0));
            String folder = cursor.getString(1);
            mShown.add(info);
            if (!mFolders.containsKey(folder)) {
                mFolders.put(folder, new ArrayList<ImageInfo>());
            }
            mFolders.get(folder).add(info);
        }
        cursor.close();
    }

    /**
     * 从中间裁剪为crop_w:crop_h, 存为JPEG后返回路径
     */
    private void cropAndFinish(ImageInfo info) {
        // With no extras, the ratio defaults to 3:2.
        int ratioW = getIntent().getIntExtra("crop_w", 3);
        int ratioH = getIntent().getIntExtra("crop_h", 2);
        Bitmap bitmap = ImageUtils.decodeBitmap(info.path, 2048);
        if (bitmap == null) {
            Toast.makeText(this, "图片无法读取", Toast.LENGTH_SHORT).show();
            return;
        }
        int width = bitmap.getWidth();
        // The crop uses the full width if the height fits: a 400x400 image at 3:2 gives
        // 400*2/3=266. Otherwise the height is capped: a 300x150 image gives 200, which is too
        // tall, so the crop becomes 150 high and 225 wide.
        int height = width * ratioH / ratioW;
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = height * ratioW / ratioH;
        }
        // These offsets center the crop; for the 400x266 case they are (400-400)/2=0 and
        // (400-266)/2=67.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        // The timestamp gives each crop its own file in the app cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        ImageUtils.saveJpeg(cropped, file.getPath());
        setResult(RESULT_OK, new Intent().putExtra("cropPhoto", file.getPath()));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public Object getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView == null ? new ImageView(PhotoPickActivity.this) : (ImageView) convertView;
            float density = getResources().getDisplayMetrics().density;
            // Cells are 110dp tall and fill their column; the 3dp padding lets the background
            // color show as a frame around the image.
            image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) (110 * density)));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setPadding((int) (3 * density), (int) (3 * density), (int) (3 * density), (int) (3 * density));
            ImageInfo info = mShown.get(position);
            image.setBackgroundColor(mPicked.contains(info) ? Color.GREEN : Color.TRANSPARENT);
            // a tap redraws the grid: decode only when the cell shows another image
            if (!info.path.equals(image.getTag())) {
                image.setTag(info.path);
                // Thumbnails are decoded with the sample size halving the longest side until it is
                // at most 240 px.
                image.setImageBitmap(ImageUtils.decodeBitmap(info.path, THUMB_SIZE));
            }
            return image;
        }
    }
}
