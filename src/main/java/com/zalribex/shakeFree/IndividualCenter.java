/*
 * Shows the user's profile screen: ID, nickname, head icon, membership level, shake counts and
 * points, plus rows that open other screens for editing, paying or settings. onCreate wires the
 * views and listeners, reads the stored account id from the "ssShake" preferences, shows a
 * progress dialog and starts Task. Task's result fills the level and counts, and it then starts
 * GetTask for the points line. ImageDownloadTask loads the head icon from a cache file or the
 * server. State is shared through static fields of UserMsgBean, which onResume reads as change
 * flags and then resets to refresh the view, and the one myDialog field may be dismissed by either
 * network task.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.DoChar;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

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

/**
 * 类描述:个人信息中心activity
 */
public class IndividualCenter extends Activity{
	public static Activity activity_temp = null;
	
    /**
     * Holds the raw body of the last points response from GetTask. Being static, it outlives this
     * activity instance.
     */
    public static String strResult = "";
    
    private ImageButton ib_back = null;
    private ImageView iv_sysNew = null;
    
    private Button btn_pay = null;
    
    private TextView tv_nickName = null;
    private TextView tv_id = null;
    private TextView tv_sina = null;
    private TextView tv_jifen = null;
    
    private ImageView iv_head = null;
    
    private LinearLayout lin_changeNickName = null;
    private LinearLayout lin_changePWD = null;
    private LinearLayout lin_reg = null;
    private LinearLayout lin_changeUser = null;
    private LinearLayout lin_pay = null;
    private LinearLayout lin_sns = null;
    private LinearLayout lin_jifen = null;
    /**
     * Visitor flag from the launching intent. "1" shows the stored account id as it is, and any
     * other value prefixes it with the visitor label. It stays "0" when the intent has no extras.
     */
    private String str_isVistor = "0";
    /**
     * Account id that getRemeber reads from preferences, used by onResume to redraw the nickname.
     */
    String str_id = "";
    public TextView tv_userLevel = null;
    public TextView tv_date = null;
    public TextView tv_shakeCount = null;
    public TextView tv_otherShake = null;
    /**
     * Progress dialog shown while Task runs. onCreate and the payment branch of onResume replace
     * it, and both Task and GetTask dismiss it when it is non-null.
     */
    private AlertDialog myDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.individual_center);
		btn_pay=(Button)findViewById(R.id.btn_pay);
		iv_sysNew=(ImageView)findViewById(R.id.iv_sysNew);
		tv_nickName=(TextView)findViewById(R.id.tv_nickname);
		tv_id=(TextView)findViewById(R.id.tv_id);
		tv_id.setText("ID:"+UserMsgBean.str_ID);	
		tv_sina=(TextView)findViewById(R.id.tv_sina);
		iv_head=(ImageView)findViewById(R.id.iv_headIcon);
		lin_changeNickName=(LinearLayout)findViewById(R.id.lin_changeNickName);
		lin_changePWD=(LinearLayout)findViewById(R.id.lin_changePWD);
		lin_changeUser=(LinearLayout)findViewById(R.id.lin_changeUser);
		lin_reg=(LinearLayout)findViewById(R.id.lin_reg);
		lin_pay=(LinearLayout)findViewById(R.id.lin_pay);
		lin_sns=(LinearLayout)findViewById(R.id.lin_sns);
		lin_jifen=(LinearLayout)findViewById(R.id.lin_jifen);
		
		iv_sysNew=(ImageView)findViewById(R.id.iv_sysNew);
		// The system-news marker is always hidden on this screen.
		iv_sysNew.setVisibility(View.GONE);
		
		tv_userLevel=(TextView)findViewById(R.id.tv_userLevel);
		tv_date=(TextView)findViewById(R.id.tv_date);
		tv_shakeCount=(TextView)findViewById(R.id.tv_shakeCount);
		tv_otherShake=(TextView)findViewById(R.id.tv_otherShake);
		tv_jifen=(TextView)findViewById(R.id.tv_ji);
		
		Bundle b = IndividualCenter.this.getIntent().getExtras();
		// The avatar download starts only when the intent carries extras, because the same check
		// also reads the visitor flag. onResume restarts it after a user change.
		if (b != null) {
			str_isVistor = b.getString("isVistor");
			ImageDownloadTask task = new ImageDownloadTask();
			task.execute((Object [])null);
			}
		ib_back=(ImageButton)findViewById(R.id.ib_back);
		btn_pay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, PriceListActivity.class);
				IndividualCenter.this.startActivity(intent);
			}
		});
		
		lin_jifen.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, MyIntegral.class);
				IndividualCenter.this.startActivity(intent);
			}
		});
		
		lin_sns.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, SnsSettingAcitivity.class);
				IndividualCenter.this.startActivity(intent);
			}
			
		});
		
		lin_pay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, RechargeRecordsActivity.class);
				IndividualCenter.this.startActivity(intent);
			}
			
		});
		
		lin_changeNickName.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Editing screens are opened only with a working connection. Without one, just a
				// toast appears and nothing starts, and the password, user and head rows below
				// follow the same rule.
				if (!hasInternet(IndividualCenter.this)) {
					 Toast.makeText(IndividualCenter.this,
							 IndividualCenter.this.getResources().getString(R.string.shake_checkNet) , Toast.LENGTH_SHORT).show();
				}else{
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, NickNameActivity.class);
				IndividualCenter.this.startActivity(intent);
				}
			}
		});
		 lin_changePWD.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!hasInternet(IndividualCenter.this)) {
						 Toast.makeText(IndividualCenter.this,
								 IndividualCenter.this.getResources().getString(R.string.shake_checkNet) , Toast.LENGTH_SHORT).show();
					}else{
					Intent intent = new Intent();
					intent.setClass(IndividualCenter.this, ChangPwdActivity.class);
					IndividualCenter.this.startActivity(intent);
					}
				}
			});  
		lin_changeUser.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!hasInternet(IndividualCenter.this)) {
					 Toast.makeText(IndividualCenter.this,
							 IndividualCenter.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else{
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, ChangUserActivity.class);
				IndividualCenter.this.startActivity(intent);
				}
			}
		});
		ib_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IndividualCenter.this.finish();
			}
		});	
		 
		iv_head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasInternet(IndividualCenter.this)) {
					 Toast.makeText(IndividualCenter.this,
							 IndividualCenter.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else{
				Intent intent = new Intent();
				intent.setClass(IndividualCenter.this, ChangHeadActivity.class);
				Bundle bl = new Bundle();
				// The current head path goes to the head-changing screen under the key "path".
				bl.putString("path", UserMsgBean.str_headPath);
				intent.putExtras(bl);
				IndividualCenter.this.startActivity(intent);
				}
			}
		});
		
		String str_uId = "";
		str_id = "";
		// A missing "uId" key yields an empty string, so the nickname then shows only the visitor
		// label or nothing.
		SharedPreferences sp = IndividualCenter.this.getSharedPreferences("ssShake", Context.MODE_PRIVATE);
		if (sp != null) {
			str_uId = sp.getString("uId", "");
		}
		if (str_isVistor.equals("1")) {
			tv_nickName.setText(str_uId);
		}else{
			tv_nickName.setText(getResources().getString(R.string.individual_vistor) + str_uId);
		}
		// Indeterminate, cancelable dialog. Task dismisses it when its request finishes, whatever
		// the outcome.
		myDialog= ProgressDialog.show(IndividualCenter.this, null, IndividualCenter.this
				.getResources().getString(R.string.shake_quick), true,
				true);
		new Task().execute((String[]) null);

	}
	
	/**
	 * 方法描述：判断是否有网络连接
	 * @param activity
	 * @return
	 */
	public boolean hasInternet(Activity activity) {
		// Returns true as soon as any network reported by the system is CONNECTED. A missing
		// ConnectivityManager or network list leaves the result false.
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					flag = true; break;
				}
			}
		}
		}
		return flag;
	}
	
	public void getRemeber(){
		//读取本地所存的账号
		SharedPreferences sp = IndividualCenter.this.getSharedPreferences("ssShake", Context.MODE_PRIVATE);
		if (sp != null) {
			// Falls back to an empty string when no account is stored.
			str_id = sp.getString("uId", "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each block below redraws only what its UserMsgBean flag covers. The visitor test here
		// reads MainActivity's flag, not the one taken from this screen's intent.
		if (UserMsgBean.isChangName) {
			getRemeber();
			tv_id.setText("ID:" + UserMsgBean.str_ID);	
			if (MainActivity.str_isVistor.equals("1")) {
				tv_nickName.setText(str_id);
			}else{
				tv_nickName.setText(getResources().getString(R.string.individual_vistor) + str_id);
			}
		}
		// A user switch also reloads the avatar and the profile. This flag is not reset in this
		// method, so while it stays true every resume repeats the reload.
		if (UserMsgBean.isChangeUser) {
			getRemeber();
			tv_id.setText("ID:" + UserMsgBean.str_ID);	
			if (MainActivity.str_isVistor.equals("1")) {
				tv_nickName.setText(str_id);
			}else{
				tv_nickName.setText(getResources().getString(R.string.individual_vistor) + str_id);
			}
			ImageDownloadTask task = new ImageDownloadTask();
			task.execute((Object [])null);
			// No new progress dialog is shown for this run, so Task's dismiss acts on whatever
			// dialog is still stored.
			new Task().execute((String[]) null);
		}
		if (UserMsgBean.isChangHead) {
			// Uses the bitmap held in UserMsgBean instead of downloading the icon again.
			iv_head.setImageBitmap(UserMsgBean.bitmap);
		}
		if (UserMsgBean.isChangHead) {
			iv_head.setImageBitmap(UserMsgBean.bitmap);
		}
		// After a payment reported as "1", the profile is fetched again with a fresh dialog, so
		// the level and counts reflect it.
		if (UserMsgBean.str_isPaySuccess.equals("1")) {
			myDialog= ProgressDialog.show(IndividualCenter.this, null, IndividualCenter.this
					.getResources().getString(R.string.shake_quick), true,
					true);
			new Task().execute((String[]) null);
		}
		// These flags are reset after handling so that a later resume does not repeat the work.
		// isChangeUser is left as it is.
		UserMsgBean.str_isPaySuccess = "0";
		UserMsgBean.isChangHead = false;
		UserMsgBean.isChangName = false;
	}
	
	/**
	 * 方法描述：获取积分
	 */
	private class GetTask extends AsyncTask<String, String, String>{
		/**
		 * Comma-separated fields of the points response. It stays null when the request fails or
		 * the status is not 200.
		 */
		String[] str_scorce = null;
		@Override
		protected String doInBackground(String... params) {
			  // Posts {"user_id": ...} as UTF-8 JSON using the client's default settings, unlike
			  // Task, which sets 20-second timeouts.
			  String str_url = UserMsgBean.url+"userScore.do?method=mobileGetUserScorev1";
			  JSONObject object = new JSONObject();
			    try {
			    	object.put("user_id", UserMsgBean.u_id);
		        	StringEntity se = new StringEntity(object.toString(),"UTF-8"); 
		        	HttpPost httpost = new HttpPost(str_url);
		        	httpost.setEntity(se);
		        	 DefaultHttpClient client = new DefaultHttpClient(); 
		                 HttpResponse httpResponse = client.execute(httpost); 
		                 if(httpResponse.getStatusLine().getStatusCode() == 200){ 
		                	 strResult = EntityUtils.toString(httpResponse.getEntity()); 
		                	 str_scorce = strResult.split(",");
		                	 return strResult;
		                 }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			// Any caught exception or non-200 status ends here with an empty result, and the
			// points text stays unchanged.
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Needs at least three fields, shown in the order 0, 2, 1. For example, "120,30,5"
			// puts 120, then 5, then 30 between the four label strings.
			if (str_scorce != null && str_scorce.length > 2) {
				tv_jifen.setText(getResources().getString(R.string.individual_jifen)+str_scorce[0]+
						getResources().getString(R.string.individual_jifen1)+str_scorce[2]+
						getResources().getString(R.string.individual_jifen2)+str_scorce[1]+
						getResources().getString(R.string.individual_jifen3));
			}
			
			if (myDialog != null) {
				myDialog.dismiss();
			}
		
		}
	}
	
	/**
	 * 类描述：加载头像
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		/**
		 * Cache file name derived from the head path by DoChar.reencrypt.
		 */
		private String str_newPath = "";
		Bitmap bmp = null;
		@Override
		protected Bitmap doInBackground(Object... arg0) {
			DoChar doChar = new DoChar();
			 str_newPath = doChar.reencrypt(UserMsgBean.str_headPath);
				try {
					int destPost = 0;
					// Cached icons live in /shakeFree/ on external storage with an ".image"
					// suffix. A cache hit skips the network entirely.
					File cacheFile =new File(Environment.getExternalStorageDirectory() + "/shakeFree/"+ str_newPath + ".image");
					if(cacheFile.exists()){
						FileInputStream fis = new FileInputStream(cacheFile);
						bmp = BitmapFactory.decodeStream(fis);
						fis.close();
					}else{
					// The server URL uses the raw head path under uploadicon/, while the cache
					// file uses the converted name.
					URL url = new URL(UserMsgBean.url + "uploadicon/"+UserMsgBean.str_headPath);
					URLConnection conn = url.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
				    final int lenght = conn.getContentLength();
				    // An unknown content length (-1) skips reading, which leaves bmp null so that
				    // the default icon is shown.
				    if (lenght != -1) {
				    ByteArrayOutputStream imgBuffer = new ByteArrayOutputStream();
					// 每次读取的字符串长度，如果为-1，代表全部读取完毕
					int len = 0;
					// 使用一个输入流从buffer里把数据读取出来
					byte[] temp = new byte[512];
					// Reads in 512-byte chunks and never past the announced length. For 1300 bytes
					// the reads are 512, 512 and 276. A stream that ends early stops the loop once
					// read returns -1 or 0.
					while (destPost < lenght && (len = is.read(temp, 0, Math.min(temp.length, lenght - destPost))) > 0) {
					imgBuffer.write(temp, 0, len);
					destPost += len;
					}
					byte[] imgData = imgBuffer.toByteArray();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// A sample size of 1 decodes the image at full resolution.
					opt.inSampleSize = 1;
					bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
					is.close();
		   File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			// Bytes that do not decode leave bmp null and are not cached, so the next load asks again.
			if (sdCardExist && bmp != null) {
			sdDir = Environment.getExternalStorageDirectory();
			String str_path = sdDir.getPath() + "/shakeFree/";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File file = new File(str_path);
				// Creates the /shakeFree/ folder before the first cache write.
				if (!file.exists()) {
					file.mkdir();
				}
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
				try {
					// PNG is lossless, so the quality value 100 has no effect. The cache holds the
					// decoded bitmap re-encoded, not the downloaded bytes.
					bmp.compress(CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();
				} catch (Exception e) {
				}
			  }
			}
			is.close();
					} 	
				    }
				} catch (IOException e) {
					// Network and file errors are only logged. bmp keeps whatever was decoded
					// before the failure, which may be null.
					e.printStackTrace();
				}
			return bmp;
		}
			
		  protected void onPostExecute(Bitmap result) {
			if (result != null) {
				iv_head.setImageBitmap(result);
			}else{
				// Without a bitmap, the default drawable is set as the background, and any image
				// already in the view stays in place.
				iv_head.setBackgroundResource(R.drawable.def1);
			}
			// Drops the task's own reference to the bitmap. The view still holds it.
			bmp = null;
		}	  
	}
	/**
	 * 类描述: 请求用户资料并在成功返回结果后加载至view
	 */
	private class Task extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			 // Posts {"user_id": ...} as UTF-8 JSON with 20-second connect and read timeouts. Any
			 // status other than 200, or any caught exception, yields an empty string.
			 String str_url = UserMsgBean.url+"user.do?method=mobileBigSucessv2";
			    try {
			    	 JSONObject object = new JSONObject();
						object.put("user_id", UserMsgBean.u_id);
	        	StringEntity se = new StringEntity(object.toString(),"UTF-8"); 
	        	HttpPost httpost = new HttpPost(str_url);
	        	httpost.setEntity(se);
	        	HttpParams httpParameters = new BasicHttpParams();  
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);  
	            HttpConnectionParams.setSoTimeout(httpParameters, 20000);  
	            HttpConnectionParams.setTcpNoDelay(httpParameters, true);  
	            DefaultHttpClient client = new DefaultHttpClient(httpParameters);  
	                 HttpResponse httpResponse = client.execute(httpost); 
	                 if(httpResponse.getStatusLine().getStatusCode() == 200){ 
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
			}
			return "";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// GetTask starts even when this request failed, so the points line is always requested
			// after the profile.
			GetTask task = new GetTask();
			task.execute((String[]) null);
			if (!result.equals("")) {
				// Expected fields are: 0 validity flag, 1 level, 2 shake count, 3 remaining count
				// parsed as an int, and 4 end date, read only when the flag is not "0". For
				// example, "0,basic,12,8" gives level basic, 12 shakes, 8 remaining and no end
				// date.
				String[] str_msg = result.split(",");
				UserMsgBean.str_userLevel = str_msg[1];
				UserMsgBean.SurplusCount = Integer.parseInt(str_msg[3]);
				UserMsgBean.str_shakeCount = str_msg[2];
				if (!str_msg[0].equals("0")) {//不等于0表示存在有效期
					UserMsgBean.str_enddate = str_msg[4];
				}
				// Flag "0" shows the plain style label. Otherwise the level line also carries the
				// end date. The date view is hidden in both branches, so the end date appears only
				// inside the level line.
				if (str_msg[0].equals("0")) {
					tv_date.setVisibility(View.GONE);
					tv_userLevel.setText(Html.fromHtml(getResources().getString(R.string.individual_style)+"<font color=#ff0000>"+UserMsgBean.str_userLevel+"</font>"));
				}else{
					tv_date.setVisibility(View.GONE);
					tv_date.setText(getResources().getString(R.string.individual_endTime)+ UserMsgBean.str_enddate);
					tv_userLevel.setText(Html.fromHtml(getResources().getString(R.string.individual_user)+"<font color=#ff0000>"+ UserMsgBean.str_userLevel +"</font> "+ getResources().getString(R.string.individual_user1)+UserMsgBean.str_enddate));
				}
				// With "0,basic,12,8", this line shows 12 and then 8 between the three
				// individual_shake labels.
				tv_shakeCount.setText( getResources().getString(R.string.individual_shake)+ UserMsgBean.str_shakeCount 
						+ getResources().getString(R.string.individual_shake1)+ UserMsgBean.SurplusCount+getResources().getString(R.string.individual_shake2));
				tv_otherShake.setVisibility(View.GONE);
			}
			
		}
	}
}
