/*
 * Constant pairs for each pay outcome: a RESULT_PAY_* code that the merchant callback branches on,
 * and a matching USER_PAY_* message shown to the user.
 */
package com.aldalin.dlpaysdk.encryutil;

public class StringUtil {
	/**
	 * 支付结果, 商户据此判断
	 */
	public static final String RESULT_PAY_SUCCESS = "success";
	public static final String RESULT_PAY_FAIL = "fail";
	public static final String RESULT_PAY_CANCLE = "cancel";
	public static final String RESULT_PAY_ING = "paying";

	/**
	 * 给用户看的支付结果
	 */
	public static final String USER_PAY_SUCCESS = "支付成功";
	public static final String USER_PAY_FAIL = "支付失败";
	public static final String USER_PAY_CANCLE = "支付已取消";
	public static final String USER_PAY_ING = "支付处理中";
}
