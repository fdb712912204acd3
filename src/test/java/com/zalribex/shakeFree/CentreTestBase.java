/*
 * Shared helpers for tests of the personal centre: open it from the main screen, read the app's
 * preferences and strings, and wait for toasts.
 */
package com.zalribex.shakeFree;


import android.content.Context;
import android.os.Environment;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opens the personal centre the way the app does: from the main screen's rl_IndividualCenter. */
public abstract class CentreTestBase extends ShakeTestBase
{
	/**
	 * Starts MainActivity (it logs in the remembered account, or a new visitor when userName is
	 * null), waits for the login, clicks rl_IndividualCenter and waits until the centre has its
	 * level and score.
	 */
	protected static ActivityController<IndividualCenter> openCentre(String userName, String pwd) throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (userName != null)
		{
			// Written before MainActivity starts, so its login uses this account; commit() saves
			// at once.
			prefs().edit().putString("uId", userName).putString("uPwd", pwd).commit();
		}
		ActivityController<IndividualCenter> centre = open(startMain(), R.id.rl_IndividualCenter, IndividualCenter.class);
		waitUntil(() -> text(centre.get(), R.id.tv_ji).startsWith("总积分") && text(centre.get(), R.id.tv_userLevel).length() > 0);
		return centre;
	}

	protected static android.content.SharedPreferences prefs()
	{
		// Tests read and write the app's "ssShake" file directly.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ssShake", Context.MODE_PRIVATE);
	}

	protected static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits until the latest toast says text. */
	protected static void waitToast(String text) throws Exception
	{
		// Only the latest toast is compared, so an earlier equal toast also passes; callers clear
		// toasts first when a text can repeat.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void clearToasts()
	{
		ShadowToast.reset();
	}
}
