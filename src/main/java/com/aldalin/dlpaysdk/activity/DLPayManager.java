/*
 * Starts a payment: startPay stores the merchant app id and the result callback in static state,
 * clears the previous payment's statistics fields and opens DLwebViewActivity with the cashier
 * URL. getAppID returns the id stored by the latest startPay.
 */
package com.aldalin.dlpaysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldalin.dlpaysdk.callback.DLPayCallback;
import com.aldalin.dlpaysdk.net.MyUncaughtExceptionHandler;
import com.aldalin.dlpaysdk.net.UrlConstant;

public class DLPayManager {
	public static final String version = "1.0";

	/**
	 * 本次支付的类型、结果和确定支付方式的时间, 支付统计时发送
	 */
	public static String payType;
	public static String payResult;
	public static String payTypeCertainTime;

	public static String getAppID() {
		return DLwebViewActivity.getPayAppid();
	}

	/**
	 * 打开收银台页面开始支付
	 * 
	 * @param appId
	 *            商户的应用id
	 * @param cashUrl
	 *            收银台地址
	 * @param callback
	 *            支付结果回调
	 */
	public static void startPay(Activity activity, String appId, String cashUrl, DLPayCallback callback) {
		DLwebViewActivity.setPayAppid(appId);
		UrlConstant.callback = callback;
		payType = null;
		payResult = null;
		payTypeCertainTime = null;
		// The handler is installed only when the current default is not already one, so repeated
		// payments don't replace it.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(activity.getApplicationContext()));
		}

		Bundle bundle = new Bundle();
		bundle.putString("cashUrl", cashUrl);
		Intent intent = new Intent(activity, DLwebViewActivity.class);
		intent.putExtra("bundle", bundle);
		activity.startActivity(intent);
	}
}
