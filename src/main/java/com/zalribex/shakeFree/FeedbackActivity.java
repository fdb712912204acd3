/*
 * Collects a feedback message with an optional name and contact, checks it, and posts it as JSON
 * to the server in the background. The send button runs three checks in order (some network
 * connected, content not blank, at most 200 trimmed characters), then shows a progress dialog and
 * starts SendTask. SendTask reads the three text fields on its background thread, posts them, and
 * hands the response body, or an empty string on any failure, to onPostExecute. That method
 * dismisses the dialog and treats only an exact "ok" as success.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	private ImageButton btn_back = null;
	private Button btn_resert = null;
	private Button btn_sent = null;
	private EditText et_contact = null;
	private EditText et_name = null;
	private EditText et_content = null;
	private TextView tv_title = null;
	private ProgressDialog myDialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_activity);

		tv_title = (TextView) findViewById(R.id.tv_title);

		// The screen title comes from the optional "name" extra.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			tv_title.setText(bundle.getString("name"));
		}

		et_contact = (EditText) findViewById(R.id.et_contact);
		et_name = (EditText) findViewById(R.id.et_name);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_back = (ImageButton) findViewById(R.id.ib_back);
		btn_sent = (Button) findViewById(R.id.btn_send);
		btn_resert = (Button) findViewById(R.id.btn_resert);

		// Reset clears all three inputs and leaves any request already running untouched.
		btn_resert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_contact.setText("");
				et_content.setText("");
				et_name.setText("");
			}
		});

		btn_sent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The network check comes first, so an empty form sent with no connection shows
				// the network message rather than the content one.
				if (!hasInternet(FeedbackActivity.this)) {
					Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
					return;
				}
				if (et_content.getEditableText().toString().trim().equals("")) {
					Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feed_content), Toast.LENGTH_SHORT).show();
					return;
				}
				// Length is measured after trimming; for example, 199 characters plus 5 trailing
				// spaces passes, and the untrimmed text is what gets sent.
				if (et_content.getEditableText().toString().trim().length() > 200) {
					Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feed_lenght), Toast.LENGTH_SHORT).show();
					return;
				}
				myDialog = ProgressDialog.show(FeedbackActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
				// No arguments are passed; the task reads the fields itself.
				new SendTask().execute((String[]) null);
			}
		});

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * Returns true as soon as any network listed by ConnectivityManager is CONNECTED, and false
	 * when none is or when the service or its list is null.
	 */
	public boolean hasInternet(Activity context) {
		ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo[] info = conn.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	private class SendTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The endpoint is the shared base URL from UserMsgBean with the feedback method
			// appended.
			String str_url = UserMsgBean.url+"user.do?method=mobileFeedBook";
			JSONObject object = new JSONObject();
			try {
				object.put("fd_nickname", et_name.getEditableText().toString());
				object.put("fd_telphone", et_contact.getEditableText().toString());
				object.put("fd_advice", et_content.getEditableText().toString());
				// The body is the JSON object as UTF-8 text with the keys fd_nickname, fd_telphone
				// and fd_advice.
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpost);
				// Only HTTP 200 yields the body; any other status or any exception falls through
				// to the empty string.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed before the result toast.
			if( myDialog != null) {
				myDialog.dismiss();
			}
			// Success needs the body to be exactly "ok"; an empty string or any other text shows
			// the failure toast and keeps the form open for another try.
			if (result.equals("ok")) {
				Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feed_succ), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feed_fail), Toast.LENGTH_SHORT).show();
			}

		}

	}
}
