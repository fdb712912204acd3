/*
 * Stand-in for the Domob ad SDK, which cannot be had here: the ad event callbacks the app
 * implements. DomobAdView never calls them, since no ad is loaded.
 */
package cn.domob.android.ads;

public interface DomobAdEventListener {

	void onDomobAdReturned(DomobAdView adView);

	void onDomobAdOverlayPresented(DomobAdView adView);

	void onDomobAdOverlayDismissed(DomobAdView adView);

	void onDomobAdClicked(DomobAdView adView);

	void onDomobAdFailed(DomobAdView adView, DomobAdManager.ErrorCode errorCode);

	void onDomobLeaveApplication(DomobAdView adView);
}
