/*
 * Integer request codes for payment and install-check requests, plus a base id.
 */
package com.zalribex.alipay;

public final class AlixId {
	public static final int RQF_PAY = 1;
	public static final int RQF_INSTALL_CHECK = 2;
	public static final int BASE_ID = 0;
}
