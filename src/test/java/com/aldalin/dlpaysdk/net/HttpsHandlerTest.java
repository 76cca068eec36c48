/*
 * Robolectric tests of HttpsHandler against a MockWebServer. Each call reports onHttpStart, then
 * success or error, through Message callbacks on the main looper; these are recorded as strings in
 * events. The tests cover order replies treated as errors, the no-network dialog, RSA public-key
 * decryption of several blocks, and multipart POST with an optional file part.
 */
package com.aldalin.dlpaysdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.ixneren.MainLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpsHandlerTest {
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();
	private final MockWebServer server = new MockWebServer();
	private final List<String> events = new ArrayList<>();
	private Activity host;
	private HttpsHandler handler;

	@Before
	public void setUp() throws Exception {
		server.start();
		host = Robolectric.setupActivity(Activity.class);
		// Each callback records its name with msg.obj, so both the order and the texts can be
		// compared.
		handler = new HttpsHandler() {
			@Override
			public void onHttpStart(Message msg) {
				events.add("start");
			}

			@Override
			public void onHttpSuccess(Message msg) {
				events.add("success " + msg.obj);
			}

			@Override
			public void onHttpError(Message msg) {
				events.add("error " + msg.obj);
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void awaitEvents(int count) throws InterruptedException {
		// Callbacks arrive from a worker through the main looper, so the looper is idled until the
		// expected count is reached.
		MainLooper.idleUntil(() -> events.size() >= count);
	}

	@Test
	public void orderReplyNotFromProviderIsAnError() throws Exception {
		// The reply is valid Base64 of a JSON body, yet the handler still reports 网络通信错误.
		server.enqueue(new MockResponse().setBody(Base64Utils.encode("{\"respCode\":\"200\"}".getBytes())));
		handler.getHttpsResponse(host, server.url("/order").toString(), "{\"amount\":1}");
		awaitEvents(2);
		assertEquals(Arrays.asList("start", "error 网络通信错误"), events);
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		// The body is the JSON string, URL-encoded as a whole.
		assertEquals("%7B%22amount%22%3A1%7D", request.getBody().readUtf8());

		// An HTTP 500 maps to the maintenance message; events 2 and 3 are this call's start and
		// error.
		server.enqueue(new MockResponse().setResponseCode(500));
		handler.getHttpsResponse(host, server.url("/order").toString(), "{}");
		awaitEvents(4);
		assertEquals("error 系统维护中, 请稍后重试", events.get(3));
	}

	@Test
	public void noNetworkShowsDialogAndSendsNothing() {
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the handler shows a dialog and returns without sending any
		// request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		handler.getHttpsResponse(host, server.url("/order").toString(), "{}");
		assertEquals("亲，没有网络哦", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void publicKeyDecryptionTakesOneBlockAtATime() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		byte[] plain = new byte[200];
		new Random(7).nextBytes(plain);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The private key encrypts in two blocks: 117 bytes is the most PKCS#1 padding allows with
		// a 1024-bit key (128-11), and 117+83 makes 200.
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypted.write(cipher.doFinal(plain, 0, 117));
		encrypted.write(cipher.doFinal(plain, 117, 83));

		// The public key is passed as Base64 of its X.509 encoding, and the two 128-byte cipher
		// blocks must come back as the original 200 bytes.
		String publicKey = Base64Utils.encode(keyPair.getPublic().getEncoded());
		assertArrayEquals(plain, RSAUtil.decryptByPublicKey(encrypted.toByteArray(), publicKey));
	}

	@Test
	public void postHttpThroughPooledClient() throws Exception {
		File conf = temp.newFile("conf.txt");
		Files.write(conf.toPath(), "conf-data".getBytes());
		server.enqueue(new MockResponse().setBody("pong"));
		// The text goes into a part named body, URL-encoded so that a=1 becomes a%3D1, and the
		// file goes into part conf with its file name.
		handler.postHttp(host, server.url("/post").toString(), "a=1", conf, null, null);
		awaitEvents(2);
		assertEquals(Arrays.asList("start", "success pong"), events);
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		String body = request.getBody().readUtf8();
		assertTrue(body.contains("name=\"body\"") && body.contains("a%3D1"));
		assertTrue(body.contains("name=\"conf\"; filename=\"conf.txt\"") && body.contains("conf-data"));

		server.enqueue(new MockResponse().setResponseCode(500));
		handler.postHttp(host, server.url("/post").toString(), "a=1", null, null, null);
		awaitEvents(4);
		assertEquals("error 系统维护中, 请稍后重试", events.get(3));

		String closedUrl = server.url("/post").toString();
		// With the server closed the connection fails, which is reported as 网络通信错误 rather than the
		// HTTP-error text.
		server.shutdown();
		handler.postHttp(host, closedUrl, "a=1", null, null, null);
		awaitEvents(6);
		assertEquals("error 网络通信错误", events.get(5));
	}
}
