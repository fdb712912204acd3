/*
 * Verifies the signature inside a payment result string. The constructor stores the raw text, and
 * checkSign cuts out the result block and splits it into the signed order string and the quoted
 * sign value. It then checks that value against the Base64 RSA public key from PartnerConfig with
 * SHA1withRSA.
 */
package com.zalribex.alipay;

import android.util.Base64;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 核对支付结果的签名: resultStatus={..};memo={..};result={订单串&sign="..."&sign_type="RSA"}
 */
public class ResultChecker {
	private static final int RESULT_INVALID_PARAM = 0;
	private static final int RESULT_CHECK_SIGN_FAILED = 1;
	private static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	String mContent;

	public ResultChecker(String content) {
		this.mContent = content;
	}

	/**
	 * 用支付宝公钥 (PartnerConfig.RSA_ALIPAY_PUBLIC) 核对 result 中的 sign; 没有 result 时为 0,
	 * 公钥为空、没有签名或签名不符时为 1, 相符时为 2
	 */
	public int checkSign() {
		if (mContent == null || mContent.indexOf("result={") < 0) {
			return RESULT_INVALID_PARAM;
		}
		try {
			// The block runs from just after the first result={ to the last closing brace, so
			// braces inside the order string are kept; with no } after result={ the substring
			// throws and the catch returns 1.
			String result = mContent.substring(mContent.indexOf("result={") + "result={".length(), mContent.lastIndexOf("}"));
			int iSign = result.indexOf("&sign=\"");
			if (iSign < 0 || PartnerConfig.RSA_ALIPAY_PUBLIC.length() == 0) {
				return RESULT_CHECK_SIGN_FAILED;
			}
			// 签名的内容是 sign 与 sign_type 之前的订单串
			int iEnd = iSign;
			int iType = result.indexOf("&sign_type=");
			// Example: in a=1&sign_type="RSA"&sign="xyz" the sign_type field comes first, so the
			// signed content is a=1, not a=1&sign_type="RSA".
			if (iType >= 0 && iType < iEnd) {
				iEnd = iType;
			}
			String content = result.substring(0, iEnd);
			String sign = result.substring(iSign + "&sign=\"".length());
			// Keeps the text up to the closing quote; with no closing quote indexOf gives -1,
			// substring throws, and the result is 1.
			sign = sign.substring(0, sign.indexOf("\""));
			// A percent sign means the value arrived URL-encoded, so it is decoded before the
			// Base64 decode below.
			if (sign.indexOf('%') >= 0) {
				sign = URLDecoder.decode(sign, "UTF-8");
			}

			PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PartnerConfig.RSA_ALIPAY_PUBLIC, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(pubKey);
			signature.update(content.getBytes("UTF-8"));
			if (signature.verify(Base64.decode(sign, Base64.DEFAULT))) {
				return RESULT_CHECK_SIGN_SUCCEED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RESULT_CHECK_SIGN_FAILED;
	}
}
