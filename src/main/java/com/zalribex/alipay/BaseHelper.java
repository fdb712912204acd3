/*
 * Static helpers that build the two dialogs used by the payment screens: a one-button alert, and a
 * progress dialog that is returned because the caller must keep it in order to dismiss it.
 */
package com.zalribex.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 支付界面用的提示框与进度框
 */
public class BaseHelper {

	/** 显示只有一个确定按钮的提示框 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
		tDialog.setIcon(icon);
		tDialog.setTitle(strTitle);
		tDialog.setMessage(strText);
		// A null listener means tapping the button only closes the dialog.
		tDialog.setPositiveButton("确定", null);
		tDialog.show();
	}

	/** 显示进度框并返回它, 由调用者关闭 */
	public static ProgressDialog showProgress(Context context, CharSequence title, String message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
