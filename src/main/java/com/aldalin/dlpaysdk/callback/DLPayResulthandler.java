/*
 * Base class for receiving a payment result code and its message.
 */
package com.aldalin.dlpaysdk.callback;

public abstract class DLPayResulthandler {
	protected abstract void dlPayresult(String result, String message);
}
