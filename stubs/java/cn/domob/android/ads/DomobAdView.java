/*
 * Stand-in for the Domob ad SDK, which cannot be had here. The ad service is not rebuilt: this is
 * an empty view that loads and shows nothing. The targeting setters and the listener are accepted
 * and ignored; the listener is never called.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class DomobAdView extends FrameLayout {

	/** publisherId and adSize (e.g. "320x50") as the app passes them; both are ignored. */
	public DomobAdView(Context context, String publisherId, String adSize) {
		super(context);
	}

	public void setKeyword(String keyword) {
	}

	public void setUserGender(String userGender) {
	}

	public void setUserBirthdayStr(String userBirthday) {
	}

	public void setUserPostcode(String userPostcode) {
	}

	public void setAdEventListener(DomobAdEventListener listener) {
	}
}
