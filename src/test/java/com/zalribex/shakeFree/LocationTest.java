/*
 * Tests the saved-places screens against the test server through Robolectric. openManage logs a
 * new visitor in from MainActivity, saves the given places on the server for that visitor and
 * opens LocationManageActivity, keeping its controller and activity in the two fields. The other
 * helpers read that screen's rows, row dialogs and map overlays, and places() reads the server's
 * list, so each test can compare screen and server. Screens and tests share static state in
 * UserMsgBean: the session's u_id, the server url, the picked place's flag and arrays, and the
 * isAddLocation and isLocationToRound flags.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.MapItemizedOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved places: the manage screen, "save here", the city's list and the map search. */
public class LocationTest extends ShakeTestBase
{
	/**
	 * Set by openManage. Tests drive the manage screen's lifecycle through it: pause and resume to
	 * reload, or destroy to end it.
	 */
	private ActivityController<LocationManageActivity> manageController;
	private LocationManageActivity manage;

	// ---- the jobs ----

	@Test
	public void savedPlacesListedWithNumberedMarkersAndPicked() throws Exception
	{
		// Places come as name, lat, lot triples, in the order the list shows them.
		openManage("公司", "22.540500", "113.953400", "家", "22.547800", "114.120600");
		assertEquals(2, rows().getAdapter().getCount());
		assertEquals("公司", rowTitle(0));
		assertEquals("家", rowTitle(1));
		List<MapItemizedOverlay> markers = markers();
		assertEquals(2, markers.size());
		// Each place gets its own marker overlay holding one item, in row order; 22.540500 degrees
		// gives 22540500 in millionths.
		assertEquals(22540500, markers.get(0).getItem(0).getPoint().getLatitudeE6());
		assertEquals(114120600, markers.get(1).getItem(0).getPoint().getLongitudeE6());
		assertEquals(View.GONE, manage.findViewById(R.id.rl_noData).getVisibility());

		// "see the gifts here" opens the gift list at the second place
		rowDialog(1).findViewById(R.id.btn_canyin).performClick();
		Intent next = shadowOf(manage).getNextStartedActivity();
		assertEquals(FreeListActivity.class.getName(), next.getComponent().getClassName());
		// The flag is the row position plus one (row 1 gives 2 here, row 0 gives 1 below), and the
		// location arrays are read at that flag.
		assertEquals(2, UserMsgBean.locationFlag);
		assertEquals("家", UserMsgBean.array_location[UserMsgBean.locationFlag]);
		assertEquals("22.547800", UserMsgBean.array_lat[UserMsgBean.locationFlag]);
		assertTrue(UserMsgBean.isLocationToRound);

		// "next time here" closes with the first place chosen
		UserMsgBean.isLocationToRound = false;
		// The flag was cleared just before this, so the check below shows that this pick button
		// sets it again.
		rowDialog(0).findViewById(R.id.btn_fushi).performClick();
		assertTrue(manage.isFinishing());
		assertEquals(1, UserMsgBean.locationFlag);
		assertTrue(UserMsgBean.isLocationToRound);
	}

	@Test
	public void saveHereNamesCurrentPositionAndManageReloads() throws Exception
	{
		openManage("家", "22.547800", "114.120600");
		AddLocationDialog dialog = openAddDialog();

		dialog.findViewById(R.id.btn_saveHere).performClick();
		answer("");
		assertEquals(str(R.string.addLocationDialog_nickIsNotNull), ShadowToast.getTextOfLatestToast());
		// An empty name only toasts, and the server still holds the one seeded place.
		assertEquals(1, places().length());

		dialog.findViewById(R.id.btn_saveHere).performClick();
		answer("这里");
		waitUntil(() -> dialog.isFinishing());
		assertEquals(str(R.string.addLocation_saveSucc), ShadowToast.getTextOfLatestToast());
		JSONObject saved = places().getJSONObject(1);
		assertEquals("这里", saved.getString("uflName"));
		// The stored position is the device's LAT and LOT read back from strings, so it is
		// compared to four decimals.
		assertEquals(LAT, Double.parseDouble(saved.getString("uflLatitude")), 1e-4);
		assertEquals(LOT, Double.parseDouble(saved.getString("uflLongitude")), 1e-4);

		// back on the manage screen the list is loaded again
		assertTrue(UserMsgBean.isAddLocation);
		// Pausing and resuming the manage screen consumes isAddLocation and starts the reload that
		// the wait below watches for.
		manageController.pause().resume();
		assertFalse(UserMsgBean.isAddLocation);
		// Both the adapter's count and the laid-out rows must reach two before rowTitle and
		// markers read the reloaded list.
		waitUntil(() -> rows().getAdapter().getCount() == 2 && rows().getChildCount() == 2);
		assertEquals("这里", rowTitle(1));
		assertEquals(2, markers().size());
	}

	@Test
	public void cityListAddsCheckedPlaces() throws Exception
	{
		openManage();
		LocationListActivity list = openCityList();
		assertEquals("深圳", ((TextView) list.findViewById(R.id.tv_location)).getText().toString());
		// On the city list each CheckBox's id is its row position, so ids 0 and 2 are the first
		// and third places.
		assertEquals("福田中心区", ((CheckBox) list.findViewById(0)).getText().toString());
		((CheckBox) list.findViewById(0)).setChecked(true);
		((CheckBox) list.findViewById(2)).setChecked(true);
		list.findViewById(R.id.listFooter).performClick();
		waitUntil(() -> list.isFinishing());
		assertEquals(str(R.string.locationList_succ), ShadowToast.getTextOfLatestToast());
		assertTrue(UserMsgBean.isAddLocation);
		JSONArray saved = places();
		assertEquals(2, saved.length());
		// Checked places are saved in row order, with the list's own coordinate strings kept as
		// they are.
		assertEquals("福田中心区", saved.getJSONObject(0).getString("uflName"));
		assertEquals("罗湖东门", saved.getJSONObject(1).getString("uflName"));
		assertEquals("114.120600", saved.getJSONObject(1).getString("uflLongitude"));
	}

	@Test
	public void mapSearchCentresOnFirstMatchAndSaves() throws Exception
	{
		openManage();
		AddLocationDialog dialog = openAddDialog();
		AddLocationAcitity map = open(dialog, R.id.btn_addFromMap, AddLocationAcitity.class).get();
		// Choosing the map closes the add dialog.
		assertTrue(dialog.isFinishing());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		EditText keyword = (EditText) map.findViewById(R.id.et_addr);
		EditText name = (EditText) map.findViewById(R.id.et_name);

		// nothing to look up, nothing found, nothing yet to save
		map.findViewById(R.id.btn_search).performClick();
		assertEquals(str(R.string.addLocation_warmKeyWord), ShadowToast.getTextOfLatestToast());
		keyword.setText("火星");
		map.findViewById(R.id.btn_search).performClick();
		// GeocoderAtAddress.found has not been set yet, and this search ends in the not-found
		// toast.
		waitUntil(() -> str(R.string.addLocation_noFind).equals(ShadowToast.getTextOfLatestToast()));
		map.findViewById(R.id.btn_save).performClick();
		// Saving before any search has found a point only warns.
		assertEquals(str(R.string.addLocation_warn), ShadowToast.getTextOfLatestToast());

		Address first = new Address(Locale.CHINA), second = new Address(Locale.CHINA);
		first.setFeatureName("市民中心");
		first.setLatitude(22.5412);
		first.setLongitude(114.0596);
		second.setFeatureName("会展中心");
		second.setLatitude(22.5332);
		second.setLongitude(114.0553);
		List<Address> found = new ArrayList<Address>();
		found.add(first);
		found.add(second);
		// The geocoder's result list. Of two matches, the search takes the first.
		GeocoderAtAddress.found = found;
		keyword.setText("市民中心");
		map.findViewById(R.id.btn_search).performClick();
		// The name field filling with the first match's feature name marks the search as done.
		waitUntil(() -> name.getText().toString().equals("市民中心"));
		GeoPoint centre = mapView.getMapCenter();
		// The expected centre is built with the same multiply and int cast, so any truncation in
		// the last digit agrees: 22.5412 gives about 22541200.
		assertEquals((int) (22.5412 * 1E6), centre.getLatitudeE6());
		assertEquals((int) (114.0596 * 1E6), centre.getLongitudeE6());

		// The user's edited name, not the feature name, is what gets saved, with the first match's
		// exact coordinates.
		name.setText("市民广场");
		map.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> map.isFinishing());
		assertEquals(str(R.string.addLocation_saveSucc), ShadowToast.getTextOfLatestToast());
		assertTrue(UserMsgBean.isAddLocation);
		JSONObject saved = places().getJSONObject(0);
		assertEquals("市民广场", saved.getString("uflName"));
		assertEquals(22.5412, Double.parseDouble(saved.getString("uflLatitude")), 1e-9);
		assertEquals(114.0596, Double.parseDouble(saved.getString("uflLongitude")), 1e-9);
	}

	// ---- the rules ----

	@Test
	public void currentPositionCannotBeDeletedOrRenamed() throws Exception
	{
		// The second place sits exactly at the device's LAT and LOT, so the screen treats it as
		// the current position.
		openManage("家", "22.547800", "114.120600", "这里", String.valueOf(LAT), String.valueOf(LOT));
		rowDialog(1).findViewById(R.id.btn_delete).performClick();
		assertEquals(str(R.string.location_noDelete), ShadowToast.getTextOfLatestToast());
		// rowDialog clears the alert record, so null here proves that no confirm or rename box
		// opened.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		rowDialog(1).findViewById(R.id.btn_changName).performClick();
		assertEquals(str(R.string.location_noChange), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, places().length());
	}

	@Test
	public void deleteConfirmsReloadsAndShowsNoDataWhenLastIsGone() throws Exception
	{
		openManage("公司", "22.540500", "113.953400", "家", "22.547800", "114.120600");
		rowDialog(0).findViewById(R.id.btn_delete).performClick();
		// the delete runs once the confirm's click is through, so that its reply waits for the checks below
		CountDownLatch hold = holdTasks();
		// From here on, tasks wait on the latch. The confirm click and an idle of the main looper
		// put the delete's work in place before the latch lets it go.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		hold.countDown();
		// until the reply is shown, the list (laid out again at any time: a scroll, the busy
		// panel) must find the rows it was told of
		for (long end = System.currentTimeMillis() + 30000; places().length() != 1 && System.currentTimeMillis() < end; )
		{
			Thread.sleep(20);
		}
		// The server has dropped the place, polled every 20 ms for up to 30 s, before the screen
		// has shown the reply.
		assertEquals(1, places().length());
		// Half a second later the adapter must still report both rows and the deleted place's
		// title, since the reply has not been shown yet.
		Thread.sleep(500);
		assertEquals(2, rows().getAdapter().getCount());
		assertEquals("公司", rowTitle(0));
		// Once the success toast shows, the list, the markers and the busy panel are all updated
		// for the one remaining place.
		waitUntil(() -> str(R.string.shake_deleteSucc).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows().getAdapter().getCount());
		assertEquals("家", rowTitle(0));
		assertEquals(1, markers().size());
		assertEquals(114120600, markers().get(0).getItem(0).getPoint().getLongitudeE6());
		assertEquals(View.GONE, manage.findViewById(R.id.state).getVisibility());

		// The toast record is cleared so the next wait cannot pass on the earlier toast with the
		// same text.
		ShadowToast.reset();
		rowDialog(0).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> str(R.string.shake_deleteSucc).equals(ShadowToast.getTextOfLatestToast()));
		// With the last place gone, the no-data panel replaces the map.
		assertEquals(View.VISIBLE, manage.findViewById(R.id.rl_noData).getVisibility());
		assertEquals(View.GONE, manage.findViewById(R.id.mapview).getVisibility());
		assertEquals(0, places().length());
	}

	@Test
	public void renameRefusesEmptyTakenAndUnsentNames() throws Exception
	{
		openManage("公司", "22.540500", "113.953400", "家", "22.547800", "114.120600");
		rowDialog(0).findViewById(R.id.btn_changName).performClick();
		answer("");
		// An empty name is refused at once, since the toast is there as soon as the looper is
		// idle.
		assertEquals(str(R.string.location_null), ShadowToast.getTextOfLatestToast());

		rowDialog(0).findViewById(R.id.btn_changName).performClick();
		answer("家");
		// A name another place already has is refused after a request, and neither the row nor the
		// server changes.
		waitUntil(() -> str(R.string.location_has).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("公司", rowTitle(0));
		assertEquals("公司", places().getJSONObject(0).getString("uflName"));

		rowDialog(0).findViewById(R.id.btn_changName).performClick();
		answer(" 学校\n");
		// The spaces and newline around the name are dropped, so both screen and server show 学校.
		waitUntil(() -> str(R.string.location_succ).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("学校", rowTitle(0));
		assertEquals("学校", places().getJSONObject(0).getString("uflName"));

		UserMsgBean.url = "http://127.0.0.1:1/";
		rowDialog(0).findViewById(R.id.btn_changName).performClick();
		answer("公园");
		// With the request failing, the row keeps its last name.
		waitUntil(() -> str(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("学校", rowTitle(0));
	}

	/** Icons decoded as on a device: a resource stream gives one bitmap, then is used up */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markersOfEachLoadStopFollowingTheDeviceWhenReplacedOrClosed() throws Exception
	{
		// Native graphics decode the icons for real, and three places give three markers.
		openManage("公司", "22.540500", "113.953400", "家", "22.547800", "114.120600", "学校", "22.530000", "114.000000");
		MapView map = (MapView) manage.findViewById(R.id.mapview);
		assertEquals(3, markers().size());
		// Copied, so this first load's overlays can still be checked after the map's own list is
		// replaced.
		List<Overlay> first = new ArrayList<Overlay>(map.getOverlays());
		assertTrue(following(first));

		rowDialog(0).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> str(R.string.shake_deleteSucc).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, markers().size());
		// Replacing the markers turns off the old load's location overlay, while the new load's
		// overlay follows the device.
		assertFalse(following(first));
		List<Overlay> second = new ArrayList<Overlay>(map.getOverlays());
		assertTrue(following(second));

		// Destroying the screen stops even the current load's overlay.
		manageController.pause().stop().destroy();
		assertFalse(following(second));
	}

	@Test
	public void cityListWarnsWhenNothingIsChecked() throws Exception
	{
		openManage();
		LocationListActivity list = openCityList();
		list.findViewById(R.id.listFooter).performClick();
		// With nothing checked there is a warning, the list stays open, no busy panel shows and
		// nothing is saved.
		assertEquals(str(R.string.locationList_warm), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		assertEquals(View.GONE, list.findViewById(R.id.state).getVisibility());
		assertEquals(0, places().length());
	}

	@Test
	public void cityDialogSwitchesCityAndReloadsItsPlaces() throws Exception
	{
		openManage();
		LocationListActivity list = openCityList();
		list.findViewById(R.id.rl_location).performClick();
		// Item 1 of the city dialog is 广州. The label changes at once while the places load.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TextView city = (TextView) list.findViewById(R.id.tv_location);
		assertEquals("广州", city.getText().toString());
		waitUntil(() -> list.findViewById(R.id.state).getVisibility() == View.GONE);
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.lin1);
		assertEquals(3, rows.getChildCount());
		assertEquals("天河城", ((CheckBox) list.findViewById(0)).getText().toString());
		// The server's city list now begins with 广州, so the switch is stored there as well.
		JSONObject defaults = new JSONObject(call("mobileGetAllFrequenceLocations", new JSONObject()));
		assertEquals("广州", defaults.getJSONArray("allCitys").getJSONObject(0).getString("location_name"));

		((CheckBox) list.findViewById(1)).setChecked(true);
		list.findViewById(R.id.listFooter).performClick();
		waitUntil(() -> list.isFinishing());
		assertEquals("北京路", places().getJSONObject(0).getString("uflName"));
	}

	@Test
	public void cityListFailuresAreToldAndChangeNothing() throws Exception
	{
		openManage();
		LocationListActivity list = openCityList();
		UserMsgBean.url = "http://127.0.0.1:1/";
		list.findViewById(R.id.rl_location).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> list.findViewById(R.id.state).getVisibility() == View.GONE);
		// A failed city load toasts and leaves the 深圳 label and rows in place.
		assertEquals(str(R.string.locationList_getFail), ShadowToast.getTextOfLatestToast());
		assertEquals("深圳", text(list, R.id.tv_location));
		assertEquals("福田中心区", ((CheckBox) list.findViewById(0)).getText().toString());

		// a list that never loaded has nothing checked to add
		LocationListActivity unloaded = open(openAddDialog(), R.id.btn_addFromList, LocationListActivity.class).get();
		// A second list opened while the url still fails never loads, and its footer then warns as
		// when nothing is checked.
		waitUntil(() -> str(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		unloaded.findViewById(R.id.listFooter).performClick();
		assertEquals(str(R.string.locationList_warm), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	/**
	 * The main screen logs a new visitor in, locates the device and tells the server; the places
	 * given (name, lat, lot, ...) are then saved for that visitor, and rl_location opens the
	 * manage screen, which loads them.
	 */
	private void openManage(String... places) throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for a session and for the server's stored lat to differ from "0.1", so the places
		// below are saved only after the main screen's report.
		waitUntil(() -> !UserMsgBean.u_id.equals("0")
				&& !new JSONObject(call("mobileGetAllFrequent", new JSONObject())).getString("lat").equals("0.1"));
		// Triples of name, lat and lot. A length that is not a multiple of three runs past the
		// array's end.
		for (int i = 0; i < places.length; i += 3)
		{
			call("mobileAddFrequen", new JSONObject().put("addressname", places[i]).put("lat", places[i + 1]).put("lot", places[i + 2]));
		}
		manageController = open(main, R.id.rl_location, LocationManageActivity.class);
		manage = manageController.get();
		// With places, ready means the adapter and the location arrays exist; without places, it
		// means the no-data panel shows.
		if (places.length > 0)
		{
			waitUntil(() -> rows().getAdapter() != null && UserMsgBean.array_location != null);
		}
		else
		{
			waitUntil(() -> manage.findViewById(R.id.rl_noData).getVisibility() == View.VISIBLE);
		}
	}

	/** ib_search opens the "add a place" dialog */
	private AddLocationDialog openAddDialog()
	{
		return open(manage, R.id.ib_search, AddLocationDialog.class).get();
	}

	/** "from the list" opens the city's places, loaded */
	private LocationListActivity openCityList() throws Exception
	{
		AddLocationDialog dialog = openAddDialog();
		LocationListActivity list = open(dialog, R.id.btn_addFromList, LocationListActivity.class).get();
		// Picking from the list closes the add dialog, and the default city has three places.
		assertTrue(dialog.isFinishing());
		waitUntil(() -> list.findViewById(R.id.state).getVisibility() == View.GONE);
		assertEquals(3, ((LinearLayout) list.findViewById(R.id.lin1)).getChildCount());
		return list;
	}

	private ListView rows()
	{
		return (ListView) manage.findViewById(R.id.lv_locate);
	}

	private View row(int position)
	{
		// A fresh row view from the adapter rather than the on-screen child, so titles and clicks
		// work whether or not the list has laid the row out.
		return rows().getAdapter().getView(position, null, rows());
	}

	private String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	/** A row's click opens its dialog (delete, rename, pick) */
	private Dialog rowDialog(int position)
	{
		// Cleared so that getLatestAlertDialog gives null after a refused action, and the new
		// dialog after an accepted one.
		ShadowAlertDialog.reset();
		row(position).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Types the answer into the latest input dialog and confirms it */
	private void answer(String text)
	{
		// The input dialog's whole view is its EditText.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(alert).getView()).setText(text);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the confirm posted to the main thread, so toasts raised there are
		// present when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<MapItemizedOverlay> markers()
	{
		List<MapItemizedOverlay> markers = new ArrayList<MapItemizedOverlay>();
		for (Overlay overlay : ((MapView) manage.findViewById(R.id.mapview)).getOverlays())
		{
			if (overlay instanceof MapItemizedOverlay)
			{
				// Only the place markers are kept, in overlay order; the location overlay is left
				// out.
				markers.add((MapItemizedOverlay) overlay);
			}
		}
		return markers;
	}

	/** Whether any of the overlays still follows the device's position */
	private static boolean following(List<Overlay> overlays)
	{
		for (Overlay overlay : overlays)
		{
			if (overlay instanceof MyLocationOverlay && ((MyLocationOverlay) overlay).isMyLocationEnabled())
			{
				return true;
			}
		}
		return false;
	}

	/** The visitor's saved places, as the server holds them */
	private JSONArray places() throws Exception
	{
		return new JSONObject(call("mobileGetAllFrequent", new JSONObject())).getJSONArray("list");
	}

	private static String call(String method, JSONObject q) throws Exception
	{
		// Every frequenLocation.do call goes as the current session's user, and q is changed in
		// place.
		return server.call("frequenLocation.do", method, q.put("user_id", UserMsgBean.u_id));
	}

	private static String str(int id)
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
