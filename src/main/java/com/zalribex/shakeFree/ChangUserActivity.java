/*
 * Signs in as another account from a login form prefilled from the "ssShake" preferences. The
 * login click checks the network, mounted external storage and non-empty fields, then shows a
 * progress dialog and calls login. Login posts the credentials with device model, device id and
 * line number as JSON from a new thread. A reply other than "loginerror" is split on commas into
 * static fields of UserMsgBean and MainActivity. The credentials are then saved and the screen
 * finishes. Failures reach the user as toasts, through loginFailed or through the worker thread's
 * own looper.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangUserActivity extends Activity{
	
	public ProgressDialog pBar;
	private Button btn_login=null;
	private ImageButton ib_back=null;
	private EditText et_id=null;
	private EditText et_pwd=null;
	/**
	 * Read once when the instance is created, so it holds the value of UserMsgBean.url at that
	 * moment.
	 */
	String str_url=UserMsgBean.url;
	
	/**
	 * Shared by the click handler, the login thread and loginFailed; every place that dismisses it
	 * also sets it to null.
	 */
	private ProgressDialog myDialog=null;
	
	/** 本机的电话号码的管理器 **/  
	TelephonyManager telephonemanage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// Must be set before login runs, since the login thread reads the device id and line
		// number from it.
		telephonemanage = (TelephonyManager) this.getWindow().getContext()
			.getSystemService(Context.TELEPHONY_SERVICE);
		
		ib_back=(ImageButton) findViewById(R.id.ib_back);
		et_id=(EditText) findViewById(R.id.et_Uid);
		et_pwd=(EditText) findViewById(R.id.et_pwd);
			
		getRemeber();
			
		btn_login=(Button) findViewById(R.id.btn_login);
		
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String str_id=et_id.getEditableText().toString().trim();
				final String str_pwd=et_pwd.getEditableText().toString().trim();
					
				// The checks go network, then storage, then empty fields, so with no network the
				// field check never runs.
				if(hasInternet(ChangUserActivity.this)){
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						if(str_id.equals("") || str_pwd.equals("")){
							Toast.makeText(ChangUserActivity.this, "登录密码或者用户名不能为空", Toast.LENGTH_SHORT).show();
						}else{
							// Indeterminate and cancelable; cancelling hides it but does not stop
							// the login thread.
							myDialog=ProgressDialog.show(ChangUserActivity.this, null,  "马上就好，马上就好...", true,true);
							
							login();
						}
					}else{
						Toast.makeText(ChangUserActivity.this, "没检查到SD,无法使用", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ChangUserActivity.this, "请检查网络状态", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Returns true as soon as any reported network is CONNECTED; a missing manager or network list
	 * counts as offline.
	 */
	public boolean hasInternet(Activity activity) {
		Context context=activity.getApplicationContext();
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info == null) {
			return false;
		}
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	
	public void login(){
		new Thread(){
			public void run(){
				// Gives this worker thread a Looper, which Toast needs when it is created off the
				// UI thread.
				Looper.prepare();
				
				//获取EidtText中输入的字符串
				final String str_id=et_id.getEditableText().toString().trim();
				final String str_pwd=et_pwd.getEditableText().toString().trim();
				String strURL=str_url+"user.do?method=mobileloginshakev2";
				
				try{
					JSONObject object=new JSONObject();
					object.put("username", str_id);
					object.put("password", str_pwd);
					object.put("flag", UserMsgBean.flag);
					// StringBuilder.append turns a null value into the text "null", so these three
					// fields are always strings.
					object.put("mobilephototype", new StringBuilder().append(Build.MODEL).toString());
					object.put("mobilephotoimie", new StringBuilder().append(telephonemanage.getDeviceId()).toString());
					object.put("mobilephoto", new StringBuilder().append(telephonemanage.getLine1Number()).toString());
					
					StringEntity se=new StringEntity(object.toString(), "UTF-8");
					HttpPost httpost=new HttpPost(strURL);
					httpost.setEntity(se);
					
					HttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpResponse=httpClient.execute(httpost);
					
					// Only a 200 reply is parsed; any other status takes the loginFailed path.
					if(httpResponse.getStatusLine().getStatusCode()==200){
						String strResult=EntityUtils.toString(httpResponse.getEntity());
						
						// Any body except the exact word "loginerror" is taken as a successful
						// login.
						if(!strResult.equals("loginerror")){
							rememberMe(str_id, str_pwd);
							UserMsgBean.isChangeUser=true;
							
							// The reply must hold at least ten comma-separated fields. Index 0
							// goes to u_id, 6 to str_isVistor, 7 to str_headPath, 8 to str_ID and
							// 9 to str_uaid; the other indices are not read.
							String[] str_msg=strResult.split(",");
							UserMsgBean.u_id=str_msg[0];
							MainActivity.str_isVistor=str_msg[6];
							UserMsgBean.str_headPath=str_msg[7];
							UserMsgBean.str_uaid=str_msg[9];
							UserMsgBean.str_ID=str_msg[8];
							if(myDialog!=null){
								myDialog.dismiss();
								myDialog=null;
							}
							ChangUserActivity.this.finish();
						}else{
							Toast.makeText(ChangUserActivity.this, "登录密码或者用户名不正确", Toast.LENGTH_LONG).show();
							if(myDialog!=null){
								myDialog.dismiss();
								myDialog=null;
							}
							// Runs this thread's message loop so the toast queued above is handled
							// on this thread.
							Looper.loop();
							Looper.myLooper().quit();
						}
					}else{
						loginFailed(getResources().getString(R.string.shake_fail));
					}
				}catch (IOException e) {
						e.printStackTrace();
						// An IOException from the request or from reading the body reports the
						// same failure as a non-200 reply.
						loginFailed(getResources().getString(R.string.shake_fail));
				}catch (JSONException e) {
					// A JSON build error is only logged; loginFailed is not called for it.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/** Closes the progress dialog and shows msg, on the UI thread. */
	private void loginFailed(final String msg){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(myDialog!=null){
					myDialog.dismiss();
					myDialog=null;
				}
				Toast.makeText(ChangUserActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Writes both values under "uId" and "uPwd" in the private "ssShake" file, replacing any
	 * "uPwd" that ChangPwdActivity stored.
	 */
	public void rememberMe(String uId,String uPwd){
		
		SharedPreferences sp=getSharedPreferences("ssShake", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("uId", uId);
		editor.putString("uPwd",uPwd);
		editor.commit();
	}
	
	/**
	 * Prefill happens only when both values are stored. ifReg is false in that branch, so the
	 * remember box is then always checked. With either value missing, the form and box keep their
	 * layout defaults.
	 */
	public void getRemeber(){
		SharedPreferences sp=getSharedPreferences("ssShake", Activity.MODE_PRIVATE);
		String str_Id=sp.getString("uId", null);
		String str_Pwd=sp.getString("uPwd", null);
		boolean ifReg;
		if(str_Id == null || str_Pwd == null){
			ifReg=true;
		}else{
			ifReg=false;
			CheckBox cb_ifRemeber=(CheckBox) findViewById(R.id.cb_remember);
			et_id.setText(str_Id);
			et_pwd.setText(str_Pwd);
			if(ifReg){
				cb_ifRemeber.setChecked(false);
			}else{
				cb_ifRemeber.setChecked(true);
			}
		}	
	}

	
	/**
	 * requestWindowFeature only takes effect when called before setContentView.
	 */
	public void setNoTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
