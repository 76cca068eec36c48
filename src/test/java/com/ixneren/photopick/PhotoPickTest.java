/*
 * Robolectric tests of the photo pick flow through PhotoPickUtil. A fake MediaStore provider
 * serves real JPEG files written to a temp folder. The test builds the picker or preview screen
 * that the host started, and deliverResult feeds that screen's result back into
 * PhotoPickUtil.onActivityResult. Native graphics mode makes the images really decode, so crop
 * sizes and thumbnails can be checked.
 */
package com.ixneren.photopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixneren.R;
import com.ixneren.utils.QxqStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickTest {

    /** The device's MediaStore: one row (path, folder) per image. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list is static so the provider instance Robolectric creates sees the rows the test
         * adds; it is cleared before each test.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each query returns all rows in insertion order, ignoring selection and sort order,
            // so the grid order is the order rows were added.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final PhotoPickUtil photoPick = PhotoPickUtil.newInstance();
    private final List<String> oneImage = new ArrayList<>();
    private final List<ImageInfo> listImage = new ArrayList<>();
    private Activity host;
    private ImageInfo a;
    private ImageInfo b;
    private ImageInfo c;

    @Before
    public void setUp() throws Exception {
        MediaProvider.rows.clear();
        // Registering under the MediaStore authority sends the picker's query to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        host = Robolectric.setupActivity(Activity.class);
        // The rows are a, b, c in that order; Camera holds a and b, and Download holds c.
        a = image("a.jpg", 400, 400, "Camera");
        b = image("b.jpg", 300, 200, "Camera");
        c = image("c.jpg", 200, 300, "Download");
    }

    private ImageInfo image(String name, int width, int height, String folder) throws Exception {
        File file = temp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size, so the decoded sizes are known in advance.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaProvider.rows.add(new String[]{file.getPath(), folder});
        return new ImageInfo(file.getPath());
    }

    /** Builds the screen that the host started, as Android would, and returns it with the request code. */
    private <T extends Activity> T started(Class<T> screen, int requestCode) {
        // This fails if the host started the screen with a different request code.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private void deliverResult(Activity screen, int requestCode) {
        // The screen must have called finish before its result is read.
        assertTrue(screen.isFinishing());
        photoPick.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent(),
                new PhotoPickResult() {
                    @Override
                    public void OneImage(String photoUrl) {
                        oneImage.add(photoUrl);
                    }

                    @Override
                    public void ListImage(ArrayList<ImageInfo> imagelist) {
                        listImage.addAll(imagelist);
                    }
                });
    }

    @Test
    public void pickOneCropsToThreeByTwo() throws Exception {
        // An empty file, added first, cannot be decoded, so tapping position 0 shows a toast and
        // keeps the picker open.
        MediaProvider.rows.add(0, new String[]{temp.newFile("broken.jpg").getPath(), "Camera"});
        photoPick.startPhotoPickToOne(host);
        // Single pick uses request code 13.
        PhotoPickActivity picker = started(PhotoPickActivity.class, 13);
        GridView grid = (GridView) picker.findViewById(R.id.photo_pick_grid);
        grid.performItemClick(null, 0, 0);
        assertFalse(picker.isFinishing());
        assertEquals("图片无法读取", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 1);
        deliverResult(picker, 13);

        String path = shadowOf(picker).getResultIntent().getStringExtra("cropPhoto");
        assertEquals(Arrays.asList("file://" + path), oneImage);
        Bitmap cropped = BitmapFactory.decodeFile(path);
        // Position 1 is a.jpg at 400x400; a 3:2 crop keeps the full 400 width and 400*2/3=266
        // height.
        assertEquals(400, cropped.getWidth());
        assertEquals(266, cropped.getHeight());
    }

    @Test
    public void pickSeveralUpToTheMax() {
        // The maximum is 2 with a already picked, so tapping b picks it and tapping c then hits
        // the limit.
        photoPick.startPhotoPickToList(host, 2, new ArrayList<>(Arrays.asList(a)));
        PhotoPickActivity picker = started(PhotoPickActivity.class, 14);
        GridView grid = (GridView) picker.findViewById(R.id.photo_pick_grid);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        assertEquals("最多只能选择2张", ShadowToast.getTextOfLatestToast());

        Spinner folders = (Spinner) picker.findViewById(R.id.photo_pick_folder);
        assertEquals("所有图片", folders.getItemAtPosition(0));
        // Position 2 is Download (after all images and Camera), which holds only c.
        folders.getOnItemSelectedListener().onItemSelected(folders, null, 2, 2);
        assertEquals("Download", QxqStorage.getString(picker, "folderParam"));
        assertEquals(1, grid.getAdapter().getCount());

        picker.findViewById(R.id.photo_pick_done).performClick();
        deliverResult(picker, 14);
        // The result keeps pick order: a from the caller, then b.
        assertEquals(Arrays.asList(a, b), listImage);
    }

    @Test
    public void previewFromPositionAndChangePick() {
        // The preview opens at index 1 (b, 300 px wide) with all three images picked, and it also
        // uses request code 14.
        photoPick.startPhotoPickToSeeImage(host, 6, new ArrayList<>(Arrays.asList(a, b, c)), 1);
        PhotoPickDetailActivity preview = started(PhotoPickDetailActivity.class, 14);
        ImageView image = (ImageView) preview.findViewById(R.id.photo_detail_image);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The title is the 1-based position over the count.
        assertEquals("2/3", preview.getTitle().toString());

        CheckBox pick = (CheckBox) preview.findViewById(R.id.photo_detail_pick);
        assertTrue(pick.isChecked());
        // Unchecking drops b, so a and c come back in order.
        pick.performClick();
        assertFalse(pick.isChecked());
        preview.findViewById(R.id.photo_detail_done).performClick();
        deliverResult(preview, 14);
        assertEquals(Arrays.asList(a, c), listImage);
    }
}
