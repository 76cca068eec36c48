/*
 * Process-wide mutable settings for the pay SDK: the merchant callback and the two report
 * endpoints. Because they are static, tests repoint them at a local server.
 */
package com.aldalin.dlpaysdk.net;

import com.aldalin.dlpaysdk.callback.DLPayCallback;

public class UrlConstant {
	/**
	 * 商户的支付结果回调, DLPayManager.startPay 设置
	 */
	public static DLPayCallback callback;

	/**
	 * 支付统计地址
	 */
	public static String payStatisticsUrl = "https://notify.example/notify/log/pay";

	/**
	 * 崩溃日志地址
	 */
	public static String exceptionUrl = "https://notify.example/notify/log/exception";
}
