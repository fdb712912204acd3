/*
 * Robolectric tests of the gift list screen and of the picture loading behind it, run against the
 * test server. Each test starts MainActivity and opens the list through openList, then clicks
 * views and dialog items and waits for rows, toasts or statics in UserMsgBean. Network failures
 * are forced by pointing UserMsgBean.url at port 1 on the local host and restoring serverUrl()
 * afterwards. The last tests drive DownloadImage and ImageFileCache directly, with external
 * storage and its free space set through Robolectric shadows.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalribex.pic.utils.DownloadImage;
import com.zalribex.pic.utils.DownloadImageMode;
import com.zalribex.pic.utils.ImageFileCache;
import com.zalribex.shakeBean.FreeListBean;
import com.zalribex.shakeBean.UserMsgBean;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class FreeListTest extends FreeTestBase
{
	/** Job 3: page 1 nearest first with pictures, next page until the last, refresh at a new fix. */
	@Test
	public void listPagesToTheLastAndRefreshes() throws Exception
	{
		final FreeListActivity list = openList(startMain()).get();
		// The server holds twelve messages for this user: page 1 shows ten and page 2 adds the
		// last two, after which rl_next is hidden.
		assertEquals(10, rows(list).getChildCount());
		assertEquals("拿铁咖啡一杯", rowName(list, 0));
		assertEquals("中奖概率：1/5", text(rows(list).getChildAt(0), R.id.tv_perc));
		assertEquals(View.VISIBLE, list.findViewById(R.id.rl_next).getVisibility());
		// The row's picture comes from the server through DownloadImage (16 px; the placeholder is 32).
		final ImageView picture = (ImageView) rows(list).getChildAt(0).findViewById(R.id.iv_goodImg);
		waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 16);

		list.findViewById(R.id.rl_next).performClick();
		waitUntil(() -> rows(list).getChildCount() == 12);
		assertEquals("自助晚餐券", rowName(list, 11));
		assertEquals(View.GONE, list.findViewById(R.id.rl_next).getVisibility());
		// Past the last page: a toast, nothing loaded.
		list.findViewById(R.id.rl_next).performClick();
		// The toast is checked right after the click, before any wait.
		assertEquals(list.getString(R.string.shake_last), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> true);
		assertEquals(12, rows(list).getChildCount());

		// A wrong latitude first, so the check below proves the refresh stored a fresh fix.
		UserMsgBean.STR_LAT = "0.1"; // the list's own fix sets it again
		list.findViewById(R.id.ib_update).performClick();
		waitUntil(() -> rows(list).getChildCount() == 10);
		assertEquals(list.getString(R.string.free_here) + "：" + ADDRESS, ShadowToast.getTextOfLatestToast());
		assertEquals(LAT, Double.parseDouble(UserMsgBean.STR_LAT), 1e-6);
	}

	/** A sort picked while the next page loads shows its page 1 alone; a next page that fails says so and is asked for again. */
	@Test
	public void nextPageUnderSortAndNextPageFailure() throws Exception
	{
		final FreeListActivity list = openList(startMain()).get();
		list.findViewById(R.id.rl_next).performClick();
		list.findViewById(R.id.rl_sort).performClick();
		// Item 2 of the sort dialog is picked while page 2 is still loading.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitUntil(() -> "甜筒冰淇淋".equals(rowName(list, 0)));
		// Ten rows, not twelve: the late page 2 of the old sort is not appended.
		assertEquals(10, rows(list).getChildCount());

		UserMsgBean.url = "http://127.0.0.1:1/";
		list.findViewById(R.id.rl_next).performClick();
		// pb_more going back to GONE marks the end of the failed request.
		waitUntil(() -> list.findViewById(R.id.pb_more).getVisibility() == View.GONE);
		assertEquals(list.getString(R.string.shake_fail), ShadowToast.getTextOfLatestToast());
		UserMsgBean.url = serverUrl();
		list.findViewById(R.id.rl_next).performClick();
		// The same next page, asked for again, now loads and makes twelve rows.
		waitUntil(() -> rows(list).getChildCount() == 12);
	}

	/** The main screen logged in with one saved place, 公司, then the gift list. */
	private static FreeListActivity listWithSavedPlace() throws Exception
	{
		MainActivity main = startMain();
		// Saves the place 公司 on the server for the current user before the list opens, so the
		// place dialog lists it.
		call("frequenLocation.do", "mobileAddFrequen", "addressname", "公司", "lat", "22.540500", "lot", "113.953400",
				"user_id", UserMsgBean.u_id);
		return openList(main).get();
	}

	/** The place dialog: 0 locates again, 1..n the saved places, the last opens the manager; the sort's index+1 is the flag. */
	@Test
	public void placeAndSortDialogsMapTheirIndexes() throws Exception
	{
		final FreeListActivity list = listWithSavedPlace();

		list.findViewById(R.id.rl_location).performClick();
		ShadowAlertDialog places = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// With one saved place the dialog has three items, so the manager is item 2.
		assertEquals("[当前位置, 公司, 管理常用地点…]", Arrays.toString(places.getItems()));
		places.clickOnItem(1);
		waitUntil(() -> "自助晚餐券".equals(rowName(list, 0)));
		assertEquals("公司", text(list, R.id.tv_location));
		// Picking item 1, the first saved place, sets locationFlag to 1 and lists from that place,
		// 自助晚餐券 first.
		assertEquals(1, UserMsgBean.locationFlag);

		list.findViewById(R.id.rl_location).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(LocationManageActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// btn_changeLocation opens the same place dialog; item 0 locates again.
		list.findViewById(R.id.btn_changeLocation).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> "拿铁咖啡一杯".equals(rowName(list, 0)));
		assertEquals("当前位置", text(list, R.id.tv_location));

		list.findViewById(R.id.rl_sort).performClick();
		// Sort item 2 gives flag 3 and "中奖率最高"; item 1 below gives flag 2 and "最新发布".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitUntil(() -> "甜筒冰淇淋".equals(rowName(list, 0)));
		assertEquals("中奖率最高", text(list, R.id.tv_sort));
		list.findViewById(R.id.rl_sort).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> "健身月卡".equals(rowName(list, 0)));
		assertEquals("最新发布", text(list, R.id.tv_sort));
	}

	/** A list opened from a saved place has its own locator: closing it leaves the first list's refresh working. */
	@Test
	public void secondListFromSavedPlacesLeavesFirstListsRefresh() throws Exception
	{
		final FreeListActivity list = listWithSavedPlace();
		list.findViewById(R.id.rl_location).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Robolectric does not start the next screen itself, so the manager is built from the
		// intent the list tried to start.
		ActivityController<LocationManageActivity> manage = Robolectric
				.buildActivity(LocationManageActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		final ListView places = (ListView) manage.get().findViewById(R.id.lv_locate);
		waitUntil(() -> places.getAdapter() != null);
		// Taps the first saved place, then btn_canyin in the dialog it opens, which starts the
		// second list.
		places.getAdapter().getView(0, null, places).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_canyin).performClick();
		ActivityController<FreeListActivity> second = Robolectric
				.buildActivity(FreeListActivity.class, shadowOf(manage.get()).getNextStartedActivity()).setup();
		waitUntil(() -> rows(second.get()).getChildCount() > 0);
		// Both screens run their full teardown before the first list is used again.
		second.pause().stop().destroy();
		manage.pause().stop().destroy();

		list.findViewById(R.id.ib_update).performClick();
		waitUntil(() -> (list.getString(R.string.free_here) + "：" + ADDRESS).equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog, shown for the refresh, must also close.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Long press, confirm: the message goes; one the server no longer has gives the failure toast. */
	@Test
	public void deleteAndDeleteFailure() throws Exception
	{
		final FreeListActivity list = openList(startMain()).get();
		// The server id is read before the row is deleted.
		final String gone = ((FreeListBean) list.list_goodsMsg.get(0)).getId();
		confirmDelete(list, 0);
		waitUntil(() -> list.getString(R.string.shake_deleteSucc).equals(ShadowToast.getTextOfLatestToast()));
		// The deleted row stays in the list but is hidden.
		assertEquals(View.GONE, rows(list).getChildAt(0).getVisibility());
		// A second delete of the same id returns "", proving the app's delete reached the server.
		assertEquals("", call("user.do", "mobileDeleteActivitySendMessage", "asm_id", gone));

		String other = ((FreeListBean) list.list_goodsMsg.get(1)).getId();
		// Row 1 is deleted behind the app's back, so its own delete gets no "ok" and shows
		// shake_deleteFail.
		assertEquals("ok", call("user.do", "mobileDeleteActivitySendMessage", "asm_id", other));
		confirmDelete(list, 1);
		waitUntil(() -> list.getString(R.string.shake_deleteFail).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void confirmDelete(FreeListActivity list, int row)
	{
		rows(list).getChildAt(row).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message must be shake_deleteWarm, the row's name, then shake_deleteWarm1.
		assertEquals(list.getString(R.string.shake_deleteWarm) + rowName(list, row)
				+ list.getString(R.string.shake_deleteWarm1), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A user with no gift messages left sees the no-data panel and no next page. */
	@Test
	public void emptyListShowsNoDataPanel() throws Exception
	{
		MainActivity main = startMain();
		JSONArray rows;
		// Each request returns one page, so page 1 is fetched and emptied until it comes back with
		// no rows.
		do
		{
			rows = new JSONObject(call("user.do", "mobileGetGiftMessageshakev1", "user_id", UserMsgBean.u_id, "lat",
					"22.5431", "longt", "114.0579", "pageno", "1", "flag", "1")).getJSONArray("allActivityMessages");
			for (int i = 0; i < rows.length(); i++)
			{
				call("user.do", "mobileDeleteActivitySendMessage", "asm_id", rows.getJSONObject(i).getString("asm_id"));
			}
		} while (rows.length() > 0);
		FreeListActivity list = openList(main).get();
		assertEquals(0, rows(list).getChildCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.rl_noData).getVisibility());
		// No rows means no next page either.
		assertEquals(View.GONE, list.findViewById(R.id.rl_next).getVisibility());
	}

	/** DownloadImage looks in memory, then in the file cache, then at the URL, and keeps downloads in both. */
	@Test
	public void downloadImageCacheOrder() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 50000 free 4 KB blocks are well above the 10 MB the cache keeps free, so nothing is
		// evicted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		String pic1 = UserMsgBean.url + "uploadimg/pic1.png", pic2 = UserMsgBean.url + "uploadimg/pic2.png";
		DownloadImage images = new DownloadImage();

		Bitmap downloaded = load(images, pic1);
		assertEquals(16, downloaded.getWidth());
		// The download is also written to the file cache.
		assertNotNull(new ImageFileCache().getImage(pic1));
		for (File f : new File(new ImageFileCache().getSDPath()).listFiles())
		{
			f.delete();
		}
		// With the files gone, the same Bitmap object still comes back, so it came from memory.
		assertSame(downloaded, load(images, pic1));

		new ImageFileCache().saveBmpToSd(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), pic2);
		// A fresh DownloadImage has nothing in memory, so width 5 shows the saved file was used.
		assertEquals(5, load(new DownloadImage(), pic2).getWidth());
		// An image the server lacks reaches the callback as null.
		assertNull(load(new DownloadImage(), UserMsgBean.url + "uploadimg/none.png"));
	}

	/** Short of free space the file cache drops its oldest .image files; deleteImage drops a saved one. */
	@Test
	public void fileCacheEvictsOldestAndDeletes() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ImageFileCache cache = new ImageFileCache();
		for (int i = 0; i < 5; i++)
		{
			cache.saveBmpToSd(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), "http://h/p" + i + ".png");
		}
		File[] files = new File(cache.getSDPath()).listFiles();
		for (File f : files)
		{
			// The file named from p4.png gets the newest time and the others one older time, so
			// eviction keeps p4.
			f.setLastModified(f.getName().equals(new com.zalribex.shakeTool.DoChar().reencrypt("p4.png") + ".image") ? 2000000000000L : 1000000000000L);
		}
		// Four files remain after this delete.
		assertEquals(true, cache.deleteImage("http://h/p0.png"));
		assertNull(cache.getImage("http://h/p0.png"));
		// 1000 free blocks of 4 KB are under the 10 MB the cache keeps free: (int)(0.4 * 4 + 1) = 2 go, oldest first.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
		// The new cache's construction is expected to run the free-space check.
		new ImageFileCache();
		// Five saved, one deleted, two evicted: two files remain, p4's among them.
		assertEquals(2, new File(cache.getSDPath()).listFiles().length);
		assertNotNull(cache.getImage("http://h/p4.png"));
	}

	/** Queues one image and waits for its callback on the main thread. */
	private static Bitmap load(DownloadImage images, String url) throws Exception
	{
		// One-element arrays let the anonymous callback hand back its result.
		final Bitmap[] got = new Bitmap[1];
		final boolean[] called = new boolean[1];
		// No view is given; only the DownloadImageMode overload records the result, so load waits
		// on that callback.
		images.addTask(url, null, new DownloadImage.ImageCallback()
		{
			public void imageLoaded(Bitmap imageBitmap, String imageUrl)
			{
			}

			public void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag)
			{
				got[0] = imageBitmap;
				called[0] = true;
			}
		});
		images.doTask();
		waitUntil(() -> called[0]);
		return got[0];
	}
}
