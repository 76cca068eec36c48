/*
 * Reports an uncaught exception to a remote endpoint, then hands it on to the handler that was the
 * default when this object was built. The report sends SDK, app and device details plus the
 * Base64-encoded stack trace as URL query parameters.
 */
package com.aldalin.dlpaysdk.net;

import android.content.Context;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.util.AppUtil;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext=null;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	public MyUncaughtExceptionHandler(Context context) {
		mContext=context;
		// Captures the current default, so construct this before installing it; otherwise it would
		// capture and then call itself.
		exceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			final String stack=ExcDetail.getStackTraceAsString(e);
			Thread  thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					AppUtil.sendData(UrlConstant.exceptionUrl+ "?version="+ DLPayManager.version+ "&appId="+AppUtil.encode(DLPayManager.getAppID()) +"&pkgName="+AppUtil.getPkgName(mContext)+"&mobileModel="+AppUtil.encode(AppUtil.getModel())+"&systemType="+AppUtil.encode(AppUtil.getBrand())+"&systemVersion="+AppUtil.encode(AppUtil.getVersion())+"&ExceptionInfo="+e.getClass().getName()+"&ExceptionStack="+AppUtil.encode(Base64Utils.encode(stack.getBytes()))+"&deviceId="+AppUtil.getIMEI(mContext));
				}
			});
			thread.start();
			// 等日志发出后再交给默认处理, 否则进程先被结束
			thread.join();
		} catch (Throwable tt) {
		}finally{
			// Runs even if building or sending the report throws, so the previous handler still
			// receives the exception.
			exceptionHandler.uncaughtException(t, e);
		}
		
	}

}
