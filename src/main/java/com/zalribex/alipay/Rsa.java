/*
 * Produces a SHA1withRSA signature over the UTF-8 bytes of a string, using a Base64-encoded PKCS#8
 * private key; any failure is printed and turned into null.
 */
package com.zalribex.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA 签名 (SHA1withRSA)
 */
public class Rsa {
	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/**
	 * 用 PKCS#8 格式、Base64 编码的私钥对 content (UTF-8) 签名, 返回 Base64 编码的签名; 私钥无效时返回 null
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line, so it can go inside a quoted field
			// without line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
