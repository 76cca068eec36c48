/*
 * Exercises the upload helpers against a local MockWebServer under Robolectric. Each test queues a
 * canned response, starts an upload through QxqUpLoadUtil or UpLoadBuilder, and blocks on a
 * Listener until a success or failure callback arrives. It then reads the recorded request body to
 * check the multipart parts. Files come from a TemporaryFolder, and setUp/tearDown give every test
 * a fresh server whose root URL serves as the Retrofit base URL. The builder tests also check
 * image compression, the progress dialog, and the messages reported when required settings are
 * missing.
 */
package com.ixneren.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.ixneren.MainLooper;
import com.ixneren.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import retrofit2.Retrofit;

/**
 * Native graphics mode makes Bitmap compress and decode produce real JPEG bytes and dimensions,
 * which the compression tests measure and compare byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private String baseUrl;

    /** Records what the host app's listener is told; callbacks come on OkHttp's thread. */
    private static class Listener implements OnUpLoadListener {
        /**
         * A count of one means the first onSuccess or onFailure releases await; later callbacks
         * are still recorded but block nothing.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Keeps every failure message in call order; builderReportsMissingSettings relies on that
         * order when one listener serves five builders.
         */
        final List<String> failures = new ArrayList<>();
        /**
         * Volatile so the test thread sees values written on the callback thread; -1 means
         * onLoading was never called.
         */
        volatile String reply;
        volatile long total = -1;
        volatile long progress = -1;

        @Override
        public void onSuccess(String result) {
            reply = result;
            done.countDown();
        }

        @Override
        public void onFailure(String message) {
            failures.add(message);
            done.countDown();
        }

        @Override
        public void onLoading(long total, long progress) {
            this.total = total;
            this.progress = progress;
        }

        Listener await() throws InterruptedException {
            // Fails the test instead of hanging when no final callback arrives within ten seconds;
            // returning this lets assertions chain onto the call.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        // The root URL ends in a slash, which Retrofit requires of a base URL, and relative paths
        // such as "upload" resolve against it.
        baseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private File textFile(String name, String text) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File photo(String name, int color) throws Exception {
        File photo = temp.newFile(name);
        // The source is 3000 pixels wide, so the 750-pixel width checked later shows a scale-down
        // by four.
        Bitmap bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return photo;
    }

    private String sentBody() throws InterruptedException {
        // ISO-8859-1 maps each byte to one char, so binary JPEG bytes survive and can be matched
        // with contains() against a file decoded the same way; takeRequest returns null if nothing
        // arrives within ten seconds.
        return server.takeRequest(10, TimeUnit.SECONDS).getBody().readString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void uploadOneFileWithProgress() throws Exception {
        File file = textFile("a.txt", "hello upload");
        server.enqueue(new MockResponse().setBody("saved"));
        Listener listener = new Listener();
        QxqUpLoadUtil.newInstance().upload(baseUrl, "upload", "photo", file, listener);

        assertEquals("saved", listener.await().reply);
        // The reported total is the file's byte count, 12 for "hello upload", and the last
        // progress report reaches it.
        assertEquals(file.length(), listener.total);
        assertEquals(listener.total, listener.progress);
        String body = sentBody();
        assertTrue(body.contains("name=\"photo\"; filename=\"a.txt\""));
        assertTrue(body.contains("hello upload"));
    }

    @Test
    public void uploadSeveralFilesAndFormFields() throws Exception {
        Map<String, File> files = new HashMap<>();
        files.put("first", textFile("1.txt", "one"));
        files.put("second", textFile("2.txt", "two"));
        server.enqueue(new MockResponse().setBody("both"));
        Listener listener = new Listener();
        // Both files travel in one request, so a single queued response answers them.
        QxqUpLoadUtil.newInstance().uploadFiles(baseUrl, "files", files, listener);
        assertEquals("both", listener.await().reply);
        String body = sentBody();
        assertTrue(body.contains("name=\"first\"") && body.contains("one"));
        assertTrue(body.contains("name=\"second\"") && body.contains("two"));

        Map<String, String> form = new HashMap<>();
        form.put("userId", "7");
        server.enqueue(new MockResponse().setBody("info"));
        listener = new Listener();
        QxqUpLoadUtil.newInstance().uploadInfo(baseUrl, "info", "avatar", textFile("3.txt", "three"), form, listener);
        assertEquals("info", listener.await().reply);
        assertEquals(listener.total, listener.progress);
        body = sentBody();
        // The form field is its own part: a one-byte body "7" preceded by a Content-Length header
        // and no filename.
        assertTrue(body.contains("name=\"userId\"\r\nContent-Length: 1\r\n\r\n7"));
        assertTrue(body.contains("name=\"avatar\"; filename=\"3.txt\"") && body.contains("three"));
    }

    @Test
    public void serverErrorIsAFailure() throws Exception {
        // A 500 with an empty body must reach onFailure with a message that names the status code.
        server.enqueue(new MockResponse().setResponseCode(500));
        Listener listener = new Listener();
        QxqUpLoadUtil.newInstance().upload(baseUrl, "upload", "photo", textFile("a.txt", "x"), listener);
        assertTrue(listener.await().failures.get(0).contains("500"));
    }

    @Test
    public void builderCompressesImageFirst() throws Exception {
        File photo = photo("photo.jpg", Color.BLUE);
        server.enqueue(new MockResponse().setBody("uploaded"));
        // ProgressDialog needs an activity context, supplied here by a Robolectric activity.
        ProgressDialog dialog = new ProgressDialog(Robolectric.setupActivity(Activity.class));
        Listener listener = new Listener();
        new UpLoadBuilder(new Retrofit.Builder().baseUrl(baseUrl).build())
                .setUpLoadFilePath(photo.getPath())
                .setUpLoadFileName("image")
                .setUpLoadUrl("upload")
                .setUpLoadIsImage(true)
                .setUpLoadProgressDialog(dialog)
                .setUpLoadListener(listener)
                .startUploadFile();

        assertEquals("uploaded", listener.await().reply);
        // The builder is expected to write its compressed copy to this fixed path under external
        // storage and upload that file under its own name.
        File compressed = new File(Environment.getExternalStorageDirectory(), "qxqsdk/images/compress_image.jpg");
        assertEquals(750, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
        String body = sentBody();
        assertTrue(body.contains("name=\"image\"; filename=\"compress_image.jpg\""));
        // The uploaded part must hold exactly the bytes of the compressed file, not the original
        // photo.
        assertTrue(body.contains(new String(Files.readAllBytes(compressed.toPath()), StandardCharsets.ISO_8859_1)));
        MainLooper.idleUntil(() -> "正在上传图片...".equals(String.valueOf(shadowOf(dialog).getTitle())));
        assertEquals(100, dialog.getMax());
    }

    @Test
    public void builderCompressesEachOfSeveralImages() throws Exception {
        Map<String, String> photos = new HashMap<>();
        photos.put("first", photo("1.jpg", Color.RED).getPath());
        photos.put("second", photo("2.jpg", Color.BLUE).getPath());
        server.enqueue(new MockResponse().setBody("both"));
        Listener listener = new Listener();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).build();
        new UpLoadBuilder(retrofit).setUpLoadFiles(photos).setUpLoadUrl("files").setUpLoadIsImage(true)
                .setUpLoadListener(listener).startUploadFiles();
        assertEquals("both", listener.await().reply);
        String body = sentBody();
        // Each source is compressed again into a fresh temp file with ImageUtils.compressBitmap,
        // which assumes compression gives the same bytes each time.
        for (String path : photos.values()) {
            File compressed = temp.newFile();
            ImageUtils.compressBitmap(path, compressed.getPath());
            assertTrue(body.contains(new String(Files.readAllBytes(compressed.toPath()), StandardCharsets.ISO_8859_1)));
        }

        listener = new Listener();
        // A .jpg file holding plain text makes the image step fail before any request is sent.
        new UpLoadBuilder(retrofit).setUpLoadFilePath(textFile("broken.jpg", "not a jpeg").getPath())
                .setUpLoadFileName("image").setUpLoadUrl("upload").setUpLoadIsImage(true)
                .setUpLoadListener(listener).startUploadFile();
        // One failure is reported, and the request count stays at the single earlier request, so
        // the broken image never reached the server.
        assertEquals(1, listener.await().failures.size());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void builderReportsMissingSettings() {
        Listener listener = new Listener();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).build();
        // Each builder below lacks one setting in turn: the Retrofit instance, the file path, the
        // field name, the URL, and the file map.
        new UpLoadBuilder(null).setUpLoadListener(listener).startUploadFile();
        new UpLoadBuilder(retrofit).setUpLoadListener(listener).startUploadFile();
        new UpLoadBuilder(retrofit).setUpLoadListener(listener).setUpLoadFilePath("a.jpg").startUploadInfo();
        new UpLoadBuilder(retrofit).setUpLoadListener(listener).setUpLoadFilePath("a.jpg").setUpLoadFileName("image")
                .startUploadFile();
        new UpLoadBuilder(retrofit).setUpLoadListener(listener).setUpLoadUrl("upload").startUploadFiles();
        assertEquals(Arrays.asList("请在Application里面设置baseUrl!", "请设置需要上传的文件路径!",
                "请设置上传文件在服务器接收的名字!", "请设置上传的地址!", "请设置需要上传的文件集!"), listener.failures);
        // No check failure may send anything to the server.
        assertEquals(0, server.getRequestCount());
    }
}
