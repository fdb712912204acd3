/*
 * Runs the gift-2 winners page against the test server. winnersOfGift2 shakes with new users until
 * the server reports enough winners, and winners() reads the server's own page 1 so the screen can
 * be checked against it. The first test reaches the page as a user does, through the detail
 * screen's winner button, and pages to the end; the second opens it directly with a_id 2 and makes
 * one page request fail before asking again.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalribex.shakeBean.UserMsgBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LingQuWinnerTest extends FreeTestBase
{
	/** Job 5: the gift's winners, newest first with masked names, the counts, next page to the last. */
	@Test
	public void winnersListPagesWithMaskedNames() throws Exception
	{
		// At least eleven winners of the perc-1 gift, so that there are two pages.
		winnersOfGift2(10);
		FreeListActivity list = openList(startMain()).get();
		// Field 4 of the login reply. Row 0 must show it because this user won last, with its last
		// two characters replaced by **, so abcd1234 would read abcd12**.
		String name = UserMsgBean.str_json.split(",")[4];
		FreeListActivity.FREELISTBEAN = bean(list, "2");
		final GoodMsgDef def = Robolectric.buildActivity(GoodMsgDef.class).setup().get();
		def.findViewById(R.id.btn_shake).performClick();
		waitUntil(() -> def.getString(R.string.goodDef_win).equals(ShadowToast.getTextOfLatestToast()));
		def.findViewById(R.id.btn_winner).performClick();
		// The winners page is built from the very intent the winner button started, so it gets
		// whatever extras the detail screen put in.
		Intent intent = shadowOf(def).getNextStartedActivity();

		JSONObject all = winners();
		// Received plus not yet received is every winner, which is the row count once all pages
		// are in.
		final int total = all.getInt("notreceivecount") + all.getInt("count");
		final LingQuWinnerActivity page = Robolectric.buildActivity(LingQuWinnerActivity.class, intent).setup().get();
		final LinearLayout rows = (LinearLayout) page.findViewById(R.id.lin1);
		waitUntil(() -> rows.getChildCount() == 10);
		assertEquals(name.substring(0, name.length() - 2) + "**", text(rows.getChildAt(0), R.id.tv_ID));
		assertEquals(all.getJSONArray("all").getJSONObject(0).getString("success_time"),
				text(rows.getChildAt(0), R.id.tv_time));
		assertEquals("已经有" + all.getString("count") + "人领取了奖品,", text(page, R.id.tv_say));
		assertEquals("还有" + all.getString("notreceivecount") + "人尚未领取", text(page, R.id.tv_say1));
		assertEquals(View.GONE, page.findViewById(R.id.tv_noData).getVisibility());

		// Each tap must add rows before the next tap. The loop ends once rl_next is hidden, and
		// the checks below tie that to every winner being shown.
		while (page.findViewById(R.id.rl_next).getVisibility() == View.VISIBLE)
		{
			final int shown = rows.getChildCount();
			page.findViewById(R.id.rl_next).performClick();
			waitUntil(() -> rows.getChildCount() > shown);
		}
		assertEquals(total, rows.getChildCount());
		page.findViewById(R.id.rl_next).performClick();
		assertEquals("最后 一页", ShadowToast.getTextOfLatestToast());
		assertEquals(total, rows.getChildCount());
	}

	/** A next page that fails is asked for again on the next tap. */
	@Test
	public void failedNextPageIsAskedForAgain() throws Exception
	{
		winnersOfGift2(11);
		final int total = winners().getInt("notreceivecount") + winners().getInt("count");
		LingQuWinnerActivity page = Robolectric.buildActivity(LingQuWinnerActivity.class,
				new Intent().putExtra("a_id", "2")).setup().get();
		final LinearLayout rows = (LinearLayout) page.findViewById(R.id.lin1);
		final View more = page.findViewById(R.id.pb_more);
		waitUntil(() -> rows.getChildCount() == 10);
		// Nothing answers on port 1 of the loopback, so this page request fails, and pb_more going
		// back to GONE marks it as over.
		UserMsgBean.url = "http://127.0.0.1:1/";
		page.findViewById(R.id.rl_next).performClick();
		waitUntil(() -> more.getVisibility() == View.GONE);
		UserMsgBean.url = serverUrl();
		page.findViewById(R.id.rl_next).performClick();
		waitUntil(() -> more.getVisibility() == View.GONE);
		// Only the retried page adds rows, up to ten: with 13 winners all 13 show, and with 25
		// only 20.
		assertEquals(Math.min(total, 20), rows.getChildCount());
	}

	/** Shakes gift 2 with new users until it has at least n winners. */
	private static void winnersOfGift2(int n) throws Exception
	{
		// Each pass adds one winner with a new user, so the loop stops as soon as page 1's counts
		// reach n. A shake that does not win fails the test instead of looping.
		while (winners().getInt("notreceivecount") + winners().getInt("count") < n)
		{
			String uid = call("user.do", "mobileloginshakev2", "username", "").split(",")[0];
			String asm = new JSONObject(call("user.do", "mobileGetGiftMessageshakev1", "user_id", uid, "lat", "22.5431",
					"longt", "114.0579", "pageno", "1", "flag", "3")).getJSONArray("allActivityMessages")
					.getJSONObject(0).getString("asm_id");
			assertTrue(call("user.do", "mobileShake", "user_id", uid, "asm_id", asm).startsWith("win,"));
		}
	}

	/** The server's own answer for gift 2's winners, page 1. */
	private static JSONObject winners() throws Exception
	{
		return new JSONObject(call("user.do", "mobileStatusSuccess", "pageno", "1", "a_id", "2"));
	}
}
