/*
 * Holds the fixed HTTPS server address used for payment requests.
 */
package com.zalribex.alipay;

public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
