/*
 * Checks the start path: the launcher hands over to MainActivity, and the main screen then shows
 * the geocoded ADDRESS and a people count from the server.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalribex.shakeBean.UserMsgBean;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start (the README's start command): launcher, main screen, its start-up calls. */
public class StartTest extends ShakeTestBase
{
	@Test
	public void launcherOpensMainScreen() throws Exception
	{
		ShakeLoadingAcitity loading = Robolectric.buildActivity(ShakeLoadingAcitity.class).setup().get();
		// Runs what the launcher posts on the main looper within two seconds of looper time, after
		// which it has finished and started the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(true, loading.isFinishing());
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// placename is set once the first fix has been geocoded, so the location label is filled
		// by then.
		waitUntil(() -> !UserMsgBean.u_id.equals("0") && !UserMsgBean.placename.equals("null"));
		String location = text(main, R.id.tv_location);
		// Printed so the main screen's text can be read in the test output.
		System.out.println("main screen: " + location + " | " + main.getString(R.string.main_cout) + " "
				+ text(main, R.id.tv_freeCount) + " | " + main.getString(R.string.main_out) + " "
				+ text(main, R.id.tv_outCount) + " | " + main.getString(R.string.main_people) + " "
				+ text(main, R.id.tv_countPeople));
		// The label is main_me followed by the address GeocoderAtAddress gives.
		assertEquals(main.getString(R.string.main_me) + ADDRESS, location);
		// A people count other than "0" shows the server's answer reached the screen.
		assertFalse(text(main, R.id.tv_countPeople).equals("0"));
	}
}
