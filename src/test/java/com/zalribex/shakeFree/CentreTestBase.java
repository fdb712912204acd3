package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.zalribex.shakeBean.UserMsgBean;

import org.robolectric.Robolectric;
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
			prefs().edit().putString("uId", userName).putString("uPwd", pwd).commit();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> !UserMsgBean.u_id.equals("0"));
		main.findViewById(R.id.rl_IndividualCenter).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(IndividualCenter.class.getName(), next.getComponent().getClassName());
		ActivityController<IndividualCenter> centre = Robolectric.buildActivity(IndividualCenter.class, next).setup();
		waitUntil(() -> text(centre.get(), R.id.tv_ji).startsWith("总积分") && text(centre.get(), R.id.tv_userLevel).length() > 0);
		return centre;
	}

	/** Clicks a view of from and builds the activity it starts, checking its class. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> type)
	{
		from.findViewById(viewId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	protected static android.content.SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("ssShake", Context.MODE_PRIVATE);
	}

	protected static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits until the latest toast says text. */
	protected static void waitToast(String text) throws Exception
	{
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void clearToasts()
	{
		ShadowToast.reset();
	}
}
