/*
 * Base for the Robolectric tests. Before each test it starts the ShakeServer once and reuses it,
 * resets UserMsgBean's static session, points UserMsgBean.url at the server, grants the app's
 * permissions and gives GPS a last known fix at LAT/LOT. GeocoderAtAddress, installed through
 * @Config, answers every reverse lookup with ADDRESS. The helpers build the main screen after
 * login and the fix (startMain), follow a click to the activity it starts (open), stall the app's
 * AsyncTasks (holdTasks), and pump the main looper until a condition holds (waitUntil).
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalribex.shakeBean.UserMsgBean;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import shakeserver.ShakeServer;

/** Starts the stand-in server once, points the app at it, and gives the device a position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShakeTestBase.GeocoderAtAddress.class)
public abstract class ShakeTestBase
{
	/** 深圳福田中心区, the seed's first city centre */
	protected static final double LAT = 22.5431, LOT = 114.0579;
	/**
	 * What GeocoderAtAddress gives for every position, so it is the place name the app shows.
	 */
	protected static final String ADDRESS = "深圳市福田区福华路";
	/**
	 * Static, so one server serves every test in the JVM; port 0 lets it take a free port, which
	 * serverUrl() reads back.
	 */
	protected static ShakeServer server;

	@Before
	public void setUpServerAndDevice() throws Exception
	{
		// Only the first test starts the server; later tests reuse it.
		if (server == null)
		{
			server = new ShakeServer(0);
			server.start();
		}
		resetSession();
		GeocoderAtAddress.found = Collections.emptyList();
		// Tests repoint the URL at an unreachable port, so it is set back here for every test.
		UserMsgBean.url = serverUrl();
		Application app = RuntimeEnvironment.getApplication();
		// Granted so that the app's location, phone-state, contacts and SMS paths run instead of
		// being refused.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.SEND_SMS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LOT);
		// The fix is stamped with the current time; LocationClient picks the newest fix over all
		// providers by this time.
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Read back through LocationManager.getLastKnownLocation, as LocationClient does.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Robolectric's own Geocoder shadow keeps its answer per instance, and the app asks Geocoders
	 * of its own: this one gives ADDRESS for a position, and what a test puts in found for a name.
	 */
	@Implements(Geocoder.class)
	public static class GeocoderAtAddress
	{
		/**
		 * Static, so every Geocoder the app creates shares one answer; empty by default, and reset
		 * before each test.
		 */
		static List<Address> found = Collections.emptyList();

		/**
		 * The listener overload exists from API 33. found is passed to the listener at once, on
		 * the calling thread, and max is ignored.
		 */
		@Implementation(minSdk = 33)
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener)
		{
			listener.onGeocode(found);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lot, int max)
		{
			// Any position gives one address, with ADDRESS as its first line and the asked
			// coordinates; max is ignored, and the list is never empty.
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, ADDRESS);
			address.setLatitude(lat);
			address.setLongitude(lot);
			return Collections.singletonList(address);
		}
	}

	/** The session state is static: each test starts from the app's own start values. */
	private static void resetSession()
	{
		// "0" is the not-logged-in id; startMain() waits for login to replace it.
		UserMsgBean.u_id = "0";
		UserMsgBean.str_json = "";
		// "0.1" is the start value that startMain() waits for the first fix to replace.
		UserMsgBean.lat = UserMsgBean.lot = UserMsgBean.STR_LAT = UserMsgBean.STR_LOT = "0.1";
		UserMsgBean.placename = "null";
		UserMsgBean.array_location = UserMsgBean.array_lat = UserMsgBean.array_lot = UserMsgBean.array_uflId = null;
		UserMsgBean.locationFlag = UserMsgBean.remeberLocation = 0;
		UserMsgBean.str_isPaySuccess = UserMsgBean.str_isSms = UserMsgBean.str_wxIsSuccess = "0";
		UserMsgBean.isWinning = UserMsgBean.isChangeState = UserMsgBean.isAddLocation = UserMsgBean.isLocationToRound = false;
		UserMsgBean.isChangHead = UserMsgBean.isChangName = UserMsgBean.isChangeUser = false;
	}

	/** The stand-in server's base URL, as the app is pointed at it. */
	protected static String serverUrl()
	{
		// Built from the port the server reports.
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** MainActivity as the app starts it, after its login and its first fix are through. */
	protected static MainActivity startMain() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setup has already run; login and the location fix arrive in the background and are
		// pumped in by waitUntil.
		waitUntil(() -> !UserMsgBean.u_id.equals("0") && !UserMsgBean.lat.equals("0.1"));
		return main;
	}

	/** Clicks a view of from and builds the activity it starts, checking its class. */
	protected static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> type)
	{
		from.findViewById(viewId).performClick();
		// getNextStartedActivity() takes the next started intent; if the click started nothing it
		// is null and getComponent() throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The new activity is built from the very intent it was started with, so its extras reach
		// it.
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Holds the app's tasks (AsyncTask's serial executor) until the returned latch counts down. */
	protected static CountDownLatch holdTasks()
	{
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this blocking task keeps every
		// AsyncTask queued after it waiting until hold.countDown().
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				hold.await();
			} catch (InterruptedException e)
			{
				// Runnable cannot throw a checked exception, so an interrupt is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		});
		return hold;
	}

	protected static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		// The wait gives up after 30 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Work that background threads posted to the main thread runs here, before each check
			// of the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting");
			}
			// 20 ms between checks gives the background threads time, so a condition that turns
			// true after 100 ms is seen on about the sixth check.
			Thread.sleep(20);
		}
	}
}
