/*
 * Drives MainActivity through Robolectric against the test server, and for failures against a
 * closed port or a small HttpServer with a short reply. Each start builds a new activity, while
 * the session lives in static UserMsgBean fields (u_id, str_json, url). A test resets u_id to "0"
 * and str_json to empty to act as a new process, while the ssShake preferences carry the
 * remembered account over.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.ScrollImage;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FreeTestBase
{
	/** Job 1: MainActivity (the launcher opens it, see StartTest) logs in a new visitor, locates, shows banners in turn. */
	@Test
	public void firstStartLogsInLocatesAndShowsBanners() throws Exception
	{
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// u_id stays "0" until a login succeeds, and the failure cases below check that it is
		// still "0".
		waitUntil(() -> !UserMsgBean.u_id.equals("0"));

		// The login reply is comma-separated. Field 6 is "0" on this first start, fields 1 to 3
		// are the three counts shown, and fields 4 and 5 are kept as uId and uPwd.
		String[] login = UserMsgBean.str_json.split(",");
		assertEquals("0", login[6]);
		assertEquals(login[1], text(main, R.id.tv_freeCount));
		assertEquals(login[2], text(main, R.id.tv_outCount));
		assertEquals(login[3], text(main, R.id.tv_countPeople));
		SharedPreferences sp = main.getSharedPreferences("ssShake", Context.MODE_PRIVATE);
		assertEquals(login[4], sp.getString("uId", ""));
		assertEquals(login[5], sp.getString("uPwd", ""));

		// Located once the label reads main_me followed by the address. The stored coordinates
		// then agree with LAT and LOT to six places.
		waitUntil(() -> text(main, R.id.tv_location).equals(main.getString(R.string.main_me) + ADDRESS));
		assertEquals(LAT, Double.parseDouble(UserMsgBean.STR_LAT), 1e-6);
		assertEquals(LOT, Double.parseDouble(UserMsgBean.STR_LOT), 1e-6);

		// The banners replace the placeholders once all three are down; a tap opens the one shown.
		final ScrollImage banners = (ScrollImage) main.findViewById(R.id.simage1);
		// The click listener arrives with the banners, so it marks that all three have loaded.
		waitUntil(() -> banners.hasOnClickListeners());
		assertEquals(0, banners.getPosition());
		// Five seconds of main-looper time move the banner from position 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, banners.getPosition());
		banners.performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The tap opens the second banner's link. The click's report then shows as one score point
		// at the end of the user's score reply.
		assertEquals("http://banner.example.com/2", view.getDataString());
		// The click is reported: one task point for the user.
		waitUntil(() -> call("userScore.do", "mobileGetUserScorev1", "user_id", UserMsgBean.u_id).endsWith(",1"));
	}

	/** A second start logs in with the remembered account; a refused one leaves the visitor out. */
	@Test
	public void loginWithRememberedAccountAndLoginError() throws Exception
	{
		MainActivity first = startMain();
		String uid = UserMsgBean.u_id;
		String people = text(first, R.id.tv_countPeople);

		// A new process: the session is empty, the preferences are kept.
		UserMsgBean.str_json = "";
		// Only the static session is cleared. The preferences written by the first start still
		// hold the account, so the same uid and count come back.
		UserMsgBean.u_id = "0";
		final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> !UserMsgBean.u_id.equals("0"));
		assertEquals(uid, UserMsgBean.u_id);
		assertEquals(people, text(second, R.id.tv_countPeople));

		// The remembered password no longer matches: a toast, no session, nothing shown.
		second.rememberMe("小明", "wrong");
		UserMsgBean.str_json = "";
		UserMsgBean.u_id = "0";
		ShadowToast.reset();
		// rememberMe stored a wrong password, so this start's login fails: a toast, no session,
		// and a free count left at 0.
		final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> third.getString(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", UserMsgBean.u_id);
		assertEquals("", UserMsgBean.str_json);
		assertEquals("0", text(third, R.id.tv_freeCount));

		// No server: the task's 超时 gives the same toast and no session.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0))
		{
			// Port 0 takes a free port, which is released when the try ends, so nothing answers
			// there once the activity connects.
			UserMsgBean.url = "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
		ShadowToast.reset();
		final MainActivity fourth = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> fourth.getString(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", UserMsgBean.u_id);

		// A server answering fewer than eleven fields: the same toast, no session.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			// Five bytes, matching the length sent. Three fields are fewer than a login needs, so
			// the reply is refused and str_json stays empty.
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("7,1,2".getBytes());
			ex.close();
		});
		other.start();
		UserMsgBean.url = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
		ShadowToast.reset();
		final MainActivity fifth = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> fifth.getString(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		other.stop(0);
		assertEquals("", UserMsgBean.str_json);
	}

	/** Without the stock browser a banner tap opens the default one; a banner that fails to download is tried once more. */
	@Test
	public void bannerTapWithoutStockBrowserAndFailedDownload() throws Exception
	{
		final MainActivity main = startMain();
		final ScrollImage banners = (ScrollImage) main.findViewById(R.id.simage1);
		waitUntil(() -> banners.hasOnClickListeners());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, http);
		// With checkActivities on, a started intent must match an installed activity; the added
		// browser is the only one declaring http views.
		shadowOf(main.getApplication()).checkActivities(true);
		banners.performClick();
		// A tap with no looper time passed opens the first banner.
		assertEquals("http://banner.example.com/1", shadowOf(main).getNextStartedActivity().getDataString());

		final AtomicInteger runs = new AtomicInteger();
		// Every AsyncTask start is counted before it runs on the serial executor.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			runs.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(r);
		});
		UserMsgBean.url = "http://127.0.0.1:1/";
		// With the url unreachable, the download of banner 0 fails. About 1.5 s of idling lets its
		// one retry run, so the count is 2.
		main.setViewImage("0");
		for (int i = 0; i < 60; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(2, runs.get());
	}

	/** Job 2: ib_update locates again and reloads the counts; no network, a toast; back once, a toast. */
	@Test
	public void refreshLocatesAndReloadsCounts() throws Exception
	{
		final MainActivity main = startMain();
		waitUntil(() -> text(main, R.id.tv_location).equals(main.getString(R.string.main_me) + ADDRESS));
		// Logging in one more new user below adds one to the people count that the refresh should
		// show.
		final String people = String.valueOf(Integer.parseInt(text(main, R.id.tv_countPeople)) + 1);
		assertTrue(call("user.do", "mobileloginshakev2", "username", "").contains(","));

		main.findViewById(R.id.ib_update).performClick();
		// The label first shows shake_getAddr while locating, then the address again.
		assertEquals(main.getString(R.string.shake_getAddr), text(main, R.id.tv_location));
		waitUntil(() -> text(main, R.id.tv_countPeople).equals(people));
		assertEquals(main.getString(R.string.main_me) + ADDRESS, text(main, R.id.tv_location));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the refresh only toasts and keeps the label.
		shadowOf(cm).setDefaultNetworkActive(false);
		main.findViewById(R.id.ib_update).performClick();
		assertEquals(main.getString(R.string.shake_checkNet), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.main_me) + ADDRESS, text(main, R.id.tv_location));

		// A single back press asks for a second: it toasts main_quit and does not finish.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.main_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
