package com.zalribex.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/** (skeleton) */
public class BaseHelper
{
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {}

	public static ProgressDialog showProgress(Context context, CharSequence title, String message, boolean indeterminate, boolean cancelable)
	{
		return null;
	}
}
