/*
 * Helpers for the pay SDK's statistics report and for device facts. sendData() reads the pay state
 * held in DLPayManager and DLwebViewActivity, builds a GET query from it, and sends the request
 * from a new thread through sendData(String), which ignores every failure. The other methods read
 * package, device and build information from Context and Build.
 */
package com.aldalin.dlpaysdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.activity.DLwebViewActivity;
import com.aldalin.dlpaysdk.net.UrlConstant;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppUtil {

	/**
	 * 发送支付统计, 在子线程里请求
	 */
	public static void sendData() {
		// The order of these pairs sets the order of the query parameters; a null value becomes an
		// empty parameter through encode.
		String[][] params = { { "version", DLPayManager.version }, { "appId", DLPayManager.getAppID() },
				{ "payType", DLPayManager.payType }, { "payResult", DLPayManager.payResult },
				{ "payShowTime", DLwebViewActivity.getPayShowTime() },
				{ "payTypeCertainTime", DLPayManager.payTypeCertainTime },
				{ "payResultCallbackTime", DLwebViewActivity.getPayResultCallbackTime() } };
		StringBuilder url = new StringBuilder(UrlConstant.payStatisticsUrl);
		for (int i = 0; i < params.length; i++) {
			// The first pair gets "?" and the rest get "&", so version 1 and appId app-1 give
			// ...?version=1&appId=app-1 with each value URL-encoded.
			url.append(i == 0 ? "?" : "&").append(params[i][0]).append("=").append(encode(params[i][1]));
		}
		final String statisticsUrl = url.toString();
		// Android does not allow network calls on the main thread, so the GET runs on its own
		// thread and the caller does not wait for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendData(statisticsUrl);
			}
		}).start();
	}

	public static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * GET请求url, 失败不处理
	 */
	public static void sendData(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// getResponseCode sends the request and waits for the status; the body is never read.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
		}
	}

	public static boolean isWeixinAvilible(Context context) {
		try {
			// This is only a presence check: NameNotFoundException means the package is not
			// installed.
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getPkgName(Context context) {
		return context.getPackageName();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 设备id(ANDROID_ID, 不需要权限)
	 */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
