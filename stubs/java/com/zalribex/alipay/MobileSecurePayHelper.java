/*
 * Stand-in for the Alipay secure-pay client (the billing service), which cannot be had here: the
 * check whether the pay service is on the device. The service is not rebuilt; the check always
 * says it is there, so the app goes on to MobileSecurePayer.pay.
 */
package com.zalribex.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
