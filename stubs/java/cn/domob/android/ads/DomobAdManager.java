/*
 * Stand-in for the Domob ad SDK, which cannot be had here: only the nested ErrorCode type that
 * the app's DomobAdEventListener.onDomobAdFailed implementations name. No values are defined,
 * since the app reads none and the stand-in never reports a failure.
 */
package cn.domob.android.ads;

public final class DomobAdManager {

	private DomobAdManager() {
	}

	public enum ErrorCode {
	}
}
