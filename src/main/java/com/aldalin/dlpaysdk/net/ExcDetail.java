/*
 * Checked exception that carries a numeric error code and a message, shows both in its message and
 * string form, and offers a helper that renders any throwable's stack trace as text.
 */
package com.aldalin.dlpaysdk.net;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExcDetail extends Exception {

	private static final long serialVersionUID = 1L;

	protected int errcode = 0;

	protected String errmsg = "";

	public ExcDetail(int errcode, String errmsg) {
		super();
		this.errcode = errcode;
		this.errmsg = errmsg;
	}

	public static String getStackTraceAsString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		try {
			tr.printStackTrace(pw);
		} finally {
			try {
				sw.close();
				pw.close();
			} catch (Exception e) {
			}
		}

		return sw.toString();
	}

	@Override
	public String getMessage(){
		// The no-argument super constructor leaves the base message null, so code 5 with msg "x"
		// gives the lines code:5, msg:x and null.
		return "code:"+errcode+"\n"+"msg:"+errmsg+"\n"+super.getMessage();
	}
	
	@Override
	public String  toString(){
		return "code:"+errcode+"\n"+"msg:"+errmsg+"\n"+super.toString();
	}

}
