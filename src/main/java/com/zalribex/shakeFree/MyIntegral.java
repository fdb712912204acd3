/*
 * Shows the signed-in user's score breakdown on creation by posting the user id as JSON to a score
 * endpoint on a background task. A cancelable progress dialog is shown before the task starts and
 * is dismissed in onPostExecute. doInBackground splits the comma-separated reply into a task
 * field, which onPostExecute then reads on the UI thread to fill three labels. The raw reply is
 * also kept in a static field, and a stored preference flag is read after the task has been
 * started.
 */
package com.zalribex.shakeFree;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalribex.shakeBean.UserMsgBean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyIntegral extends ActivityGroup {
	private LinearLayout bodyView;
	private ImageButton ib_back = null;
	private TextView tv_sumScore = null;
	private TextView tv_shakeScore = null;
	private TextView tv_tastScore = null;
	private String str_sum = "0";
	private String str_useScore = "0";
	private String isVisDia = "true"; 
	/**
	 * Static, so it is shared by every instance; a successful fetch overwrites it, and a failed
	 * one leaves the previous value in place.
	 */
	public static String strResult = "";
	private ProgressDialog myDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_integral);
		
		bodyView = (LinearLayout) findViewById(R.id.body); 
		
		tv_sumScore = (TextView) findViewById(R.id.tv_sumScore);
		tv_shakeScore = (TextView) findViewById(R.id.tv_shakeCount);
		tv_tastScore = (TextView) findViewById(R.id.tv_tastCount);
		
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The dialog is created before the task starts, so it already exists when onPostExecute
		// dismisses it; the final true lets the user cancel it with back.
		myDialog = ProgressDialog.show(MyIntegral.this, null, "马上就好，马上就好...", true, true);
		new GetTask().execute((String[]) null);
		
		SharedPreferences sp = getSharedPreferences("ss", 0);
		if (sp != null) {
			isVisDia = sp.getString("isVisDia", "true");
		}
		
	}

	private class GetTask extends AsyncTask<String, String, String>{
		/**
		 * Stays null on any failure, so the labels keep their layout text.
		 */
		String[] str_scorce = null;
		@Override
		protected String doInBackground(String... params) {
			
			String str_url = UserMsgBean.url+"userScore.do?method=mobileGetUserScorev1";
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", UserMsgBean.u_id);
				StringEntity se = new StringEntity(object.toString(),"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpResponse httpResponse = new DefaultHttpClient()
				.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
					// For example, a reply of "120,80,40" splits into three parts: the total, the
					// shake score and the task score.
					str_scorce = strResult.split(",");
					return strResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-200 status or any exception ends here, leaving str_scorce null.
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Fewer than three parts skips the update; for example "120,80" leaves all three
			// labels unchanged.
			if (str_scorce != null && str_scorce.length >= 3) {
				//总积分.分
				tv_sumScore.setText("总积分"+str_scorce[0]+"分");
				//摇奖积分：分
				tv_shakeScore.setText("摇奖积分："+str_scorce[1]+"分");
				//任务积分：分
				tv_tastScore.setText("任务积分："+str_scorce[2]+"分");
			}
			if (myDialog != null) {
				myDialog.dismiss();
			}
		}
		
	}
}
