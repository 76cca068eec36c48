/*
 * Runs HTTP requests on background threads and reports their progress back through this Handler's
 * message queue. Callers invoke postHttp or a getHttpsResponse overload with a Context; each
 * checks connectivity first, then starts a runnable. The runnable sends RESPONSE_START, performs
 * the request and sends a success, failure or error message, whose what code handleMessage routes
 * to an overridable onHttp callback. RequestRunnable posts a body, Base64-decodes and decrypts the
 * reply, keeps any cashUrl in a static field and stores Set-Cookie values in SharedPreferences.
 * PostHttpRunnable sends a multipart form through the shared HttpClientHelper client. Every call
 * overwrites the ctx field, which the cookie, toast and dialog code all read.
 */
package com.aldalin.dlpaysdk.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class HttpsHandler extends Handler {

	public static final String TAG = HttpsHandler.class.getSimpleName();
	// 系统默认的主机名校验, 在替换默认校验之前取得
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	private SharedPreferences cookiePreferences;
	private ProgressDialog loadingDialog;
	
	/**
	 * Set by each request method before the network check. Cookie storage, toasts and the
	 * no-network dialog all read it, so a request must be issued before saveCookie or getCookei is
	 * called.
	 */
	private Context ctx;
	/**
	 * Holds the worker only for getHttpsResponse calls with keepThread true; other requests run on
	 * untracked threads.
	 */
	private Thread thread;	
	/**
	 * Static, so the last cashUrl from any instance's response is shared by all handlers; it stays
	 * null until a decrypted reply contains one.
	 */
	private static String cashUrl = null;
	public static final int REQUEST_DEFAULT = 0;
	public static final int REQUEST_GET_MSG = 1;
	public static final int REQUEST_REGISTER = 2;
	public static final int NOTLOGIN = 5;
	public static final int NETERROR = 6;

	// 开始请求
	public static final int RESPONSE_START = 1;
	// 成功
	public static final int RESPONSE_SUCCESS = 0;

	/**
	 * Sent instead of RESPONSE_SUCCESS when the decrypted respCode is 1000.
	 */
	public static final int RESPONSE_SUCCESSES = 7;

	// 后台错误
	public static final int RESPONSE_ERROR = 2;
	public static final int RESPONSE_FAILURE = 3;
	public static final int RESPONSE_CONNECT_TIMEOUT = 4;
	public static final int RESPONSE_RECEIVE_TIMEOUT = 5;
	// session失效
	public static final int RESPONSE_LOGINOUT = 6;

	public void onHttpStart(Message msg) {
	}

	public void onHttpSuccess(Message msg) {
	}
	public void onHttpSuccesses(Message msg) {
	}

	/**
	 * 处理http调用过程出现的异常
	 * 
	 * @param msg
	 */
	public void onHttpFailure(Message msg) {
		// Shows the toast only for a null message. A dispatched failure carries the server's
		// decrypted reply in obj for an override to read.
		if (msg == null) {
			Toast.makeText(ctx, "网络通信错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 处理服务器返回的业务异常
	 * 
	 * @param msg
	 */
	public void onHttpError(Message msg) {

	}

	public void onHttpSessionTimeOut(Message msg) {

	}

	@Override
	public void handleMessage(Message msg) {
		// Runs on the Looper thread this handler is bound to. Codes without a case, such as
		// RESPONSE_CONNECT_TIMEOUT (4) and RESPONSE_RECEIVE_TIMEOUT (5), fall to default and throw
		// there.
		switch (msg.what) {
		case RESPONSE_START:
			onHttpStart(msg);
			break;
		case RESPONSE_SUCCESS:
			onHttpSuccess(msg);
			break;
		case RESPONSE_FAILURE:
			onHttpFailure(msg);
			break;
		case RESPONSE_ERROR:
			onHttpError(msg);
			break;
		case RESPONSE_SUCCESSES:
			onHttpSuccesses(msg);
			break;
		case RESPONSE_LOGINOUT:
			onHttpSessionTimeOut(msg);
			break;
		default:
			throw new IllegalArgumentException("网络通信错误");
		}
	}

	/**
	 * 处理https post请求调用
	 * 
	 * @param url
	 *            服务器地址
	 * @param body
	 *            post内容
	 */
	public void postHttp(Context ctx,String url, String body,
			File confF, File clsF, File paramsF) {
		
		this.ctx = ctx;
		if (checkNet()) {
			try {
				// The body is URL-encoded before it becomes the multipart body part. If encoding
				// fails, nothing is sent and no message is posted.
				body = URLEncoder.encode(body, "utf-8");
				new Thread(new PostHttpRunnable(url, body, confF,
						clsF, paramsF)).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理https post请求调用
	 * 
	 * @param url
	 *            服务器地址
	 * @param body
	 *            post内容
	 */
	public void getHttpsResponse(Context ctx,String url, String body) {
		this.ctx = ctx;
		if (checkNet()) {
			try {
				// The body is URL-encoded here but not in the five-argument overload, so the two
				// paths send different bytes for the same text.
				body = URLEncoder.encode(body, "utf-8");
				new Thread(new RequestRunnable(url, body)).start();
			} catch (UnsupportedEncodingException e) {
				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "UnsupportedEncodingException", e);
			}
		}
	}
	
	/**
	 * 处理https post请求调用
	 * 
	 * @param url
	 *            服务器地址
	 * @param body
	 *            post内容
	 *            @param keepThread 是否需求控制这个Thread
	 *            @param loadingDialog
	 */	
	public void getHttpsResponse(Context ctx,String url, String body, Boolean keepThread,ProgressDialog loadingDialog) {
		this.ctx = ctx;
		// Kept so the no-network dialog's buttons can dismiss it.
		this.loadingDialog = loadingDialog;
		
		if (checkNet()) {
			// arg1 tags the START, success and failure messages: 0 when the thread is kept in the
			// thread field, 1 otherwise. Error messages leave arg1 at 0.
			if (keepThread) {
				thread = new Thread(new RequestRunnable(url, body, 0));
				thread.start();
			} else {
				new Thread(new RequestRunnable(url, body, 1)).start();
			}
		}
	}
	
	/**
	 * Returns true when online. Otherwise it shows a dialog offering system settings or cancel and
	 * returns false at once, so the caller starts no request. Either button dismisses and clears
	 * any stored loading dialog.
	 */
	private boolean checkNet() {
		if (!isConnect(ctx)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("亲，没有网络哦");
			builder.setTitle("温馨提示");
			
			builder.setPositiveButton("设置",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
			        		ctx.startActivity(intent);
			        		if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					});
			builder.setNegativeButton(ctx.getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (loadingDialog != null) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
						}
					});
			builder.create().show();
		}else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 处理https请求
	 * 
	 */
	private class RequestRunnable implements Runnable {

		/**
		 * Copied into every START, success and failure message so receivers can tell which kind of
		 * call produced it.
		 */
		private int arg1 = 0;

		private String url;

		public RequestRunnable(String url, String body) {
			this.url = url;
			this.requeststr = body;
		}

		public RequestRunnable(String url, String body, int arg1) {
			this.url = url;
			this.arg1 = arg1;
			this.requeststr = body;
		}

		private String requeststr;

		/**
		 * 获取本地Cookies
		 */
		private String getLocalCookies() {
			String s = getCookei();
			if (s == null) {
				s = "";
			}
			return s;
		}

		/**
		 * 初始化https连接
		 */
		private HttpsURLConnection initHttps(String url)
				throws NoSuchAlgorithmException, KeyManagementException,
				IOException {
			// 初始化https参数
			SSLContext sslCtx = SSLContext.getInstance("TLS");
			// Trust decisions go to MyTrustManager, which defers to the platform's default trust
			// manager.
			TrustManager xtm = new MyTrustManager();

			sslCtx.init(null, new TrustManager[] { xtm }, new SecureRandom());
			// Each call replaces HttpsURLConnection's process-wide default socket factory and
			// hostname verifier, so every later HTTPS connection in the app uses this TLS context
			// and MyHostnameVerifier.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslCtx
					.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());

			return (HttpsURLConnection) (new URL(url).openConnection());
		}
		
		/**
		 * 初始化http连接
		 */
		private HttpURLConnection initHttp(String url)
				throws NoSuchAlgorithmException, KeyManagementException,
				IOException {
			return (HttpURLConnection) (new URL(url).openConnection());
		}

		/**
		 * 设置本地Cookies
		 * 
		 * @param conn
		 */
		private void setLocalCookies(HttpURLConnection conn) {
			// A response can carry several Set-Cookie headers, but saveCookie overwrites one key,
			// so only the last survives: for headers a then b, b is stored.
			Map<String, List<String>> headerMap = conn.getHeaderFields();
			List<String> cookiesHeader = headerMap.get("Set-Cookie");
			if (null != cookiesHeader && cookiesHeader.size() > 0) {
				for (String cookie : cookiesHeader) {
					saveCookie(cookie);
				}	
			}
		}

		@Override
		public void run() {
			// START goes out before any network work, so the UI can react even if the request then
			// fails.
			Message msg = obtainMessage(RESPONSE_START);
			msg.arg1 = this.arg1;
			msg.obj = "";
			sendMessage(msg);

			try {
				HttpURLConnection conn = initHttp(url);
			
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// 60000 ms, so connecting and reading can each take up to a minute.
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.connect();

				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				System.err.println(requeststr);
				// The body is sent as UTF-8 bytes. Closing the stream before getResponseCode
				// completes the request.
				byte[] writebytes = requeststr.getBytes("utf-8");
				out.write(writebytes, 0, writebytes.length);
				
				out.flush();
				out.close();

				int responseCode = conn.getResponseCode();
				
				
				// Only HTTP 200 is parsed. Any other status posts RESPONSE_ERROR with a fixed
				// maintenance text and no arg1.
				if (responseCode == 200) {
					// 收
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String line = null;
					StringBuilder builder = new StringBuilder();
					// Lines are joined without separators, so the Base64 text reaches the decoder
					// as one string.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					
					//解密处理
					String message = new String(RSAUtil.decryptByPublicKey(Base64Utils.decode(builder.toString()), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0dYM3DXkVg9q+WcNjBPWaUwKoeRMrwdE4p4F6fiztv/Ys6F5AxGCbFW5UfbtbQavMp9Rrg3+8mJ5/Lp8sjf471NFe6EvbCcVwJ63Q6fA4xVyCAE7mQdfAlpCk9WKN7Qa/HqwO/OM6JDyOyycnjnNi3f3K2tK/JbWd/SHYOSMEDQIDAQAB"));
					JSONObject json = new JSONObject(message);
					try {
						// cashUrl is optional; if the key is missing, the exception is ignored and
						// the previous value stays.
						cashUrl = json.getString("cashUrl").trim();
					} catch (Exception e) {
					}
					
					//保存COOKEI
					setLocalCookies(conn);

					// respCode 1000 goes to RESPONSE_SUCCESSES and 200 to RESPONSE_SUCCESS, both
					// carrying the decrypted text. Any other code posts RESPONSE_FAILURE with the
					// same text. A missing respCode throws and becomes RESPONSE_ERROR.
					if (json.getString("respCode").trim().equals("200")
							|| json.getString("respCode").trim()
									.equals("1000")) {
						if (json.getString("respCode").trim()
								.equals("1000")) {
							msg = obtainMessage(RESPONSE_SUCCESSES);
							msg.arg1 = this.arg1;
							msg.obj = message;
							sendMessage(msg);
							// Returns so the 1000 case does not also post RESPONSE_SUCCESS.
							return;
						}
						msg = obtainMessage(RESPONSE_SUCCESS);
						msg.arg1 = this.arg1;
						msg.obj = message;
						sendMessage(msg);
					} else {
						msg = obtainMessage(RESPONSE_FAILURE);
						msg.arg1 = this.arg1;
						msg.obj = message;

						sendMessage(msg);

					}
				} else {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "responseCode" + responseCode);
					}
					msg = obtainMessage(RESPONSE_ERROR);
					msg.obj = "系统维护中, 请稍后重试";
					sendMessage(msg);
				}
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "NetworkErrorException", e);
				}
				// Any exception, from connecting through decryption and JSON parsing, ends as
				// RESPONSE_ERROR with the generic network text.
				msg = obtainMessage(RESPONSE_ERROR);
				msg.obj = "网络通信错误";
				sendMessage(msg);
			}
		}

	}

	/**
	 * 处理https post请求
	 * 
	 */
	private class PostHttpRunnable implements Runnable {

		/**
		 * Stays 0, since no constructor sets it.
		 */
		private int arg1 = 0;

		private String url = null;

		private String body = null;

		private File confF = null;

		private File clsF = null;

		private File paramsF = null;

		public PostHttpRunnable() {
		}

		public PostHttpRunnable(String url, String body, File conf, File cls,
				File params) {
			this.url = url;
			this.body = body;
			this.confF = conf;
			this.clsF = cls;
			this.paramsF = params;
		}

		/**
		 * 获取本地Cookies
		 */
		private String getLocalCookies() {

			String s = getCookei();
			if (s == null) {
				s = "";
			}
			return s;
		}

		/**
		 * 设置本地Cookies
		 * 
		 * @param conn
		 */
		private void setLocalCookies(HttpURLConnection conn) {
			Map<String, List<String>> headerMap = conn.getHeaderFields();
			List<String> cookiesHeader = headerMap.get("Set-Cookie");
			if (null != cookiesHeader && cookiesHeader.size() > 0) {
				for (String cookie : cookiesHeader) {
					saveCookie(cookie);
				}	
			}
		}

		@Override
		public void run() {
			Message msg = obtainMessage(RESPONSE_START);
			msg.arg1 = this.arg1;
			msg.obj = "";
			sendMessage(msg);

			// 使用自定义HttpClientHelper.java
			try {
				HttpEntity entity = null;
				HttpPost request = new HttpPost(url);
				MultipartEntity multipart = new MultipartEntity();
				// The body part is always sent; each file part is added only when its File is
				// non-null, so a call with all three null sends the body alone.
				multipart.addPart("body", new StringBody(body));
				if (confF != null) {
					multipart.addPart("conf", new FileBody(confF));
				}
				if (clsF != null) {
					multipart.addPart("cls", new FileBody(clsF));
				}
				if (paramsF != null) {
					multipart.addPart("params", new FileBody(paramsF));
				}
				request.setEntity(multipart);

				// This may be a fresh, uncached client if building the shared one failed.
				HttpClient httpClient = HttpClientHelper.getHttpClient();

				HttpResponse response = httpClient.execute(request);

				int responseCode = response.getStatusLine().getStatusCode();
				StringBuilder builder = new StringBuilder();
				// Unlike RequestRunnable, the reply here is neither decrypted nor parsed. A 200
				// with no entity yields an empty string as obj.
				if (responseCode == 200) {

					entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is));
						String line = null;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					}

					msg = obtainMessage(RESPONSE_SUCCESS);
					msg.arg1 = this.arg1;
					msg.obj = builder.toString();

					sendMessage(msg);
				} else {
					msg = obtainMessage(RESPONSE_ERROR);
					msg.obj = "系统维护中, 请稍后重试";
					sendMessage(msg);
				}
				// Reached only after a result message has been posted; on an exception the catch
				// below runs instead.
				request.abort();
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "NetworkErrorException", e);
				}
				msg = obtainMessage(RESPONSE_ERROR);
				msg.obj = "网络通信错误";
				sendMessage(msg);
			}
		}
	}

	/**
	 * HTTP主机验证类
	 * 
	 */
	@SuppressWarnings("unused")
	private class MyHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostName, SSLSession session) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {

				Log.d(TAG, "hostName:" + hostName + "; \nSSLSession: "
						+ session.getPeerHost() + ":" + session.getPeerPort());
			}
			// DEFAULT_HOSTNAME_VERIFIER was captured at class load, before initHttps installs this
			// verifier as the default. Delegating to it therefore reaches the platform check
			// rather than calling back into this class.
			return DEFAULT_HOSTNAME_VERIFIER.verify(hostName, session);
		}

	}

	/**
	 * https证书验证类
	 * 
	 */
	@SuppressWarnings("unused")
	private class MyTrustManager implements X509TrustManager {
		// 取系统默认的证书校验
		private X509TrustManager getDefaultTrustManager() throws CertificateException {
			// Initializing the factory with a null KeyStore uses the platform's default trusted
			// certificates. The first X509TrustManager it offers is returned, and any failure
			// surfaces as CertificateException.
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (Exception e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// Builds a fresh default trust manager on every check and lets it accept or reject the
			// server chain.
			getDefaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * Stores under the single key cookei in the http preferences file, replacing any earlier
	 * value; commit writes synchronously.
	 */
	public void saveCookie(String cookie) {
		cookiePreferences = ctx
				.getSharedPreferences("http", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookiePreferences.edit();
		editor.putString("cookei", cookie);
		editor.commit();
	}
	
	public String getCookei(){
		SharedPreferences pref = ctx.getSharedPreferences("http",
				Context.MODE_PRIVATE);
		// Returns the empty string when nothing has been stored.
		return pref.getString("cookei", "");
	}

	/**
	 * True only when an active network exists, reports connected and is in state CONNECTED. A
	 * missing service or any exception gives false.
	 */
	private boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}

	public static  String getUrls() {
		// Null until some decrypted response has supplied a cashUrl.
		return cashUrl;
	}
}
