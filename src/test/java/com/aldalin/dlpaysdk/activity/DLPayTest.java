/*
 * Robolectric tests that drive the pay flow the way the cash page would. startPay launches
 * DLwebViewActivity from a host activity, with a callback that collects "result message" strings.
 * callPage invokes the page's "dopay" JavaScript bridge by reflection. The tests check the result
 * reported for each callback code, the hand-off to wallet apps by URL scheme, the statistics GET
 * reaching a MockWebServer, and the crash handler reporting before it passes the crash on.
 */
package com.aldalin.dlpaysdk.activity;

import static com.aldalin.dlpaysdk.encryutil.StringUtil.RESULT_PAY_CANCLE;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.RESULT_PAY_FAIL;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.RESULT_PAY_ING;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.RESULT_PAY_SUCCESS;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.USER_PAY_CANCLE;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.USER_PAY_FAIL;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.USER_PAY_ING;
import static com.aldalin.dlpaysdk.encryutil.StringUtil.USER_PAY_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.net.ExcDetail;
import com.aldalin.dlpaysdk.net.MyUncaughtExceptionHandler;
import com.aldalin.dlpaysdk.net.UrlConstant;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DLPayTest {
	private static final String CASH_URL = "https://cash.example/order/1";

	private final MockWebServer notifyServer = new MockWebServer();
	/**
	 * Each callback appends one entry, so the list's size shows how many results were reported.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void pointStatisticsAtLocalServer() throws Exception {
		notifyServer.start();
		// UrlConstant is static, so each test repoints it at its own fresh server.
		UrlConstant.payStatisticsUrl = notifyServer.url("/notify/log/pay").toString();
	}

	@After
	public void stopServer() throws Exception {
		notifyServer.shutdown();
	}

	private DLwebViewActivity startPay() {
		Activity host = Robolectric.setupActivity(Activity.class);
		DLPayManager.startPay(host, "app-1", CASH_URL, (result, message) -> results.add(result + " " + message));
		// startPay only sends an Intent; the test builds the started activity from that Intent
		// itself.
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(DLwebViewActivity.class, started).setup().get();
	}

	private static WebView webView(Activity page) {
		// The WebView is expected to be the first child of the content view.
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the page's JavaScript does: window.dopay.name(args). */
	private static void callPage(Activity page, String name, String... args) throws Exception {
		Object dopay = shadowOf(webView(page)).getJavascriptInterface("dopay");
		Class<?>[] types = new Class<?>[args.length];
		// Bridge methods are looked up by name and argument count, with every argument a String.
		Arrays.fill(types, String.class);
		Method method = dopay.getClass().getMethod(name, types);
		method.setAccessible(true);
		method.invoke(dopay, (Object[]) args);
	}

	/** A real WebView calls the page's bridge on a thread of its own. */
	private static void callPageFromBridgeThread(Activity page, String name, String... args) throws Exception {
		List<Exception> errors = new ArrayList<>();
		// The call runs on a separate thread that is joined, so anything the page posts to the
		// main looper stays queued until the test idles it.
		Thread bridge = new Thread(() -> {
			try {
				callPage(page, name, args);
			} catch (Exception e) {
				errors.add(e);
			}
		});
		bridge.start();
		bridge.join();
		// An exception on another thread would not fail the test, so exceptions are collected and
		// the list must be empty.
		assertEquals(Arrays.asList(), errors);
	}

	private String lastResult() {
		return results.get(results.size() - 1);
	}

	@Test
	public void payPageReportsResultsAndCloses() throws Exception {
		DLwebViewActivity page = startPay();
		// The page loads the cash URL with /0 appended.
		assertEquals(CASH_URL + "/0", shadowOf(webView(page)).getLastLoadedUrl());
		// Code 2 reports success and closes the page. Further down, 4 reports fail, 3 shows its
		// message in a dialog and keeps the page open, and 1 reports paying.
		callPage(page, "callback", "2", "");
		assertEquals(RESULT_PAY_SUCCESS + " " + USER_PAY_SUCCESS, lastResult());
		assertTrue(page.isFinishing());

		page = startPay();
		callPage(page, "callback", "4", "");
		assertEquals(RESULT_PAY_FAIL + " " + USER_PAY_FAIL, lastResult());

		page = startPay();
		callPageFromBridgeThread(page, "callback", "3", "余额不足");
		// The dialog appears only after the main looper runs what the bridge thread posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		JsResult alert = new JsResult(result -> { });
		// The page handles a JavaScript alert itself (returns true) and confirms it at once.
		assertTrue(shadowOf(webView(page)).getWebChromeClient().onJsAlert(webView(page), CASH_URL, "提示", alert));
		assertTrue(alert.getResult());
		// Code 3 adds no result, so the list still holds only the two earlier ones.
		assertEquals(2, results.size());
		assertFalse(page.isFinishing());
		callPage(page, "callback", "1", "");
		assertEquals(RESULT_PAY_ING + " " + USER_PAY_ING, lastResult());

		page = startPay();
		// Both acfinish and the back key report cancel and close the page.
		callPage(page, "acfinish");
		assertEquals(RESULT_PAY_CANCLE + " " + USER_PAY_CANCLE, lastResult());
		assertTrue(page.isFinishing());

		page = startPay();
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(RESULT_PAY_CANCLE + " " + USER_PAY_CANCLE, lastResult());
		assertTrue(page.isFinishing());
		// There is one result per page: success, fail, paying and two cancels.
		assertEquals(5, results.size());
	}

	@Test
	public void payByWalletApp() throws Exception {
		DLwebViewActivity page = startPay();
		// With WeChat not installed, choosing it reports fail with its own message and closes the
		// page.
		callPage(page, "startPayWay", "wechat", "https://cash.example/wx");
		assertEquals(RESULT_PAY_FAIL + " 未发现有效应用", lastResult());
		assertTrue(page.isFinishing());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		page = startPay();
		WebView webView = webView(page);
		// Calls with two, three and four strings all resolve, so the bridge accepts each of these
		// argument counts.
		callPage(page, "startPayWay", "wechat", "https://cash.example/wx", "", "0");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://cash.example/wx", shadowOf(webView).getLastLoadedUrl());
		callPage(page, "startPayWay", "alipay", "https://cash.example/ali", "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://cash.example/ali", shadowOf(webView).getLastLoadedUrl());
		// payType records the most recent choice.
		assertEquals("alipay", DLPayManager.payType);

		// The client takes over alipays: URLs and opens them as an activity; weixin: URLs are
		// started for a result with request code 20.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/pay"));
		assertEquals("alipays://platformapi/pay", shadowOf(page).getNextStartedActivity().getDataString());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
		ShadowActivity.IntentForResult wallet = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(20, wallet.requestCode);
		assertEquals(Intent.ACTION_VIEW, wallet.intent.getAction());
		// Returning from the wallet asks the page for the result through javascript:payResult()
		// instead of reporting one directly.
		shadowOf(page).receiveResult(wallet.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:payResult()", shadowOf(webView).getLastLoadedUrl());
		assertEquals(1, results.size());
		// After this, starting an intent that no activity resolves throws, so the mqqapi: URL ends
		// in fail with 应用异常.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mqqapi://forward/url?src_type=web");
		assertEquals(RESULT_PAY_FAIL + " 应用异常", lastResult());

		// For request code 10, the pay_result extra maps to success or cancel; a canceled result
		// with no data maps to fail and closes the page.
		page.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals(RESULT_PAY_SUCCESS + " " + USER_PAY_SUCCESS, lastResult());
		page.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		assertEquals(RESULT_PAY_CANCLE + " " + USER_PAY_CANCLE, lastResult());
		page.onActivityResult(10, Activity.RESULT_CANCELED, null);
		assertEquals(RESULT_PAY_FAIL + " " + USER_PAY_FAIL, lastResult());
		assertTrue(page.isFinishing());
	}

	@Test
	public void statisticsReachNotifyServer() throws Exception {
		DLwebViewActivity page = startPay();
		// A numeric channel id shows up as payType "qq" in the report.
		callPage(page, "startPayWay", "4000000001", "https://cash.example/qq");
		callPage(page, "callback", "2", "");

		// The report is sent from a background thread, so the test waits up to 10 seconds for it.
		HttpUrl report = notifyServer.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
		assertEquals("/notify/log/pay", report.encodedPath());
		assertEquals("app-1", report.queryParameter("appId"));
		assertEquals("qq", report.queryParameter("payType"));
		assertEquals(RESULT_PAY_SUCCESS, report.queryParameter("payResult"));
		assertEquals(DLwebViewActivity.getPayShowTime(), report.queryParameter("payShowTime"));
		assertEquals(DLPayManager.payTypeCertainTime, report.queryParameter("payTypeCertainTime"));
		assertEquals(DLwebViewActivity.getPayResultCallbackTime(), report.queryParameter("payResultCallbackTime"));
	}

	@Test
	public void crashIsReportedThenHandedOnToPreviousHandler() throws Exception {
		// The previous handler is saved and restored in finally, so the global handler does not
		// leak into other tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		// This handler plays the previously installed one; the request-count check proves the
		// crash report was sent before the crash was handed on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			assertEquals(1, notifyServer.getRequestCount());
			handedOn.add(e);
		});
		UrlConstant.exceptionUrl = notifyServer.url("/notify/log/exception").toString();
		// One queued response answers the crash report.
		notifyServer.enqueue(new MockResponse());
		ShadowBuild.setModel("Pixel 7");
		try {
			startPay();
			Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(sdkHandler instanceof MyUncaughtExceptionHandler);
			startPay();
			// A second startPay keeps the same handler instead of wrapping it again.
			assertSame(sdkHandler, Thread.getDefaultUncaughtExceptionHandler());

			RuntimeException crash = new IllegalStateException("boom");
			sdkHandler.uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), handedOn);
			HttpUrl report = notifyServer.takeRequest().getRequestUrl();
			assertEquals("Pixel 7", report.queryParameter("mobileModel"));
			// The stack trace is sent Base64-encoded in the ExceptionStack parameter.
			String stack = new String(Base64Utils.decode(report.queryParameter("ExceptionStack")));
			assertEquals(ExcDetail.getStackTraceAsString(crash), stack);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
