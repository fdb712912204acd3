/*
 * Exercises the personal centre IndividualCenter and the screens it opens. The tests cover the
 * visitor's profile and cached avatar, switching to a named account, login failures, an avatar
 * reply that will not decode, and picking and uploading a new avatar. They also cover the
 * social-binding screen and the score and paged recharge records. Each test starts from
 * openCentre, called with null, null for the visitor and with a name and password for the named
 * account. Several tests point the static UserMsgBean.url elsewhere to make requests fail, and
 * serverUrl() restores it.
 */
package com.zalribex.shakeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.DoChar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

public class IndividualCenterTest extends CentreTestBase
{
	@Test
	public void centreShowsVisitorLevelShakesScoreAndCachedAvatar() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		assertEquals("ID:" + UserMsgBean.str_ID, text(centre, R.id.tv_id));
		// A visitor's nickname is 游客 followed by the account id remembered in the preferences
		// under uId.
		assertEquals("游客" + prefs().getString("uId", ""), text(centre, R.id.tv_nickname));
		assertEquals("会员等级：普通会员", text(centre, R.id.tv_userLevel));
		assertEquals("今日已摇0次，还可摇3次", text(centre, R.id.tv_shakeCount));
		assertEquals("总积分：0（任务积分0，摇奖积分0）", text(centre, R.id.tv_ji));
		// The cached file sits under shakeFree on external storage, named by DoChar.reencrypt of
		// the avatar path plus .image. Waiting for both the file and the drawable shows the
		// download was saved as well as shown.
		File cache = new File(Environment.getExternalStorageDirectory() + "/shakeFree/"
				+ new DoChar().reencrypt(UserMsgBean.str_headPath) + ".image");
		waitUntil(() -> cache.exists() && ((ImageView) centre.findViewById(R.id.iv_headIcon)).getDrawable() != null);
	}

	@Test
	public void switchUserLogsInRemembersAndReloadsCentre() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		String visitor = prefs().getString("uId", "");
		ChangUserActivity login = open(centre.get(), R.id.lin_changeUser, ChangUserActivity.class).get();
		// the remembered account is filled in
		assertEquals(visitor, text(login, R.id.et_Uid));

		setText(login, R.id.et_Uid, "小明");
		setText(login, R.id.et_pwd, "wrong1");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password must keep the login screen open and must not overwrite the remembered
		// account.
		waitToast("登录密码或者用户名不正确");
		assertFalse(login.isFinishing());
		assertEquals(visitor, prefs().getString("uId", ""));

		setText(login, R.id.et_pwd, "123456");
		login.findViewById(R.id.btn_login).performClick();
		// A good login finishes the screen. Only then are the stored uId and uPwd and the new
		// str_ID checked.
		waitUntil(() -> login.isFinishing());
		assertEquals("小明", prefs().getString("uId", ""));
		assertEquals("123456", prefs().getString("uPwd", ""));
		assertEquals("100001", UserMsgBean.str_ID);

		// The centre is resumed to pick up the new account. The level and score arrive
		// asynchronously, hence the combined wait.
		centre.pause().resume();
		IndividualCenter c = centre.get();
		assertEquals("小明", text(c, R.id.tv_nickname));
		assertEquals("ID:100001", text(c, R.id.tv_id));
		waitUntil(() -> text(c, R.id.tv_userLevel).startsWith("会员等级：黄金会员 到期：")
				&& text(c, R.id.tv_ji).equals("总积分：48（任务积分12，摇奖积分36）"));
	}

	@Test
	public void switchUserFailureClosesDialogAndSaysSo() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		// a closed port, then a 404 (the server has no such file)
		for (String url : new String[] {"http://127.0.0.1:1/", UserMsgBean.url + "uploadicon/"})
		{
			UserMsgBean.url = url;
			ChangUserActivity login = open(centre, R.id.lin_changeUser, ChangUserActivity.class).get();
			clearToasts();
			login.findViewById(R.id.btn_login).performClick();
			// The progress dialog is taken right after the tap, while the request is running. The
			// check below then shows the failure path dismissed it.
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			waitToast(string(R.string.shake_fail));
			assertFalse(progress.isShowing());
			assertFalse(login.isFinishing());
		}
	}

	@Test
	public void avatarThatDoesNotDecodeIsNotCached() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		// a server that answers the avatar with bytes that are no picture, and other calls with 404
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/uploadicon/", ex -> {
			// The declared length of 10 matches the ten bytes of "no picture".
			ex.sendResponseHeaders(200, 10);
			ex.getResponseBody().write("no picture".getBytes());
			ex.close();
		});
		http.start();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap for them
		UserMsgBean.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		UserMsgBean.str_headPath = "other.png";
		// With a new url, head path and isChangeUser set, the resume below asks the new server for
		// the avatar.
		UserMsgBean.isChangeUser = true;
		centre.pause().resume();
		ImageView iv = (ImageView) centre.get().findViewById(R.id.iv_headIcon);
		// A background on the image view is taken as the end of the failed load. The missing cache
		// file is therefore not just a download still in progress.
		waitUntil(() -> iv.getBackground() != null);
		http.stop(0);
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/shakeFree/"
				+ new DoChar().reencrypt("other.png") + ".image").exists());
	}

	@Test
	public void avatarPickedAndUploadedShowsInCentre() throws Exception
	{
		ActivityController<IndividualCenter> centre = openCentre(null, null);
		String oldHead = UserMsgBean.str_headPath;
		ActivityController<ChangHeadActivity> headCtl = open(centre.get(), R.id.iv_headIcon, ChangHeadActivity.class);
		ChangHeadActivity head = headCtl.get();
		// The change-head screen receives the current avatar path as the path extra.
		assertEquals(oldHead, head.getIntent().getStringExtra("path"));
		ImageView iv = (ImageView) head.findViewById(R.id.iv_head);
		// getCreatedFromResId of -1 means the bitmap was decoded from data rather than created
		// from a drawable resource.
		waitUntil(() -> iv.getDrawable() instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromResId() == -1);

		head.findViewById(R.id.rl_selectHead).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri picture = Uri.parse("content://media/external/images/1");
		// The picker is answered by hand: the content URI is bound to the bundled head1.png
		// stream, then returned as the RESULT_OK data of the GET_CONTENT request.
		shadowOf(head.getContentResolver()).registerInputStream(picture,
				getClass().getResourceAsStream("/shakeserver/files/uploadicon/head1.png"));
		shadowOf(head).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// The bitmap shown after the pick is kept, so the centre can later be checked by identity.
		android.graphics.Bitmap chosen = ((BitmapDrawable) iv.getDrawable()).getBitmap();

		head.findViewById(R.id.btn_save).performClick();
		waitToast(string(R.string.head_succ));
		assertTrue(head.isFinishing());
		assertTrue(UserMsgBean.str_headPath.endsWith(".png") && !UserMsgBean.str_headPath.equals(oldHead));
		// A plain GET of the new name under uploadicon proves the upload reached the server.
		HttpURLConnection conn = (HttpURLConnection) new URL(UserMsgBean.url + "uploadicon/" + UserMsgBean.str_headPath).openConnection();
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();

		centre.pause().resume();
		ImageView centreHead = (ImageView) centre.get().findViewById(R.id.iv_headIcon);
		// assertSame, not equality: the centre must show the very bitmap object that was picked.
		assertSame(chosen, ((BitmapDrawable) centreHead.getDrawable()).getBitmap());
	}

	@Test
	public void snsSettingsListThreeUnboundWeibos() throws Exception
	{
		IndividualCenter centre = openCentre(null, null).get();
		SnsSettingAcitivity sns = open(centre, R.id.lin_sns, SnsSettingAcitivity.class).get();
		assertEquals("新浪微博：未绑定", text(sns, R.id.tv_sina));
		assertEquals("腾讯微博：未绑定", text(sns, R.id.tv_tecn));
		assertEquals("人人网：未绑定", text(sns, R.id.tv_renren));
		sns.findViewById(R.id.ib_back).performClick();
		assertTrue(sns.isFinishing());
	}

	@Test
	public void scoreAndPagedRechargeRecordsOfNamedUser() throws Exception
	{
		IndividualCenter centre = openCentre("小明", "123456").get();
		MyIntegral score = open(centre, R.id.lin_jifen, MyIntegral.class).get();
		waitUntil(() -> text(score, R.id.tv_sumScore).equals("总积分48分"));
		assertEquals("摇奖积分：36分", text(score, R.id.tv_shakeCount));
		assertEquals("任务积分：12分", text(score, R.id.tv_tastCount));

		RechargeRecordsActivity records = open(centre, R.id.lin_pay, RechargeRecordsActivity.class).get();
		LinearLayout rows = (LinearLayout) records.findViewById(R.id.lin1);
		View next = records.findViewById(R.id.rl_next);
		// Page 1 holds 10 records with the next link shown. The next tap adds 2 and hides the
		// link, so this account has 12 records in all.
		waitUntil(() -> rows.getChildCount() == 10);
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.GONE, records.findViewById(R.id.tv_noData).getVisibility());
		String first = text((View) rows.getChildAt(0), R.id.tv_content);
		// A record reads 充值时间: then a date at 00:00 and an amount of 30元. The text itself is the
		// failure message.
		assertTrue(first, first.matches("充值时间:\\d{4}-\\d\\d-\\d\\d 00:00,金额：30元"));
		next.performClick();
		waitUntil(() -> rows.getChildCount() == 12);
		assertEquals(View.GONE, next.getVisibility());
		assertTrue(text((View) rows.getChildAt(11), R.id.tv_content).startsWith("充值时间:"));
	}

	@Test
	public void failedNextPageOfRechargeRecordsIsAskedAgain() throws Exception
	{
		IndividualCenter centre = openCentre("小明", "123456").get();
		RechargeRecordsActivity records = open(centre, R.id.lin_pay, RechargeRecordsActivity.class).get();
		LinearLayout rows = (LinearLayout) records.findViewById(R.id.lin1);
		View next = records.findViewById(R.id.rl_next), more = records.findViewById(R.id.pb_more);
		waitUntil(() -> rows.getChildCount() == 10);
		// With url on the closed port, the next page fails. The spinner pb_more going away marks
		// the end of that request.
		UserMsgBean.url = "http://127.0.0.1:1/";
		next.performClick();
		waitUntil(() -> more.getVisibility() == View.GONE);
		// rl_next must stay visible after the failure, so the same page can be asked for again
		// with a second tap.
		assertEquals(View.VISIBLE, next.getVisibility());
		UserMsgBean.url = serverUrl();
		next.performClick();
		// The retry against the restored url adds the last 2 records, 10 + 2 = 12.
		waitUntil(() -> rows.getChildCount() == 12);
	}

	private static void setText(Activity a, int id, String s)
	{
		((android.widget.EditText) a.findViewById(id)).setText(s);
	}
}
