/*
 * Lets the user pick a new nickname, checks it locally, then posts it with the user id as JSON on
 * a background task. The send button rejects blank input, trimmed lengths under 2 or over 10, and
 * all-digit names before it starts ChangNickTask under a progress dialog. The task's reply string
 * decides the outcome: an IO failure becomes "超时" and offers a retry, "success" saves the name
 * under "uId" and closes the screen, "userpresence" shows the nick_has message, and anything else
 * shows a general failure. The label is filled from the same "uId" preference key that rememberMe
 * writes.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NickNameActivity extends Activity {
	private TextView tv_nickname = null;
	private EditText et_newName = null;
	private ImageButton ib_back = null;
	private Button btn_send = null;
	private Button btn_resert = null;
	private ProgressDialog myDialog = null;
	AlertDialog.Builder builder= null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nick_name_activity);
		
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		tv_nickname = (TextView) findViewById(R.id.tv_oldName);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_resert = (Button) findViewById(R.id.btn_resert);
		
		String str_Id = "";
		// Reads the key that rememberMe writes after a successful change; with nothing saved, the
		// label shows "".
		SharedPreferences sp = getSharedPreferences("ssShake", 0);
		if (sp !=null) {
			str_Id = sp.getString("uId", "");
		}
		
		tv_nickname.setText(str_Id);
		
		et_newName = (EditText) findViewById(R.id.et_newName);
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_resert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_newName.setText("");
			}
		});
		
		btn_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Input that trims to empty, such as "   ", is caught here by the equals test.
				if ((et_newName.getText().toString().trim() == "") || (et_newName.getText().toString().trim().equals(""))) {
					Toast.makeText(
							NickNameActivity.this,
							getResources().getString(R.string.nick_null), Toast.LENGTH_SHORT)
							.show();
				}else if ( et_newName.getText().toString().toString().trim().length() < 2){
					Toast.makeText(
							NickNameActivity.this,
							getResources().getString(R.string.nick_minLenght), Toast.LENGTH_SHORT)
							.show();
				}else if ( et_newName.getText().toString().toString().trim().length() > 10){
					Toast.makeText(
							NickNameActivity.this,
							getResources().getString(R.string.nick_maxLenght), Toast.LENGTH_SHORT)
							.show();
				}else if (isNumeric(et_newName.getText().toString().trim())) {
					Toast.makeText(
							NickNameActivity.this,
							getResources().getString(R.string.nick_num), Toast.LENGTH_SHORT)
							.show();
				}else {
					// A new dialog is made only when none is held; onPostExecute clears the field,
					// so the next send makes a fresh one. A task starts on every press that passes
					// the checks.
					if (myDialog == null) {
						myDialog = ProgressDialog.show(NickNameActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
					}
					new ChangNickTask().execute((String[]) null);
				}				
			}
		});
	}
	
	/**
	 * commit writes synchronously, so the new value is stored before finish() runs in the success
	 * branch.
	 */
	public void rememberMe(String uId) {
		SharedPreferences sp = getSharedPreferences("ssShake", 0);
		   SharedPreferences.Editor editor = sp.edit();
		//保存
		editor.putString("uId", uId);
		
		editor.commit();
	}
	
	/**
	 * 判断是否为数字
	 */
	public static boolean isNumeric(String str_nickname) {
		// matches() must cover the whole string; "*" also accepts the empty string, but blank
		// input never gets this far.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str_nickname).matches();
	}
	
	private class ChangNickTask extends AsyncTask<String, String, String>{
		// Read on the UI thread when the task is made, so the name sent is the name saved.
		private final String str_newName = et_newName.getText().toString();

		@Override
		protected String doInBackground(String... params) {
			String str_url = UserMsgBean.url+"user.do?method=mobileUpdateNickName";
			try {
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				object.put("user_reply_nickname",str_newName);
				
				StringEntity se = new StringEntity(object.toString(),"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read both time out after 20 seconds; these timeouts surface as
				// IOException subclasses and so lead to the retry prompt.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = client.execute(httpost);
				// Any other status falls through to the empty result and then the general failure
				// toast.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return "超时";
			}
		
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Nulling the field lets the guard in the send handler create a new dialog next time.
			if (myDialog !=null) {
				myDialog.dismiss();
				myDialog = null;
			}
			
			if (result.equals("超时")) {
				builder = new AlertDialog.Builder(NickNameActivity.this);
				
				builder.setTitle(getResources().getString(R.string.shake_prompt));
				builder.setMessage(getResources().getString(R.string.shake_netError));
				builder.setPositiveButton(getResources().getString(R.string.shake_sure), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The retry builds a new task, which reads the edit field again, so any
						// text typed since the first send is what gets sent.
						myDialog = ProgressDialog.show(NickNameActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
						new ChangNickTask().execute((String[]) null);
					}
				});
				
				// Cancel only closes the prompt; no request is repeated.
				builder.setNeutralButton(getResources().getString(R.string.shake_cancle), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// A screen the user has left has no window to show the prompt in.
				if (!isFinishing()) {
					builder.show();
				}
				
			}else if ((result == "success") || (result.equals("success"))) {
				// Sets shared static flags in MainActivity and UserMsgBean before the screen
				// closes.
				MainActivity.str_isVistor = "1";
				Toast.makeText(
						NickNameActivity.this,
						getResources().getString(R.string.nick_succ), Toast.LENGTH_SHORT)
						.show();
				// Saves the name that was sent, not what the field holds now.
				rememberMe(str_newName);
				UserMsgBean.isChangName = true;
				finish();
			}else if ((result == "userpresence") || (result.equals("userpresence"))) {
				Toast.makeText(
						NickNameActivity.this,
						getResources().getString(R.string.nick_has), Toast.LENGTH_SHORT)
						.show();
			}else {
				Toast.makeText(
						NickNameActivity.this,
						getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT)
						.show();
			}
		}
		
	}
}
