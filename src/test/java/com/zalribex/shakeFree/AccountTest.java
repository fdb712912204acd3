/*
 * Robolectric tests that open the personal centre, then drive the nickname and password screens
 * against the test server. Results are checked three ways: the toast text, the saved "uId" and
 * "uPwd" preferences, and a direct login call. Failure cases point UserMsgBean.url at a port where
 * nothing listens.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.zalribex.shakeBean.UserMsgBean;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nickname and password, from the personal centre. */
public class AccountTest extends CentreTestBase
{
	@Test
	public void nicknameSavedAndShownInCentre() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		NickNameActivity nick = open(centre.get(), R.id.lin_changeNickName, NickNameActivity.class).get();
		// The screen shows the current name, which is the saved uId preference.
		assertEquals(prefs().getString("uId", ""), text(nick, R.id.tv_oldName));
		setText(nick, R.id.et_newName, "小红");
		nick.findViewById(R.id.btn_send).performClick();
		waitToast(string(R.string.nick_succ));
		assertTrue(nick.isFinishing());
		assertEquals("小红", prefs().getString("uId", ""));

		// The centre is expected to show the new name after a pause and resume.
		centre.pause().resume();
		assertEquals("小红", text(centre.get(), R.id.tv_nickname));
		// the new name is the login name now
		assertFalse(login("小红", prefs().getString("uPwd", "")).equals("loginerror"));
	}

	@Test
	public void nicknameTimeoutAfterLeavingShowsNoPrompt() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		NickNameActivity nick = open(centre, R.id.lin_changeNickName, NickNameActivity.class).get();
		// Port 1 on the local host has no server, so the request fails.
		UserMsgBean.url = "http://127.0.0.1:1/";
		setText(nick, R.id.et_newName, "小红");
		nick.findViewById(R.id.btn_send).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel the progress dialog and leave, so the reply arrives after the screen has
		// finished.
		progress.cancel();
		nick.findViewById(R.id.ib_back).performClick();
		// the tasks' serial executor reaches this once the request has ended and posted its reply
		AtomicBoolean ended = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
		waitUntil(ended::get);
		// Runs the reply the task posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the cancelled progress one, so the late reply showed no new
		// prompt.
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nicknameChecksInOrderAndTakenName() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		String name = prefs().getString("uId", "");
		NickNameActivity nick = open(centre, R.id.lin_changeNickName, NickNameActivity.class).get();
		// Each row is an input and the toast expected for it; the test expects " 1 " to count as
		// too short and "123456" to be refused for being all digits.
		String[][] cases = {
				{"   ", string(R.string.nick_null)},
				{" 1 ", string(R.string.nick_minLenght)},
				{"12345678901", string(R.string.nick_maxLenght)},
				{"abcdefghijk", string(R.string.nick_maxLenght)},
				{"123456", string(R.string.nick_num)},
		};
		for (String[] c : cases)
		{
			// Two consecutive rows expect nick_maxLenght, so old toasts are cleared before each,
			// or the second wait would pass at once.
			clearToasts();
			setText(nick, R.id.et_newName, c[0]);
			nick.findViewById(R.id.btn_send).performClick();
			waitToast(c[1]);
			assertFalse(c[0], nick.isFinishing());
		}
		// nothing was sent: the account keeps its name
		assertFalse(login(name, prefs().getString("uPwd", "")).equals("loginerror"));

		// This name is expected to belong to another account on the test server.
		setText(nick, R.id.et_newName, "小明");
		nick.findViewById(R.id.btn_send).performClick();
		waitToast(string(R.string.nick_has));
		assertFalse(nick.isFinishing());
		assertEquals(name, prefs().getString("uId", ""));
	}

	@Test
	public void passwordChangedAndRemembered() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		String name = prefs().getString("uId", ""), old = prefs().getString("uPwd", "");
		ChangPwdActivity pwd = open(centre, R.id.lin_changePWD, ChangPwdActivity.class).get();
		fill(pwd, "000000x", "abcdef", "abcdef");
		waitToast(string(R.string.pwd_error));
		assertFalse(pwd.isFinishing());

		fill(pwd, old, "abcdef", "abcdef");
		waitToast(string(R.string.pwd_success));
		assertTrue(pwd.isFinishing());
		assertEquals("abcdef", prefs().getString("uPwd", ""));
		// The old password is rejected by the server afterwards.
		assertEquals("loginerror", login(name, old));
		assertFalse(login(name, "abcdef").equals("loginerror"));
	}

	@Test
	public void passwordChecksInOrder() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		String old = prefs().getString("uPwd", "");
		ChangPwdActivity pwd = open(centre, R.id.lin_changePWD, ChangPwdActivity.class).get();
		String[][] cases = {
				{"", "", "", string(R.string.pwd_oldIsNull)},
				{old, " ", "abcdef", string(R.string.pwd_newIsNull)},
				{old, "abcdef", "", string(R.string.pwd_IsNull)},
				{old, "abc", "abcdef", string(R.string.pwd_notSame)},
				{old, "abc", "abc", string(R.string.pwd_lenght)},
		};
		for (String[] c : cases)
		{
			clearToasts();
			fill(pwd, c[0], c[1], c[2]);
			waitToast(c[3]);
			assertFalse(pwd.isFinishing());
		}
		assertEquals(old, prefs().getString("uPwd", ""));
	}

	@Test
	public void passwordTimeoutOffersRetry() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		String old = prefs().getString("uPwd", "");
		ChangPwdActivity pwd = open(centre, R.id.lin_changePWD, ChangPwdActivity.class).get();
		int closedPort;
		// Opening and closing a socket on port 0 yields a free port number with no listener.
		try (ServerSocket s = new ServerSocket(0))
		{
			closedPort = s.getLocalPort();
		}
		UserMsgBean.url = "http://127.0.0.1:" + closedPort + "/";
		fill(pwd, old, "abcdef", "abcdef");
		// Waits for a showing dialog that is not the ProgressDialog, which is the retry prompt.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.shake_netError), org.robolectric.Shadows.shadowOf(retry).getMessage().toString());

		// Restore the real server before retrying, so the resend succeeds.
		UserMsgBean.url = serverUrl();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast(string(R.string.pwd_success));
		assertEquals("abcdef", prefs().getString("uPwd", ""));
	}

	private static void fill(ChangPwdActivity pwd, String old, String first, String second)
	{
		setText(pwd, R.id.et_oldPwd, old);
		setText(pwd, R.id.et_newPwd, first);
		setText(pwd, R.id.et_secondPwd, second);
		pwd.findViewById(R.id.btn_send).performClick();
	}

	private static void setText(android.app.Activity a, int id, String s)
	{
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String login(String name, String pwd)
	{
		// Calls the server's login directly and returns its raw reply; "loginerror" means the pair
		// was refused.
		return server.call("user.do", "mobileloginshakev2", new JSONObject().put("username", name).put("password", pwd));
	}
}
