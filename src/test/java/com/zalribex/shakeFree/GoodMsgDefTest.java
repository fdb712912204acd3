/*
 * Drives the gift detail GoodMsgDef from the gift list. The first test taps row 4, checks every
 * field against the bean the list handed over, shakes the gift whose odds are 1 in 1, and follows
 * the win to the winners screen and back to the row's badge. The second test opens the detail for
 * chosen gifts and checks which toast each mobileShake reply gives. Both depend on the static
 * FreeListActivity.FREELISTBEAN: a row tap fills it, and shake fills it by hand before building
 * GoodMsgDef with no intent.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zalribex.shakeBean.FreeListBean;
import com.zalribex.shakeBean.UserMsgBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GoodMsgDefTest extends FreeTestBase
{
	/** Job 4: a row opens the detail; a shake of the perc-1 gift wins, the list shows the badge, the winners open. */
	@Test
	public void rowOpensDetailAndShakeWins() throws Exception
	{
		ActivityController<FreeListActivity> c = openList(startMain());
		FreeListActivity list = c.get();
		assertEquals("甜筒冰淇淋", rowName(list, 4));
		View row = rows(list).getChildAt(4);
		assertEquals(View.GONE, row.findViewById(R.id.iv_isLingQu).getVisibility());
		row.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(GoodMsgDef.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the detail is built from that intent
		// here.
		final GoodMsgDef def = Robolectric.buildActivity(GoodMsgDef.class, intent).setup().get();

		FreeListBean bean = FreeListActivity.FREELISTBEAN;
		assertEquals("甜筒冰淇淋", text(def, R.id.tv_name));
		assertEquals("麦当劳(购物公园店)", text(def, R.id.tv_shopName));
		assertEquals("摇中即送原味甜筒一支", text(def, R.id.tv_info));
		assertEquals("价值：6元", text(def, R.id.tv_price));
		// The remaining count is not fixed by the test, so the expected text takes it from the
		// bean itself.
		assertEquals("总数：50份  剩余：" + bean.getLeaCount() + "份", text(def, R.id.tv_count));
		assertEquals("中奖概率：1/1", text(def, R.id.tv_perc));
		assertEquals("截止时间：" + bean.getExprictTime(), text(def, R.id.tv_endTime));
		assertEquals("深圳市福田区福华三路购物公园", text(def, R.id.tv_address));
		assertEquals("0755-82001002", text(def, R.id.tv_tel));
		assertEquals(View.GONE, def.findViewById(R.id.tv_shakeCode).getVisibility());
		final ImageView picture = (ImageView) def.findViewById(R.id.iv_goodImg);
		// The picture loads asynchronously. A bitmap 16 pixels wide shows the gift's own image has
		// arrived.
		waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 16);

		def.findViewById(R.id.btn_shake).performClick();
		// The win toast marks the end of the shake request. The bean's isSuccess, code and the
		// static isWinning are only checked after it.
		waitUntil(() -> def.getString(R.string.goodDef_win).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", bean.getIsSuccess());
		// The win code must be exactly six digits, and the same code is shown behind the 中奖码
		// prefix.
		assertTrue(bean.getCode().matches("\\d{6}"));
		assertEquals("中奖码：" + bean.getCode(), text(def, R.id.tv_shakeCode));
		assertEquals(View.VISIBLE, def.findViewById(R.id.tv_shakeCode).getVisibility());
		assertTrue(UserMsgBean.isWinning);

		def.findViewById(R.id.btn_winner).performClick();
		Intent winners = shadowOf(def).getNextStartedActivity();
		assertEquals(LingQuWinnerActivity.class.getName(), winners.getComponent().getClassName());
		assertEquals("2", winners.getStringExtra("a_id"));

		// Back on the list: the row wears its badge.
		c.pause().resume();
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_isLingQu).getVisibility());
	}

	/** Each other reply of mobileShake gets its own toast. */
	@Test
	public void shakeRepliesToasts() throws Exception
	{
		FreeListActivity list = openList(startMain()).get();
		assertEquals(list.getString(R.string.goodDef_over), shake(list, "4"));

		// Gift 2 is won first by a direct server call, so the app's own shake of it must get the
		// already-won toast.
		String won = call("user.do", "mobileShake", "user_id", UserMsgBean.u_id, "asm_id", bean(list, "2").getId());
		assertTrue(won.startsWith("win,"));
		assertEquals(list.getString(R.string.shake_hasWin), shake(list, "2"));

		// Odds of 1 in 100, then 1 in 15: both win only once in 1500 runs.
		String toast = shake(list, "12");
		// If the 1-in-100 gift happens to win, gift 10 is tried instead. The test only fails when
		// both win: 1/100 × 1/15 = 1/1500.
		if (toast.equals(list.getString(R.string.goodDef_win)))
		{
			toast = shake(list, "10");
		}
		assertEquals(list.getString(R.string.shake_again), toast);

		// The free level's three shakes a day run out.
		for (String aid : new String[] {"1", "6", "9"})
		{
			// Each direct shake uses up one of the day's shakes. The loop stops as soon as the
			// server answers nocount, so it works however many shakes the earlier steps already
			// spent.
			if (call("user.do", "mobileShake", "user_id", UserMsgBean.u_id, "asm_id", bean(list, aid).getId())
					.equals("nocount"))
			{
				break;
			}
		}
		assertEquals(list.getString(R.string.goodDef_shakeOver), shake(list, "7"));
	}

	/** Opens the detail of gift aid as a tap on its row does, shakes, and returns the toast. */
	private static String shake(FreeListActivity list, String aid) throws Exception
	{
		FreeListActivity.FREELISTBEAN = bean(list, aid);
		GoodMsgDef def = Robolectric.buildActivity(GoodMsgDef.class).setup().get();
		// Toasts are cleared before the tap, so the wait below sees only this shake's toast and
		// not one left by an earlier step.
		ShadowToast.reset();
		def.findViewById(R.id.btn_shake).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}
}
