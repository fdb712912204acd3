/*
 * Stand-in for the Alipay secure-pay client (the billing service), which cannot be had here. No
 * payment is made: pay() queues on the given handler one Message with the given what and, as
 * obj, the String
 *   resultStatus={6001};memo={payment not made};result={}
 * (not paid), and returns true. Only a test that calls answerPaidForTest(true) gets instead
 *   resultStatus={9000};memo={paid};result={<the order info passed to pay>}
 * The app reads the status between "resultStatus=" and ";memo=". The message is sent, not
 * dispatched at once, so it arrives after pay() has returned.
 */
package com.zalribex.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	private static volatile boolean answerPaid;

	/**
	 * For tests only; nothing in the app calls it. true: every later pay() answers paid (9000);
	 * false (the start value): not paid (6001). It stays set until called again.
	 */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public boolean pay(String info, Handler handler, int what, Activity activity) {
		String result;
		if (answerPaid) {
			result = "resultStatus={9000};memo={paid};result={" + info + "}";
		} else {
			result = "resultStatus={6001};memo={payment not made};result={}";
		}
		handler.sendMessage(handler.obtainMessage(what, result));
		return true;
	}
}
