/*
 * Compile-time string constants for the payment partner: partner id, seller account, merchant
 * private key, the payment service's public key and the plugin file name.
 */
package com.zalribex.alipay;

public class PartnerConfig {
	//合作身份者id
	public static final String PARTNER = "";
	
	//收款支付宝账号
	public static final String SELLER = "";
	
	//商户的私钥
	public static final String RSA_PRIVATE = "";
	
	//支付宝的公钥
	public static final String RSA_ALIPAY_PUBLIC= "";
	
	//支付宝插件的文件名
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp" + ".apk";
		
}
