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
		exceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			final Throwable ex=e;
			final String stack=ExcDetail.getStackTraceAsString(e);
			Thread  thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					AppUtil.sendData("http://notify.example/notify/log/exception?"+ "version="+ DLPayManager.version+ "&appId="+DLPayManager.getAppID() +"&pkgName="+AppUtil.getPkgName(mContext)+"&mobileModel="+AppUtil.getModel()+"&systemType="+AppUtil.getBrand()+"&systemVersion="+AppUtil.getVersion()+"&ExceptionInfo="+ex.getClass().getName()+"&ExceptionStack="+Base64Utils.encode(stack.getBytes())+"&deviceId="+AppUtil.getIMEI(mContext));
				}
			});
			thread.start();
		} catch (Throwable tt) {
		}finally{
			exceptionHandler.uncaughtException(t, e);
		}
		
	}

}
