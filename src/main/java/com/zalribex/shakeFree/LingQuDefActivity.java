/*
 * Shows one won prize, read from the static LingQuActivity.LINGQUBEAN, fills the labels, loads its
 * picture through DownloadImage and offers three actions: claim, give up and the winner list.
 * Claim and give up each show a cancelable progress dialog held in myDialog. They then run an
 * AsyncTask whose doInBackground calls post() and whose onPostExecute dismisses the dialog and
 * acts on the reply. Only the reply "ok" counts as success. A claim then sets the bean's state to
 * "1", raises UserMsgBean.isChangeState and redraws with showState(); a give-up raises
 * LingQuActivity.isThrow and closes the screen.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.pic.utils.DownloadImage;
import com.zalribex.pic.utils.DownloadImageMode;
import com.zalribex.shakeBean.LingQuBean;
import com.zalribex.shakeBean.UserMsgBean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 中奖详情页面: 显示 LingQuActivity.LINGQUBEAN, 领取、放弃、查看领奖名单
 */
public class LingQuDefActivity extends Activity{

	private ImageButton ib_back = null;
	private ImageView iv_goodImg = null;
	private TextView tv_state = null;
	private Button btn_lingQu = null;
	private Button btn_throw = null;
	private Button btn_winner = null;
	private ProgressDialog myDialog = null;
	/** 用于加载图片资源 */
	private DownloadImage downloadImage = new DownloadImage();
	/**
	 * The very object in LingQuActivity.LINGQUBEAN, not a copy, so setState in LingQuTask changes
	 * that shared object too.
	 */
	private LingQuBean bean = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ling_qu_def_activity);
		
		// 列表点击的那一行
		bean = LingQuActivity.LINGQUBEAN;
		
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		iv_goodImg = (ImageView)findViewById(R.id.iv_goodImg);
		// The state label has the id btn_state, though it is a TextView.
		tv_state = (TextView)findViewById(R.id.btn_state);
		btn_lingQu = (Button)findViewById(R.id.btn_lingQu);
		btn_throw = (Button)findViewById(R.id.btn_throw);
		btn_winner = (Button)findViewById(R.id.btn_winner);
		
		((TextView)findViewById(R.id.tv_name)).setText(bean.getName());
		((TextView)findViewById(R.id.tv_shopName)).setText(bean.getShopName());
		((TextView)findViewById(R.id.tv_info)).setText(bean.getDiscription());
		((TextView)findViewById(R.id.tv_address)).setText(bean.getAddr());
		((TextView)findViewById(R.id.tv_tel)).setText(bean.getTel());
		((TextView)findViewById(R.id.tv_winTime)).setText(getResources().getString(R.string.award_time) + "：" + bean.getSendTime());
		((TextView)findViewById(R.id.tv_endTime)).setText(getResources().getString(R.string.individual_endTime) + "：" + bean.getExprictTime());
		// Runs after btn_lingQu is found, because showState also sets that button's enabled flag.
		showState();
		
		// The picture URL is the server base, then "uploadimg/", then the bean's path. Both
		// callbacks skip a null bitmap, so a failed load leaves the layout's image in place.
		downloadImage.addTask(UserMsgBean.url + "uploadimg/" + bean.getPath(), iv_goodImg, new DownloadImage.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if (imageBitmap != null) {
					iv_goodImg.setImageBitmap(imageBitmap);
				}
			}
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag) {
				if (imageBitmap != null) {
					iv_goodImg.setImageBitmap(imageBitmap);
				}
			}
		});
		// addTask queues the picture and doTask starts the queue, the same pair of calls the tests
		// use.
		downloadImage.doTask();
		
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_lingQu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 只有未领取的奖品可以领取, 领取一次后不再请求
				if(bean.getState().equals("0")){
					// The last argument makes the dialog cancelable, so the user may close it
					// while the request still runs; onPostExecute dismisses it again either way.
					myDialog = ProgressDialog.show(LingQuDefActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
					new LingQuTask().execute(bean.getId());
				}else if(bean.getState().equals("1")){
					Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.award_has), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.award_exp), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_throw.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The question is award_throwInfo, then the prize name, then award_throwInfo1; the
				// negative button has no listener and only closes the dialog.
				new AlertDialog.Builder(LingQuDefActivity.this).setTitle(getResources().getString(R.string.tast_prompt)).setMessage(getResources().getString(R.string.award_throwInfo) + bean.getName() + getResources().getString(R.string.award_throwInfo1))
					.setPositiveButton(getResources().getString(R.string.shake_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							myDialog = ProgressDialog.show(LingQuDefActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
							// Give-up reads no state, so it is offered whatever getState()
							// returns.
							new ThrowTask().execute(bean.getId());
						}
					})
					.setNegativeButton(getResources().getString(R.string.shake_cancle), null)
					.show();
			}
		});
		
		btn_winner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LingQuDefActivity.this, LingQuWinnerActivity.class);
				// The winner list gets getAid(), not the getId() value the two tasks send.
				intent.putExtra("a_id", bean.getAid());
				startActivity(intent);
			}
		});
	}
	
	/** 领取状态的颜色与列表相同; 只有未领取时领取按钮可用 */
	private void showState(){
		SpannableString ss;
		if(bean.getState().equals("1")){
			ss = new SpannableString(getResources().getString(R.string.award_get));
			// Colour starts at index 5, so the first five characters keep the default colour; for
			// a text of length 8, indexes 5 to 7 turn blue. The text must have at least five
			// characters or setSpan throws.
			ss.setSpan(new ForegroundColorSpan(Color.BLUE), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if(bean.getState().equals("0")){
			ss = new SpannableString(getResources().getString(R.string.award_no));
			ss.setSpan(new ForegroundColorSpan(Color.RED), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else{
			ss = new SpannableString(getResources().getString(R.string.award_ex));
			// Any state other than "0" or "1" lands here and colours the whole text from index 0.
			ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv_state.setText(ss);
		// Disabled for every state but "0"; LingQuTask calls this again after a claim, which greys
		// the button out.
		btn_lingQu.setEnabled(bean.getState().equals("0"));
	}
	
	/** 向服务器发送一个请求, 返回内容; 失败返回 "" */
	private static String post(String method, JSONObject object) {
		// Static and touching no views, it runs on the tasks' background threads; the method name
		// goes into the query string after user.do?method=.
		try {
			StringEntity se = new StringEntity(object.toString(), "UTF-8");
			HttpPost httpost = new HttpPost(UserMsgBean.url + "user.do?method=" + method);
			httpost.setEntity(se);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpost);
			// Any status other than 200 skips the body and falls through to the empty reply.
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/** 领取奖品 */
	private class LingQuTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject object = new JSONObject();
				// The user comes from the static UserMsgBean.u_id, the record from params[0].
				object.put("user_id", UserMsgBean.u_id);
				object.put("sg_id", params[0]);
				return post("mobileReceiveGift", object);
			} catch (Exception e) {
				// A failure while building the JSON gives "", which onPostExecute handles as a
				// failed claim.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both tasks share this one field, so each dismisses the dialog shown by the latest
			// click.
			if(myDialog != null){
				myDialog.dismiss();
			}
			// Compared exactly: "ok" succeeds, while "", an error page or "OK" all give
			// award_fail.
			if(result.equals("ok")){
				// 返回列表时 onResume 显示这一行的已领取标记
				bean.setState("1");
				UserMsgBean.isChangeState = true;
				// Redraws the label in blue and disables the claim button, since the state is now
				// "1".
				showState();
				Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.award_checkSucc), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.award_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/** 放弃奖品: 删除中奖记录 */
	private class ThrowTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject object = new JSONObject();
				// Give-up sends only sg_id, without the user id the claim sends.
				object.put("sg_id", params[0]);
				return post("mobileDeleteSuccessInfor", object);
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(myDialog != null){
				myDialog.dismiss();
			}
			if(result.equals("ok")){
				// 返回列表时从第一页重新加载
				LingQuActivity.isThrow = true;
				Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.shake_deleteSucc), Toast.LENGTH_SHORT).show();
				// The record is deleted on the server, so the screen closes instead of redrawing.
				finish();
			}else{
				Toast.makeText(LingQuDefActivity.this, getResources().getString(R.string.shake_deleteFail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
