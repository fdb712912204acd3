/*
 * Robolectric tests for the rows of the More screen, each reached from the main screen after login
 * and the first location fix, through ShakeTestBase's open() helper and the local ShakeServer.
 * They cover feedback sending and its checks, the recommended-apps list with its paging and
 * browser hand-off, the SMS share with its contact picker and sent/delivered broadcasts, and the
 * WeChat entry activity. Results are read from the app's views and toasts and from UserMsgBean's
 * static fields, which ShakeTestBase resets before every test. The Contacts provider below is
 * registered only by shareTo(), so only the share tests see its rows.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeFree.wxapi.WXEntryActivity;
import com.zalribex.shakeTool.DoChar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits ShakeTestBase's per-test setup: the running server, the reset session, the granted
 * permissions and a GPS fix at LAT/LOT.
 */
public class MoreTest extends ShakeTestBase
{
	/** The phone's contacts: phone numbers with the owner's name. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			// Returning true reports the provider as loaded, so Robolectric.setupContentProvider
			// can attach it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// The cursor's columns are exactly the caller's projection, so the app reads the
			// columns under the names it asked for.
			MatrixCursor c = new MatrixCursor(projection);
			// Selection, selection arguments and sort order are ignored: every query returns these
			// same three rows in this order.
			for (String[] row : new String[][] { { "张三", "13800000001" }, { "李四", "13900000002" }, { "王五", "13700000003" } })
			{
				// Each row is written as name then number, unless the first projected column is
				// Phone.NUMBER, in which case it is swapped to number then name. For example,
				// projection {NUMBER, DISPLAY_NAME} gives the first row as {"13800000001", name}.
				// projection must be non-null, since projection[0] is read, and must have two
				// columns, since MatrixCursor.addRow throws when a row's length differs from the
				// column count.
				c.addRow(projection[0].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? new Object[] { row[1], row[0] } : row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri)
		{
			// Only query() is used by these tests; the type lookup and all writes below do nothing
			// and report no rows changed.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Main screen (a visitor logged in) → rl_more: each More row's test starts here. */
	private MoreActivity more() throws Exception
	{
		// startMain() waits for login and location; open() then clicks rl_more, checks that
		// MoreActivity was started, and setup() runs it through create, start and resume before
		// get() returns it.
		return open(startMain(), R.id.rl_more, MoreActivity.class).get();
	}

	private static String text(int id)
	{
		// Expected toasts and titles come from the app's own string resources, so the asserts
		// follow the resource text rather than a copy of it.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void setText(Activity a, int id, String s)
	{
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void feedbackIsSentAndCloses() throws Exception
	{
		// Reached through the main screen and More, so the send runs with a logged-in u_id and the
		// server URL set.
		FeedbackActivity feedback = open(more(), R.id.lin_feedback, FeedbackActivity.class).get();
		assertEquals(text(R.string.more_feedBack), ((TextView) feedback.findViewById(R.id.tv_title)).getText().toString());
		setText(feedback, R.id.et_name, "小红");
		setText(feedback, R.id.et_contact, "13812345678");
		setText(feedback, R.id.et_content, "希望多些电影票");
		// The send goes to the server off the main thread, so the result only shows after
		// waitUntil pumps the main looper.
		feedback.findViewById(R.id.btn_send).performClick();
		// The screen finishing is the sign that the server accepted the feedback; the success
		// toast is checked after that.
		waitUntil(() -> feedback.isFinishing());
		assertEquals(text(R.string.feed_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackChecksContentAndKeepsItOnFailure() throws Exception
	{
		// Built directly, without the main screen: the content checks below happen before any
		// server call and need no login.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		View send = feedback.findViewById(R.id.btn_send);
		setText(feedback, R.id.et_content, "   ");
		// Content of spaces alone is rejected with feed_content, so the emptiness check is made on
		// the trimmed text.
		send.performClick();
		assertEquals(text(R.string.feed_content), ShadowToast.getTextOfLatestToast());

		StringBuilder s = new StringBuilder();
		// 201 characters, one more than the limit, give feed_lenght.
		for (int i = 0; i < 201; i++)
		{
			s.append('好');
		}
		setText(feedback, R.id.et_content, s.toString());
		send.performClick();
		assertEquals(text(R.string.feed_lenght), ShadowToast.getTextOfLatestToast());

		// 200 characters with spaces round them pass the check; the server cannot be reached
		UserMsgBean.url = "http://127.0.0.1:1/";
		// s.substring(1) is 200 characters; with two spaces on each side the field holds 204.
		setText(feedback, R.id.et_content, "  " + s.substring(1) + "  ");
		send.performClick();
		waitUntil(() -> text(R.string.feed_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());
		// 204 shows that the field is left exactly as typed after a failed send, surrounding
		// spaces included, so nothing the user wrote is lost.
		assertEquals(204, ((EditText) feedback.findViewById(R.id.et_content)).getText().length());

		setText(feedback, R.id.et_name, "小红");
		// btn_resert clears both the name and the content fields.
		feedback.findViewById(R.id.btn_resert).performClick();
		assertEquals("", ((EditText) feedback.findViewById(R.id.et_name)).getText().toString());
		assertEquals("", ((EditText) feedback.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void recommendedAppsPageAndOpenInBrowser() throws Exception
	{
		// External storage is reported mounted so that the app can write the downloaded logo under
		// shakeFree/.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cached logo's file name is what DoChar.reencrypt gives for "app2.png", plus
		// ".image". It is deleted first, so its appearing later proves this run downloaded it.
		File logo = new File(Environment.getExternalStorageDirectory(), "shakeFree/" + new DoChar().reencrypt("app2.png") + ".image");
		logo.delete();
		WonderfulActivity wonderful = open(more(), R.id.lin_wond, WonderfulActivity.class).get();
		LinearLayout rows = (LinearLayout) wonderful.findViewById(R.id.lin1);
		// Ten rows are the first page as the server sends it; index 1 below is the second entry of
		// that page.
		waitUntil(() -> rows.getChildCount() == 10);
		View row = rows.getChildAt(1);
		assertEquals("美图秀秀", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("一键美化照片", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		// The logo is written in the background after the rows appear, so it is waited for
		// separately.
		waitUntil(() -> logo.exists());

		View next = wonderful.findViewById(R.id.rl_next);
		// rl_next is visible while the server reports further pages.
		assertEquals(View.VISIBLE, next.getVisibility());
		// A failed next page is asked again on the next tap.
		UserMsgBean.url = "http://127.0.0.1:1/";
		next.performClick();
		// pb_more going back to GONE means the failed request has ended, so the URL can be
		// restored before the second tap.
		waitUntil(() -> wonderful.findViewById(R.id.pb_more).getVisibility() == View.GONE);
		UserMsgBean.url = serverUrl();
		next.performClick();
		// The second tap adds two rows, 10 to 12: the failed tap did not move the page counter,
		// and the same page is asked for again.
		waitUntil(() -> rows.getChildCount() == 12);
		assertEquals("记账本", ((TextView) rows.getChildAt(11).findViewById(R.id.tv_name)).getText().toString());
		// After the last page, rl_next is hidden.
		assertEquals(View.GONE, next.getVisibility());

		// No stock browser here: the link opens in the app that views it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example.com/2.apk"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		row.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A row tap only shows a confirm dialog; nothing is started until the positive button is
		// pressed.
		assertNull(shadowOf(wonderful).getNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's click handler run before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(wonderful).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The VIEW intent carries the tapped row's link, as the server listed it for that app.
		assertEquals("http://apps.example.com/2.apk", browse.getDataString());
	}

	/** Opens the share screen from More and picks contacts: the first one typed before, the second ticked. */
	private Eoe_Contact shareTo() throws Exception
	{
		// Registered under ContactsContract.AUTHORITY, so the app's contact queries in this test
		// reach the three rows of Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Eoe_Contact sms = open(more(), R.id.lin_share, Eoe_Contact.class).get();
		// The message box opens already holding the tast_sms text.
		assertEquals(text(R.string.tast_sms), ((EditText) sms.findViewById(R.id.content)).getText().toString());
		setText(sms, R.id.msisdn, "13800000001");
		sms.findViewById(R.id.Button01).performClick();
		IntentForResult pick = shadowOf(sms).getNextStartedActivityForResult();
		// The numbers typed so far go to the picker in the "wNumberStr" extra, so that it can
		// pre-tick those contacts.
		assertEquals("13800000001", pick.intent.getStringExtra("wNumberStr"));
		// Robolectric records the started intent without launching it, so the picker is built by
		// hand from that same intent.
		ContactListView contacts = Robolectric.buildActivity(ContactListView.class, pick.intent).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.list);
		// populateItems() makes the ListView create its rows, so getChildAt() finds them without a
		// real layout pass.
		shadowOf(list).populateItems();
		assertEquals(3, list.getChildCount());
		assertEquals("张三", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		// The first contact is ticked because its number was typed before; the second is not.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cb)).isChecked());
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.cb)).isChecked());
		// Tapping row 1 ticks the second contact as well.
		shadowOf(list).performItemClick(1);
		contacts.findViewById(R.id.btn_sure).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
		// The picker's result is handed back with the original request intent, as if the system
		// had finished the picker.
		shadowOf(sms).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
		// The typed number and the newly ticked one are joined with a comma, in list order.
		assertEquals("13800000001,13900000002", ((EditText) sms.findViewById(R.id.msisdn)).getText().toString());
		return sms;
	}

	/** The radio's answer to a sent SMS, as the system sends it: an ordered broadcast with the result code. */
	private static void smsResult(String action, int code)
	{
		// sendOrderedBroadcast's initialCode becomes what receivers read from getResultCode(), as
		// for the PendingIntents the app gives SmsManager.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
		// Receivers run on the main looper, so it is idled before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsShareToPickedContacts() throws Exception
	{
		Eoe_Contact sms = shareTo();
		sms.findViewById(R.id.btn_send).performClick();
		// One SMS goes out per number, in order, so the last one sent is to the second picked
		// number.
		TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900000002", sent.getDestinationAddress());
		assertEquals(text(R.string.tast_sms), sent.getText());
		// sms_count starts at the number of messages sent, here 2, and is counted down by each
		// send report.
		assertEquals(2, UserMsgBean.sms_count);

		smsResult("SMS_SEND_ACTION", Activity.RESULT_OK);
		// One OK report lowers the count from 2 to 1, and the screen stays open while reports are
		// still pending.
		assertEquals(1, UserMsgBean.sms_count);
		assertFalse(sms.isFinishing());
		// The second OK brings the count to 0: the success toast shows, str_isSms becomes "1" and
		// the screen finishes.
		smsResult("SMS_SEND_ACTION", Activity.RESULT_OK);
		assertEquals(text(R.string.tast_success), ShadowToast.getTextOfLatestToast());
		assertEquals("1", UserMsgBean.str_isSms);
		assertTrue(sms.isFinishing());
		// The delivery report gives its own tast_invited toast.
		smsResult("SMS_DELIVERED_ACTION", Activity.RESULT_OK);
		assertEquals(text(R.string.tast_invited), ShadowToast.getTextOfLatestToast());
	}

	/** A closed share screen no longer counts: a second one waits for each of its own results. */
	@Test
	public void smsShareASecondTimeCountsOnlyItsOwnResults() throws Exception
	{
		// One More screen is kept so that both share screens are opened from it.
		MoreActivity more = more();
		ActivityController<Eoe_Contact> first = open(more, R.id.lin_share, Eoe_Contact.class);
		setText(first.get(), R.id.msisdn, "13800000001,13900000002");
		first.get().findViewById(R.id.btn_send).performClick();
		smsResult("SMS_SEND_ACTION", Activity.RESULT_OK);
		smsResult("SMS_SEND_ACTION", Activity.RESULT_OK);
		assertTrue(first.get().isFinishing());
		// The first screen is taken through to destroyed before the second is opened.
		first.pause().stop().destroy();

		Eoe_Contact second = open(more, R.id.lin_share, Eoe_Contact.class).get();
		setText(second, R.id.msisdn, "13700000003,13600000004");
		second.findViewById(R.id.btn_send).performClick();
		smsResult("SMS_SEND_ACTION", Activity.RESULT_OK);
		// After one OK report the count is 1, down from 2, so that report was counted only once.
		assertEquals(1, UserMsgBean.sms_count);
		assertFalse(second.isFinishing());
	}

	@Test
	public void smsNeedsNumberAndTextAndReportsAFailedSend() throws Exception
	{
		Eoe_Contact sms = Robolectric.buildActivity(Eoe_Contact.class).setup().get();
		// With no number, send shows contact_numNull and sends nothing.
		sms.findViewById(R.id.btn_send).performClick();
		assertEquals(text(R.string.contact_numNull), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// no text: the SMS cannot be sent and is not waited for
		setText(sms, R.id.msisdn, "13800000001");
		sms.findViewById(R.id.btn_send).performClick();
		assertEquals(text(R.string.contact_notNull), ShadowToast.getTextOfLatestToast());
		// No message was sent, so no report is waited for and the count stays 0.
		assertEquals(0, UserMsgBean.sms_count);

		setText(sms, R.id.content, "来摇礼品");
		sms.findViewById(R.id.btn_send).performClick();
		// A send report with an error code shows tast_inviteFail.
		smsResult("SMS_SEND_ACTION", SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals(text(R.string.tast_inviteFail), ShadowToast.getTextOfLatestToast());
		// A failed report does not lower the count: it stays at 1 for the one message sent,
		// str_isSms stays "0" and the screen stays open.
		assertEquals(1, UserMsgBean.sms_count);
		assertEquals("0", UserMsgBean.str_isSms);
		assertFalse(sms.isFinishing());
	}

	@Test
	public void weChatRequestOpensTheAppAndResponseSetsSuccess() throws Exception
	{
		// A request carrying COMMAND_GETMESSAGE_FROM_WX makes the entry activity start
		// ShakeLoadingAcitity and finish.
		Intent req = new Intent().putExtra(IWXAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, req).create().get();
		assertEquals(ShakeLoadingAcitity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());

		// A response whose error code is -2 leaves str_wxIsSuccess at "0"; the entry still
		// finishes.
		Intent failed = new Intent().putExtra(IWXAPI.EXTRA_BASERESP_ERRCODE, -2);
		entry = Robolectric.buildActivity(WXEntryActivity.class, failed).create().get();
		assertEquals("0", UserMsgBean.str_wxIsSuccess);
		assertTrue(entry.isFinishing());

		// A response with error code 0 sets str_wxIsSuccess to "1" and finishes without starting
		// any activity.
		Intent ok = new Intent().putExtra(IWXAPI.EXTRA_BASERESP_ERRCODE, 0);
		entry = Robolectric.buildActivity(WXEntryActivity.class, ok).create().get();
		assertEquals("1", UserMsgBean.str_wxIsSuccess);
		assertTrue(entry.isFinishing());
		assertNull(shadowOf(entry).getNextStartedActivity());
	}
}
