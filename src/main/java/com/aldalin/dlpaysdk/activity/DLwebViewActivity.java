/*
 * Hosts a cashier web page in a full-screen WebView and turns what happens on it into a payment
 * outcome for the host app. Page script calls the "dopay" bridge to pick a pay type, and the
 * config string it passes goes through handler back into webView.loadUrl on the main thread.
 * Wallet URLs are handed to other activities, whose results return through onActivityResult. A
 * terminal path usually stamps payResultCallbackTime, sets DLPayManager.payResult, calls
 * UrlConstant.callback.dlPayResult, then AppUtil.sendData, and finishes.
 */
package com.aldalin.dlpaysdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldalin.dlpaysdk.callback.DLPayResulthandler;
import com.aldalin.dlpaysdk.encryutil.StringUtil;
import com.aldalin.dlpaysdk.net.UrlConstant;
import com.aldalin.dlpaysdk.util.AppUtil;

@SuppressLint("SetJavaScriptEnabled")
public class DLwebViewActivity extends Activity {
	/**
	 * Compared with TextUtils.equals against the paytype argument that page script passes to
	 * startPayWay; qqCode is matched as a literal string.
	 */
	private String alipayCode = "alipay";
	private String wechatCode = "wechat";
	private String qqCode = "4000000001";

	/**
	 * Set to the newest instance in onCreate; nothing in this class clears it, so getDlv keeps
	 * returning it after finish.
	 */
	private static DLwebViewActivity dlv = null;
	/**
	 * These timing fields hold System.currentTimeMillis rendered as a decimal string of
	 * milliseconds, not a formatted time.
	 */
	private static String payShowTime;
	public static String payResultCallbackTime;
	private static String payAppid = null;
	private WebView webView;
	private String cashUrl;

	public static DLwebViewActivity getDlv() {
		return dlv;
	}

	public static String getPayAppid() {
		return payAppid;
	}

	public static String getPayResultCallbackTime() {
		return payResultCallbackTime;
	}

	public static String getPayShowTime() {
		return payShowTime;
	}

	public static void setPayAppid(String payAppid) {
		DLwebViewActivity.payAppid = payAppid;
	}

	public static void setPayShowTime(String payShowTime) {
		DLwebViewActivity.payShowTime = payShowTime;
	}

	public void dissDialog() {
		// Nulling the field after dismiss makes repeat calls harmless and lets loadDialg build a
		// new dialog next time.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	protected ProgressDialog loadingDialog;

	public void loadDialg() {
		// Indeterminate and not cancelable, so the user cannot close it; only dissDialog from
		// onPageFinished or onDestroy removes it.
		if (loadingDialog == null)
			loadingDialog = ProgressDialog.show(this, "", "正在加载...", true, false);
		else {
			loadingDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 20 comes only from the "weixin" URL branch of shouldOverrideUrlLoading; instead
		// of reading data, it asks the page to query the outcome through its payResult() script.
		switch (requestCode) {
		case 20:
			webView.loadUrl("javascript:payResult()");
			break;

		default:
			// Any other request code: a missing Intent counts as a failure and closes the
			// activity.
			if (null == data) {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
				AppUtil.sendData();
				finish();
				return;
			}
			/**
			 * 获取支付结果
			 */
			String result = data.getExtras().getString("pay_result");
			// Matched case-insensitively, so "SUCCESS" and "success" both count; a value other
			// than success, fail or cancel leaves the activity open with nothing reported.
			if (result.equalsIgnoreCase("success")) {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
				AppUtil.sendData();
				finish();
			} else if (result.equalsIgnoreCase("fail")) {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
				AppUtil.sendData();
				finish();
			} else if (result.equalsIgnoreCase("cancel")) {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens at the end of onCreate after the page
		// starts loading.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		payShowTime = System.currentTimeMillis() + "";

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("bundle");
		// Requires an Intent extra bundle named "bundle" holding "cashUrl"; for a cashUrl of "X"
		// the page loaded below is "X/0".
		cashUrl = bundle.getString("cashUrl");
		dlv = this;
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 开启 DOM storage API 功能
		webView.getSettings().setDomStorageEnabled(true);
		// Exposed to page script as the object dopay; the overloads are told apart by argument
		// count (two, three or four strings).
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void startPayWay(String paytype, String configJson) {
				DLPayManager.payTypeCertainTime = System.currentTimeMillis() + "";
				// Other paytypes are ignored apart from the payTypeCertainTime stamp already
				// written.
				if (TextUtils.equals(paytype, wechatCode) || TextUtils.equals(paytype, qqCode)) {
					if (TextUtils.equals(paytype, wechatCode)) {
						DLPayManager.payType = PAY_WECHAT;
						if (!AppUtil.isWeixinAvilible(DLwebViewActivity.this)) {
							payResultCallbackTime = System.currentTimeMillis() + "";
							UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
							DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
							AppUtil.sendData();
							finish();
							return;
						}
					} else if (TextUtils.equals(paytype, qqCode)) {
						DLPayManager.payType = PAY_QQ;
					}
					// configJson is handed to loadUrl by handler, so the page must send a URL or a
					// "javascript:" string rather than plain JSON.
					Message message = new Message();
					message.obj = configJson;
					handler.sendMessage(message);

				}
			}

			@JavascriptInterface
			public void callback(String orderResult, String message) {
				payResultCallbackTime = System.currentTimeMillis() + "";
				// Codes: "3" shows the message and stays open, "2" is success, "4" is failure, and
				// any other value, null included, is reported as in progress and closes the
				// activity.
				if (TextUtils.equals("0", orderResult)) {
					// "0" needs no action
				} else if (TextUtils.equals("3", orderResult)) {
					// 桥接方法不在主线程, 对话框要在主线程显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog("", message, "确定");
						}
					});
				} else if (TextUtils.equals("2", orderResult)) {
					DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
					AppUtil.sendData();
					finish();
				} else if (TextUtils.equals("4", orderResult)) {
					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
					AppUtil.sendData();
					finish();
				} else {
					DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_ING, StringUtil.USER_PAY_ING);
					AppUtil.sendData();
					finish();
				}
			}

			@JavascriptInterface
			public void acfinish() {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
			}
			@JavascriptInterface
			public void startPayWay(String paytype, String configJson, String appinfo) {
				// Only alipayCode is handled; appinfo must be a decimal integer or
				// Integer.parseInt throws, and the value travels in message.what, which
				// handleMessage does not read.
				DLPayManager.payTypeCertainTime = System.currentTimeMillis() + "";
				if (TextUtils.equals(paytype, alipayCode)) {
					DLPayManager.payType = PAY_ALIPAY;
					Message message = new Message();
					message.obj = configJson;
					message.what = Integer.parseInt(appinfo);
					handler.sendMessage(message);
				}
			}

			@JavascriptInterface
			public void startPayWay(String paytype, String configJson, String appinfo, String flag) {
				// Only wechatCode is handled; unlike the two-argument overload, payTypeCertainTime
				// is stamped only after the app check passes.
				if (TextUtils.equals(paytype, wechatCode)) {
					if (!AppUtil.isWeixinAvilible(DLwebViewActivity.this)) {
						payResultCallbackTime = System.currentTimeMillis() + "";
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
						DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
						AppUtil.sendData();
						finish();
						
					}else{
						DLPayManager.payTypeCertainTime = System.currentTimeMillis() + "";
						// only flag "0" starts the WeChat payment here
						if (flag.equals("0")) {
							DLPayManager.payType = PAY_WECHAT;
							Message message = new Message();
							message.obj = configJson;
							handler.sendMessage(message);
						} 
					}
				}
			}
		}, "dopay");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadDialg();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null || url.equals("") || url.startsWith("weixin") || url.contains("alipay") || url.contains("qq")) {
					if (url.contains("alipay")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Reports failure but keeps the page open, letting the user pick
							// another method.
							reportAppError();
						}
					} else if (url.contains("qq")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							reportAppError();
						}

					} else {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivityForResult(intent, 20);
						} catch (Throwable throwable) {
							reportAppError();
						}

					}
					// Returning true stops the WebView from trying to load the external scheme
					// itself.
					return true;
				}
				return super.shouldOverrideUrlLoading(webView, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dissDialog();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load silently; no prompt is shown.
				handler.cancel();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// 不显示提示, 但要确认, 否则页面脚本一直等待
				result.confirm();
				return true;
			}

		});

		webView.loadUrl(cashUrl + "/0");
		setContentView(webView);
	}

	/**
	 * 支付类型
	 */
	private static String PAY_ALIPAY = "alipay";
	private static String PAY_WECHAT = "wechat";
	private static String PAY_QQ = "qq";
	/**
	 * A cancel result is passed back to the page through cancelPay() and keeps the activity open;
	 * fail and success map directly, and any other result is reported as in progress before
	 * finishing.
	 */
	private DLPayResulthandler resulthandler = new DLPayResulthandler() {

		@Override
		protected void dlPayresult(String result, String message) {
			payResultCallbackTime = System.currentTimeMillis() + "";
			if (TextUtils.equals(StringUtil.RESULT_PAY_CANCLE, result)) {
				webView.loadUrl("javascript:cancelPay()");
			} else {
				if (result.equals(StringUtil.RESULT_PAY_FAIL)) {
					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
					UrlConstant.callback.dlPayResult(result, StringUtil.USER_PAY_FAIL);
				} else if (result.equals(StringUtil.RESULT_PAY_SUCCESS)) {
					DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
					UrlConstant.callback.dlPayResult(result, StringUtil.USER_PAY_SUCCESS);
				} else {
					DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
					UrlConstant.callback.dlPayResult(result, StringUtil.USER_PAY_ING);
				}
				AppUtil.sendData();
				finish();
			}
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there; this is how
	 * bridge calls from the WebView's background thread reach loadUrl.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			webView.loadUrl(msg.obj.toString());
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dissDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back walks the page history first; only on the first page does it count as a user
			// cancel.
			if (webView.canGoBack()) {
                  webView.goBack();
			} else {
				payResultCallbackTime = System.currentTimeMillis() + "";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
			}
			// Returning true consumes the back key in both branches, so the platform never
			// finishes the activity on its own.
			bool = true;
			break;
		default:
			bool = super.onKeyDown(keyCode, event);
			break;
		}
		return bool;
	}

	/**
	 * 打不开钱包应用: 按支付失败报告
	 */
	private void reportAppError() {
		// Unlike the other terminal paths this does not call finish, and the report can fire even
		// though the page stays open for another attempt.
		payResultCallbackTime = System.currentTimeMillis() + "";
		DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
		UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "应用异常");
		AppUtil.sendData();
	}

	/**
	 * Builds an AlertDialog, so it must be called on the UI thread, which is why the bridge posts
	 * it through runOnUiThread.
	 */
	public void showDialog(String title, String content, String buttonName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(content);

		builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}

		);
		// Not cancelable, so only the single button, which just dismisses, closes it.
		builder.setCancelable(false);
		builder.create().show();
	}

}
