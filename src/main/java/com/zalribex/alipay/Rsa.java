package com.zalribex.alipay;

/** (skeleton) */
public class Rsa
{
	public static String sign(String content, String privateKey)
	{
		return null;
	}
}
