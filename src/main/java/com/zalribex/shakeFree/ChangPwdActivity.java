/*
 * Changes the signed-in user's password. The send button checks the three fields in a fixed order
 * and stops at the first problem with a toast. Otherwise it starts ChangPwdTask, which posts the
 * user id with the old and new password as JSON and returns the reply text. onPostExecute closes
 * the progress dialog and offers a retry prompt when the result matches the timeout text.
 * Otherwise it maps the reply words to a success, wrong-old-password or general failure toast. On
 * success the new password is written to the "ssShake" preferences and the screen closes.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangPwdActivity extends Activity{
	
	private Button btn_send=null;
	private Button btn_resert=null;
	private ImageButton ib_back=null;
	private EditText et_oldPwd=null;
	private EditText et_newPwd=null;
	private EditText et_secondPwd=null;
	/**
	 * Filled by the send click and read by ChangPwdTask on its worker thread, so they must be set
	 * before execute; a retry reuses the values from the last click.
	 */
	String str_oldPwd=null;
	String str_firstPwd=null;
	String str_secondPwd=null;
	/**
	 * Non-null only while a request is running; onPostExecute dismisses it and resets it to null.
	 */
	private ProgressDialog myDialog=null;
	/**
	 * Rebuilt each time the retry prompt is needed.
	 */
	AlertDialog.Builder builder=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chang_pwd_activity);
		
		ib_back=(ImageButton) findViewById(R.id.ib_back);
		btn_send=(Button) findViewById(R.id.btn_send);
		btn_resert=(Button) findViewById(R.id.btn_resert);
		et_oldPwd=(EditText) findViewById(R.id.et_oldPwd);
		et_newPwd=(EditText) findViewById(R.id.et_newPwd);
		et_secondPwd=(EditText) findViewById(R.id.et_secondPwd);
		
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_resert.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the three inputs only; it does not touch a task that is already running.
				et_newPwd.setText("");
				et_oldPwd.setText("");
				et_secondPwd.setText("");
			}
		});
		
		btn_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				str_oldPwd=et_oldPwd.getEditableText().toString().trim();
				str_firstPwd=et_newPwd.getEditableText().toString().trim();
				str_secondPwd=et_secondPwd.getEditableText().toString().trim();
				
				// The checks run from old password to new to confirm; each field is trimmed first,
				// so a field of only spaces counts as empty.
				if(str_oldPwd.equals("")||str_oldPwd==""){
					Toast.makeText(ChangPwdActivity.this,getResources().getString(R.string.pwd_oldIsNull) , Toast.LENGTH_SHORT).show();
				}else{
					if(str_firstPwd.equals("")||str_firstPwd==""){
						Toast.makeText(ChangPwdActivity.this,getResources().getString(R.string.pwd_newIsNull) , Toast.LENGTH_SHORT).show();
					}else{
						if(str_secondPwd.equals("")||str_secondPwd==""){
							Toast.makeText(ChangPwdActivity.this,getResources().getString(R.string.pwd_IsNull) , Toast.LENGTH_SHORT).show();
						}else{
							// Equality is tested before length, so two different short passwords
							// show the mismatch message, not the length one.
							if(!str_firstPwd.equals(str_secondPwd)){
								Toast.makeText(ChangPwdActivity.this,getResources().getString(R.string.pwd_notSame) , Toast.LENGTH_SHORT).show();
							}else{
								// Both values are equal by now, so the two length tests give the
								// same answer: at least 6 characters after trimming.
								if(str_firstPwd.length()<6||str_secondPwd.length()<6){
									Toast.makeText(ChangPwdActivity.this,getResources().getString(R.string.pwd_lenght) , Toast.LENGTH_SHORT).show();
								}else{
									// The guard stops a second tap from stacking another dialog
									// while one is showing, but a new task is still started.
									if(myDialog==null){
										myDialog=ProgressDialog.show(ChangPwdActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
									}
									
									// The task takes no arguments; it reads the str_ fields
									// instead.
									new ChangPwdTask().execute((String[])null);
								}
							}
							
						}
					}
				}
			}
		});
	}
	
	/**
	 * Stores the password under "uPwd" in the private "ssShake" file, the same key
	 * ChangUserActivity reads to prefill its login form; commit writes synchronously.
	 */
	public void rememberMe(String uPwd){
		SharedPreferences sp=getSharedPreferences("ssShake", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("uPwd",uPwd);
		editor.commit();
	}
	
	private class ChangPwdTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String str_url=UserMsgBean.url+"user.do?method=mobileUpdatePassword";
			
			try {
				JSONObject object=new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				object.put("user_old_psw", str_oldPwd);
				object.put("user_new_psw", str_firstPwd);
				
				StringEntity se=new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost=new HttpPost(str_url);
				httpost.setEntity(se);
				HttpParams httpParameters = new BasicHttpParams(); 
				// Both the connect and the read limit are 20000 ms, that is 20 s.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				HttpClient httpclient=new DefaultHttpClient(httpParameters);
				
				HttpResponse httpResponse=httpclient.execute(httpost);
				
				// Only a 200 reply returns its body; other statuses fall to the "" at the end.
				if(httpResponse.getStatusLine().getStatusCode()==200){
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
				// An IOException, including a timeout, returns this fixed text instead of "".
				// ClientProtocolException is caught above, so it returns "" instead. onPostExecute
				// compares the result with the shake_timeOut resource text to decide on the retry
				// prompt.
				return "超时";
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(myDialog!=null){
				myDialog.dismiss();
				myDialog=null;
			}
			
			// The left part is false for the literal "" returned on failure; the branch is taken
			// only when the result equals the shake_timeOut resource text.
			if(!(result=="" && result.equals("")) && (result.equals(getResources().getString(R.string.shake_timeOut))||result.equals(getResources().getString(R.string.shake_timeOut)))){
				builder=new AlertDialog.Builder(ChangPwdActivity.this);
				builder.setTitle(getResources().getString(R.string.shake_prompt));
				builder.setMessage(getResources().getString(R.string.shake_netError));
				builder.setPositiveButton(getResources().getString(R.string.shake_yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Choosing yes shows a fresh progress dialog and runs a new task with the
						// same stored field values.
						myDialog=ProgressDialog.show(ChangPwdActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
						
						new ChangPwdTask().execute((String[])null);
					}
				});
				builder.setNeutralButton(getResources().getString(R.string.shake_not), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// The prompt is skipped if the activity is already finishing.
				if(!isFinishing()){
					builder.show();
				}
			}else{
				// The server's reply words are matched exactly; success saves the new password
				// locally before closing.
				if(result=="updatesuccess" || result.equals("updatesuccess")){
					Toast.makeText(ChangPwdActivity.this, getResources().getString(R.string.pwd_success), Toast.LENGTH_SHORT).show();
					rememberMe(str_firstPwd);
					finish();
				}else if(result=="oldpassworderror" || result.equals("oldpassworderror")){
				Toast.makeText(ChangPwdActivity.this, getResources().getString(R.string.pwd_error), Toast.LENGTH_SHORT).show();
				}else if(result.equals("")||result!=""){
					Toast.makeText(ChangPwdActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
