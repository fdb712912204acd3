/*
 * Tests the wins list LingQuActivity and the won-gift detail LingQuDefActivity against the test
 * server. openWins logs a visitor in through the main screen, has the server shake gift 2 for it
 * so that exactly one unclaimed win exists, then opens the list. openNamedWins stores the named
 * account in the ssShake preferences before the main screen starts, which gives eleven wins over
 * two pages. Detail tests reach LingQuDefActivity by tapping a row and building the started
 * intent, then resume the list to see the result. serverWins reads the server's own record to
 * confirm claims and deletes. Static fields such as UserMsgBean.url, isChangeState,
 * LingQuActivity.isThrow and LINGQUBEAN carry state between the screens.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalribex.shakeBean.UserMsgBean;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My wins (LingQuActivity) and the won-gift detail (LingQuDefActivity), from the main screen. */
public class LingQuTest extends ShakeTestBase
{
	private static final String NAME = "甜筒冰淇淋";

	@Test
	public void winsListShowsTheWinAndSorts() throws Exception
	{
		LingQuActivity list = openWins().get();
		LinearLayout rows = list.findViewById(R.id.lin_goodInfo);
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals(NAME, text(row, R.id.tv_name));
		assertEquals("麦当劳(购物公园店)", text(row, R.id.tv_dis));
		assertTrue(text(row, R.id.tv_winningTime).startsWith("中奖时间："));
		assertTrue(text(row, R.id.tv_endTime).startsWith("截止时间："));
		assertEquals("领取状态：未领取", text(row, R.id.btn_state));
		// An unclaimed win's state text is coloured red, read from its first foreground span.
		assertEquals(Color.RED, colour(row.findViewById(R.id.btn_state)));
		assertEquals(View.GONE, row.findViewById(R.id.iv_isLingQu).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.rl_next).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.rl_noData).getVisibility());

		// the dialog's index + 1 is the server's flag: 已领取 (3) has none, 未领取 (2) has the win
		sort(list, 2);
		waitUntil(() -> list.findViewById(R.id.rl_noData).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getChildCount());
		// The header label follows the picked sort. It is read from the whole window rather than
		// from the list's own layout.
		assertEquals("已领取", text(list.getWindow().getDecorView(), R.id.tv_sort));
		sort(list, 1);
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals(View.GONE, list.findViewById(R.id.rl_noData).getVisibility());
	}

	/** The named user's eleven wins: two pages, claimed and ended rows, then the last-page toast. */
	@Test
	public void winsPageToTheLastWithEachState() throws Exception
	{
		LingQuActivity list = openNamedWins();
		LinearLayout rows = list.findViewById(R.id.lin_goodInfo);
		// Row 4 of the named user's first page is a claimed win: blue state text and its badge
		// shown.
		View claimed = rows.getChildAt(4);
		assertEquals("领取状态：已领取", text(claimed, R.id.btn_state));
		assertEquals(Color.BLUE, colour(claimed.findViewById(R.id.btn_state)));
		assertEquals(View.VISIBLE, claimed.findViewById(R.id.iv_isLingQu).getVisibility());

		// A failed next page is asked again on the next tap.
		UserMsgBean.url = "http://127.0.0.1:1/";
		list.findViewById(R.id.rl_next).performClick();
		waitUntil(() -> list.getString(R.string.shake_fail).equals(ShadowToast.getTextOfLatestToast()));
		UserMsgBean.url = serverUrl();
		list.findViewById(R.id.rl_next).performClick();
		// 10 + 1 = 11: the second page holds the one remaining win, the ended one.
		waitUntil(() -> rows.getChildCount() == 11);
		View ended = rows.getChildAt(10);
		assertEquals("电影票两张", text(ended, R.id.tv_name));
		// A win past its end time shows award_ex in black. It still wears the badge, like a
		// claimed win.
		assertEquals(list.getString(R.string.award_ex), text(ended, R.id.btn_state));
		assertEquals(Color.BLACK, colour(ended.findViewById(R.id.btn_state)));
		assertEquals(View.VISIBLE, ended.findViewById(R.id.iv_isLingQu).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.rl_next).getVisibility());
		// performClick does not check visibility, so this tap reaches the listener. The listener
		// must answer with shake_last instead of asking for a third page.
		list.findViewById(R.id.rl_next).performClick();
		assertEquals(list.getString(R.string.shake_last), ShadowToast.getTextOfLatestToast());
	}

	/** A sort picked while the next page loads shows that sort alone: the old sort's page is dropped. */
	@Test
	public void sortDuringNextPageShowsOnlyTheNewSort() throws Exception
	{
		LingQuActivity list = openNamedWins();
		LinearLayout rows = list.findViewById(R.id.lin_goodInfo);
		// The next page's fetch is held until the sort has replaced the list.
		CountDownLatch hold = holdTasks();
		list.findViewById(R.id.rl_next).performClick();
		sort(list, 2);
		hold.countDown();
		// The list is only counted once AsyncTask's pool has no running or queued task. The held
		// page has then finished, and a further wait follows before counting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		waitUntil(() -> true);
		// The rows must be the server's claimed list exactly, both in number and in state. A
		// single row left over from the old sort would break one of the two checks.
		assertEquals(serverWins("3").length(), rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			assertEquals("领取状态：已领取", text(rows.getChildAt(i), R.id.btn_state));
		}
	}

	@Test
	public void longPressDeletesTheWin() throws Exception
	{
		LingQuActivity list = openWins().get();
		View row = ((LinearLayout) list.findViewById(R.id.lin_goodInfo)).getChildAt(0);
		row.performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message quotes the win's name inside 确定要删除“…”吗？.
		assertEquals("确定要删除“" + NAME + "”吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, row.getVisibility());
		// The server's full list for the visitor (flag 1) is empty after the delete.
		assertEquals(0, serverWins("1").length());
	}

	@Test
	public void visitorWithoutIdIsSentBack()
	{
		LingQuActivity list = Robolectric.buildActivity(LingQuActivity.class).setup().get();
		// Built with no login, the list finishes at once and never adds a row.
		assertTrue(list.isFinishing());
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.lin_goodInfo)).getChildCount());
	}

	@Test
	public void detailShowsTheWinClaimsItOnceAndOpensWinners() throws Exception
	{
		ActivityController<LingQuActivity> list = openWins();
		View row = ((LinearLayout) list.get().findViewById(R.id.lin_goodInfo)).getChildAt(0);
		LingQuDefActivity def = openDetail(list, row);
		View screen = def.getWindow().getDecorView();
		assertEquals(NAME, text(screen, R.id.tv_name));
		assertEquals("麦当劳(购物公园店)", text(screen, R.id.tv_shopName));
		assertEquals("摇中即送原味甜筒一支", text(screen, R.id.tv_info));
		assertEquals("深圳市福田区福华三路购物公园", text(screen, R.id.tv_address));
		assertEquals("0755-82001002", text(screen, R.id.tv_tel));
		assertTrue(text(screen, R.id.tv_winTime).startsWith("中奖时间："));
		assertTrue(text(screen, R.id.tv_endTime).startsWith("截止时间："));
		assertEquals("领取状态：未领取", text(screen, R.id.btn_state));

		def.findViewById(R.id.btn_winner).performClick();
		Intent winners = shadowOf(def).getNextStartedActivity();
		assertEquals(LingQuWinnerActivity.class.getName(), winners.getComponent().getClassName());
		assertEquals("2", winners.getStringExtra("a_id"));

		View claim = def.findViewById(R.id.btn_lingQu);
		assertTrue(claim.isEnabled());
		// A successful claim turns the state blue, disables the button, and gives the server one
		// claimed win (flag 3).
		claim.performClick();
		waitUntil(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("领取状态：已领取", text(screen, R.id.btn_state));
		assertEquals(Color.BLUE, colour(def.findViewById(R.id.btn_state)));
		assertFalse(claim.isEnabled());
		assertEquals(1, serverWins("3").length());
		// only once: a second tap asks nothing of the server
		claim.performClick();
		assertEquals("该奖品已经领取过了", ShadowToast.getTextOfLatestToast());

		// back in the list the row shows its claimed badge
		list.resume();
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_isLingQu).getVisibility());
		// isChangeState must be false once the list has resumed and shown the claimed badge.
		assertFalse(UserMsgBean.isChangeState);
	}

	@Test
	public void throwClosesTheDetailAndReloadsTheList() throws Exception
	{
		ActivityController<LingQuActivity> list = openWins();
		LinearLayout rows = list.get().findViewById(R.id.lin_goodInfo);
		LingQuDefActivity def = openDetail(list, rows.getChildAt(0));
		def.findViewById(R.id.btn_throw).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains(NAME));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Throwing the win finishes the detail and raises LingQuActivity.isThrow. The list's
		// resume must reload, find no wins, show no-data, and lower the flag again.
		waitUntil(def::isFinishing);
		assertTrue(LingQuActivity.isThrow);
		assertEquals(0, serverWins("1").length());

		list.resume();
		waitUntil(() -> list.get().findViewById(R.id.rl_noData).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getChildCount());
		assertFalse(LingQuActivity.isThrow);
	}

	@Test
	public void winGoneFromServerGivesFailureToasts() throws Exception
	{
		ActivityController<LingQuActivity> list = openWins();
		View row = ((LinearLayout) list.get().findViewById(R.id.lin_goodInfo)).getChildAt(0);
		LingQuDefActivity def = openDetail(list, row);
		// The win is deleted on the server by its sg_id while the detail is open. The claim, the
		// throw and the list's long-press delete all then act on a win the server no longer has.
		String sgId = serverWins("1").getJSONObject(0).getString("sg_id");
		assertEquals("ok", server.call("user.do", "mobileDeleteSuccessInfor", new JSONObject().put("sg_id", sgId)));

		def.findViewById(R.id.btn_lingQu).performClick();
		waitUntil(() -> "领取失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// A failed claim leaves the bean's state at 0 and does not raise isChangeState.
		assertEquals("0", LingQuActivity.LINGQUBEAN.getState());
		assertFalse(UserMsgBean.isChangeState);
		def.findViewById(R.id.btn_throw).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(def.isFinishing());
		// A failed delete leaves the detail open, so it is finished by hand before the list
		// resumes.
		def.finish();

		list.resume();
		row.performLongClick();
		// Toasts are cleared after the long press and before confirming, so the wait sees only
		// this delete's reply.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The main screen logs a visitor in; the server's own shake gives it a win (gift 2, perc 1); rl_lingQu opens the list. */
	private ActivityController<LingQuActivity> openWins() throws Exception
	{
		MainActivity main = startMain();
		// lat and longt are sent as strings built from LAT and LOT, as the list's own query sends
		// them.
		JSONObject q = new JSONObject().put("user_id", UserMsgBean.u_id).put("lat", "" + LAT).put("longt", "" + LOT)
				.put("pageno", "1").put("flag", "3");
		JSONObject gift = new JSONObject(server.call("user.do", "mobileGetGiftMessageshakev1", q))
				.getJSONArray("allActivityMessages").getJSONObject(0);
		// Page 1's first gift must be a_id 2, the gift whose odds are 1 in 1, so the server shake
		// below always gives a win.
		assertEquals("2", gift.getString("a_id"));
		String shake = server.call("user.do", "mobileShake",
				new JSONObject().put("user_id", UserMsgBean.u_id).put("asm_id", gift.getString("asm_id")));
		assertTrue(shake, shake.startsWith("win,"));

		ActivityController<LingQuActivity> list = open(main, R.id.rl_lingQu, LingQuActivity.class);
		LinearLayout rows = list.get().findViewById(R.id.lin_goodInfo);
		waitUntil(() -> rows.getChildCount() > 0);
		return list;
	}

	/** The named user 小明 logs in at the start; rl_lingQu opens the first page of the eleven wins. */
	private static LingQuActivity openNamedWins() throws Exception
	{
		// commit writes the preferences synchronously, so the main screen started next already
		// finds the named account.
		RuntimeEnvironment.getApplication().getSharedPreferences("ssShake", Context.MODE_PRIVATE).edit()
				.putString("uId", "小明").putString("uPwd", "123456").commit();
		LingQuActivity list = open(startMain(), R.id.rl_lingQu, LingQuActivity.class).get();
		LinearLayout rows = list.findViewById(R.id.lin_goodInfo);
		waitUntil(() -> rows.getChildCount() == 10);
		return list;
	}

	private static LingQuDefActivity openDetail(ActivityController<LingQuActivity> list, View row)
	{
		row.performClick();
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(LingQuDefActivity.class.getName(), next.getComponent().getClassName());
		// The list is paused, as when the detail covers it, so that a later resume in the test
		// runs the list's resume path.
		list.pause();
		return Robolectric.buildActivity(LingQuDefActivity.class, next).setup().get();
	}

	private static void sort(LingQuActivity list, int item)
	{
		list.findViewById(R.id.rl_sort).performClick();
		// clickOnItem takes the dialog's item index. In these tests, 1 picks 未领取 and 2 picks 已领取.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The visitor's wins as the server holds them (flag 1 all, 3 claimed). */
	private static JSONArray serverWins(String flag) throws Exception
	{
		JSONObject q = new JSONObject().put("user_id", UserMsgBean.u_id).put("lat", "" + LAT).put("longt", "" + LOT)
				.put("pageno", "1").put("flag", flag);
		// Page 1 of mobileGiftCollection is read straight from the server, whatever the list
		// currently shows.
		return new JSONObject(server.call("user.do", "mobileGiftCollection", q)).getJSONArray("allMessage");
	}

	private static int colour(TextView view)
	{
		// The text must be a Spanned with at least one ForegroundColorSpan. A plain String throws
		// ClassCastException, and no span throws ArrayIndexOutOfBoundsException.
		Spanned s = (Spanned) view.getText();
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		return spans[0].getForegroundColor();
	}
}
