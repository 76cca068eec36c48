/*
 * Collects the dialog text, button labels, listeners and cancel flags through chained setters,
 * then builds and shows an AlertDialog from them in a single showDialog call.
 */
package com.ixneren.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

public class QxqDialogBuilder {
    private String mTitle = "";
    private String mMessage = "";
    private String mBtn1 = "";
    private String mBtn2 = "";
    /**
     * By default the back key cancels the dialog and a touch outside does not.
     */
    private boolean mSetCancelable = true;
    private boolean mSetCanceledOnTouchOutside = false;
    private DialogInterface.OnClickListener mBtn1Listener;
    private DialogInterface.OnClickListener mBtn2Listener;

    public QxqDialogBuilder setBtn1Listener(DialogInterface.OnClickListener l) {
        mBtn1Listener = l;
        return this;
    }

    public QxqDialogBuilder setBtn1Text(String s) {
        mBtn1 = s;
        return this;
    }

    public QxqDialogBuilder setBtn2Listener(DialogInterface.OnClickListener l) {
        mBtn2Listener = l;
        return this;
    }

    public QxqDialogBuilder setBtn2Text(String s) {
        mBtn2 = s;
        return this;
    }

    public QxqDialogBuilder setMessage(String s) {
        mMessage = s;
        return this;
    }

    public QxqDialogBuilder setSetCancelable(boolean b) {
        mSetCancelable = b;
        return this;
    }

    public QxqDialogBuilder setSetCanceledOnTouchOutside(boolean b) {
        mSetCanceledOnTouchOutside = b;
        return this;
    }

    public QxqDialogBuilder setTitle(String s) {
        mTitle = s;
        return this;
    }

    /**
     * An empty or null message is logged and returns null with no dialog shown, so callers must
     * handle null. Each button is added only when its label is non-empty and its listener is set;
     * a label alone gives no button. Button 1 is the positive button and button 2 the negative.
     * The state is never cleared, so the same dialog can be shown again.
     */
    public AlertDialog showDialog(Activity activity) {
        if (TextUtils.isEmpty(mMessage)) {
            Log.i("DialogUtilLog", "请传入message!");
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(mTitle)
                                                                           .setMessage(mMessage);
            if (!TextUtils.isEmpty(mBtn1) && mBtn1Listener != null) {
                builder.setPositiveButton(mBtn1, mBtn1Listener);
            }
            if (!TextUtils.isEmpty(mBtn2) && mBtn2Listener != null) {
                builder.setNegativeButton(mBtn2, mBtn2Listener);
            }
            AlertDialog dialog = builder.create();
            // The flags are applied to the created dialog before show, so they hold from the
            // moment it appears.
            dialog.setCancelable(mSetCancelable);
            dialog.setCanceledOnTouchOutside(mSetCanceledOnTouchOutside);
            dialog.show();
            return dialog;
        }
    }
}
