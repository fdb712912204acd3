/*
 * Tests for buying a level from the personal centre. payForSecondLevel() opens the price list,
 * checks its empty-choice toast and single-choice radios, pays for the second level and waits
 * until the pay progress dialog has closed. MobileSecurePayer.answerPaidForTest decides whether
 * the payment answer is paid, and the two tests check how UserMsgBean.str_isPaySuccess and a
 * resume of the centre follow from each answer.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zalribex.alipay.MobileSecurePayer;
import com.zalribex.shakeBean.UserMsgBean;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Buying a level from the personal centre through the pay stand-in. */
public class PayTest extends CentreTestBase
{
	/** Opens the price list from the centre's btn_pay, picks the second paid level and pays. */
	private static void payForSecondLevel(IndividualCenter centre) throws Exception
	{
		PriceListActivity prices = open(centre, R.id.btn_pay, PriceListActivity.class).get();
		LinearLayout list = (LinearLayout) prices.findViewById(R.id.lin1);
		// Three children are the loaded list of the server's price rows.
		waitUntil(() -> list.getChildCount() == 3);
		// The price list gives its radio buttons the ids 0 and 1, so they are found by those
		// numbers.
		RadioButton silver = (RadioButton) prices.findViewById(0), gold = (RadioButton) prices.findViewById(1);
		assertEquals("白银会员,每月10元，每天30次摇奖机会,每月10元", silver.getText().toString());

		prices.findViewById(R.id.btn_pay).performClick();
		// Paying with no level chosen only shows pay_null.
		waitToast(string(R.string.pay_null));

		silver.setChecked(true);
		gold.setChecked(true);
		// Checking the second button unchecks the first, so only one level can be chosen.
		assertFalse(silver.isChecked());
		// The latest dialog is noted first, so the wait below only accepts a dialog created by
		// this pay tap.
		Dialog before = ShadowDialog.getLatestDialog();
		prices.findViewById(R.id.btn_pay).performClick();
		// the order comes, the pay service starts with its "paying" progress, and its answer closes it
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// A new ProgressDialog with the shake_paying message that is no longer showing means
			// the pay service has started and answered.
			return d != before && d instanceof ProgressDialog && !d.isShowing()
					&& string(R.string.shake_paying).equals(org.robolectric.Shadows.shadowOf((ProgressDialog) d).getMessage());
		});
	}

	@Test
	public void unpaidAnswerLeavesLevelUnchanged() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		payForSecondLevel(centre.get());
		// An unpaid answer leaves str_isPaySuccess at "0".
		assertEquals("0", UserMsgBean.str_isPaySuccess);

		Dialog before = ShadowDialog.getLatestDialog();
		centre.pause().resume();
		// Resuming after an unpaid answer creates no new dialog, so the centre does not reload.
		assertSame(before, ShadowDialog.getLatestDialog()); // no reload
		assertEquals("会员等级：普通会员", text(centre.get(), R.id.tv_userLevel));
	}

	@Test
	public void paidAnswerReloadsCentre() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		// The paid answer is switched back off in finally, so a failure here cannot leave later
		// tests paying successfully.
		MobileSecurePayer.answerPaidForTest(true);
		try
		{
			payForSecondLevel(centre.get());
		} finally
		{
			MobileSecurePayer.answerPaidForTest(false);
		}
		assertEquals("1", UserMsgBean.str_isPaySuccess);

		android.widget.TextView level = (android.widget.TextView) centre.get().findViewById(R.id.tv_userLevel);
		// The level text is cleared so that only a reload can put it back.
		level.setText("");
		centre.pause().resume();
		// The resume clears str_isPaySuccess back to "0" and reloads the centre, which writes the
		// level text again.
		assertEquals("0", UserMsgBean.str_isPaySuccess);
		waitUntil(() -> level.getText().toString().equals("会员等级：普通会员"));
	}
}
