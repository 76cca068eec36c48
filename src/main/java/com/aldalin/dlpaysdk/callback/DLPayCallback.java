package com.aldalin.dlpaysdk.callback;

/**
 * 商户的支付结果回调
 */
public interface DLPayCallback {
	/**
	 * @param result
	 *            StringUtil.RESULT_PAY_*
	 * @param message
	 *            给用户看的提示
	 */
	void dlPayResult(String result, String message);
}
