/*
 * Lets the user tick frequently used locations and switch the current city. onCreate starts Task,
 * which posts the user id and fills three arrays: location ids, location names and city names. Its
 * onPostExecute shows the first city and builds one checkbox row per location with updateUi.
 * Choosing a different city in the dialog runs ChangLocationTask, which refetches the location
 * arrays for that city and redraws the rows. The confirm row joins the ids of the checked boxes
 * into str_ids for SendTask, and it finds each checkbox by its index, which updateUi sets as the
 * view id.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 切换城市页
 */
public class LocationListActivity  extends  Activity {
	
	private RelativeLayout rl_sure=null;
	private RelativeLayout rl_location=null;
	private ImageButton ib_back=null;
	private TextView tv_noData=null;
	private TextView tv_location=null;
	/**
	 * Comma-separated ids of the checked locations, rebuilt on each confirm tap with the trailing
	 * comma removed, e.g. "3,7".
	 */
	private String str_ids="";
	/**
	 * Parallel to array_udlLocation: entry i of both arrays describes the same location and the
	 * checkbox whose id is i.
	 */
	private String[] array_udlId=null;
	private String[] array_udlLocation=null;
	/**
	 * Filled only by Task; ChangLocationTask leaves it unchanged.
	 */
	private String[] array_city=null;
	/**
	 * Reset to null after each show, so every tap on the city row builds a new dialog from the
	 * current array_city.
	 */
	AlertDialog.Builder builder = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_list_activity);
		
		rl_sure=(RelativeLayout) findViewById(R.id.listFooter);
		ib_back=(ImageButton) findViewById(R.id.ib_back);
		tv_noData=(TextView) findViewById(R.id.tv_noData);
		
		rl_location=(RelativeLayout) findViewById(R.id.rl_location);
		tv_location=(TextView) findViewById(R.id.tv_location);
		
		// Started before the listeners are set; the arrays stay null until it has parsed a
		// response.
		new Task().execute();
		
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		rl_sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 每次提交都重新收集选中的地点
				str_ids="";
				if(array_udlId!=null && array_udlId.length>0){
					for (int i = 0; i < array_udlId.length; i++) {
					
						// Relies on updateUi having given checkbox i the id i. Example: ids
						// {"3","5","7"} with boxes 0 and 2 checked give "3,7,".
						CheckBox cb=(CheckBox) findViewById(i);
						if(cb.isChecked())
					 	str_ids+=array_udlId[i]+",";
					 	
					}
				}
				// Both tests hold only when nothing was appended, i.e. no box was checked, and
				// then only the warning toast is shown.
				if(str_ids==""  && str_ids.equals("")){
					Toast.makeText(LocationListActivity.this, getResources().getString(R.string.locationList_warm),
							Toast.LENGTH_SHORT).show();
				}else{
					// Drops the trailing comma: "3,7," becomes "3,7".
					str_ids=str_ids.substring(0, str_ids.length()-1);
					// The state bar stays visible while SendTask runs; its onPostExecute hides it.
					LinearLayout lin_state=(LinearLayout) findViewById(R.id.state);
					lin_state.setVisibility(View.VISIBLE);
					new SendTask().execute();
				}
			}
		});
rl_location.setOnClickListener(new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		// Without a connected network only a toast is shown and no dialog opens.
		if(!hasInternet(LocationListActivity.this)){
			Toast.makeText(LocationListActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
		}else{
			if(builder==null){
				builder = new AlertDialog.Builder(LocationListActivity.this);
		        builder.setTitle(getResources().getString(R.string.locationList_city));
		        builder.setItems(array_city, new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int item) {
		                	// Picking the city already shown, compared after trimming, does
		                	// nothing.
		                	if(!tv_location.getText().toString().trim().equals(array_city[item].toString().trim())){
		                		//增加一个状态栏
		    					LinearLayout lin_state=(LinearLayout) findViewById(R.id.state);
		    					lin_state.setVisibility(View.VISIBLE);
		    					// Read before setText below, so the city shown until now can be
		    					// passed to the task and restored if the change fails.
		    					String str_city = tv_location.getText().toString();
		                		tv_location.setText(array_city[item]);
		                		// The chosen city name reaches the task as params[0], the city shown
		                		// until now as params[1].
		                		new ChangLocationTask().execute(array_city[item], str_city);
		                	}
		                }
		        }).show();
			}
	        builder=null;
		}
	}
});
	}
	/**
	 * Clears the list container and builds one vertical row per location: a checkbox with id i and
	 * the location name, then a divider image. It reads array_udlId and array_udlLocation
	 * together, which every filling path allocates with the same length.
	 */
	private void updateUi(){
		LinearLayout locationList = (LinearLayout) findViewById(R.id.lin1);
		locationList.removeAllViews();

		
		for (int i = 0; i < array_udlId.length; i++) {
	
		 LinearLayout row = new LinearLayout(this);
		 row.setOrientation(LinearLayout.VERTICAL);
		 // Fill width and wrap height; this object is applied to both the checkbox and the divider
		 // and replaces the wrap/wrap params set on each just before.
		 ViewGroup.LayoutParams  rowParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		 CheckBox cb1 = new CheckBox(this);
		   cb1.setLayoutParams(new ViewGroup.LayoutParams(
			         LinearLayout.LayoutParams.WRAP_CONTENT,
			         LinearLayout.LayoutParams.WRAP_CONTENT));
			         // This id is how the confirm handler finds the checkbox again.
			         cb1.setId(i);
		   /* 为CheckBox设置文本字符串 */
		   cb1.setText(array_udlLocation[i]);
		   cb1.setTextColor(Color.BLACK);
		   cb1.setLayoutParams(rowParams);

		 row.addView(cb1);
		 ImageView divider = new ImageView(this);
			divider.setLayoutParams(new ViewGroup.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
			divider.setLayoutParams(rowParams);
			divider.setBackgroundResource(R.drawable.line);
	
			row.addView(divider);

		 locationList.addView(row);
		}
	}
	
	/**
	 * Writes the three arrays on the background thread; onPostExecute reads them on the UI thread.
	 * Returns the raw body on success and "" on any failure or on a status other than 200.
	 */
	private class   Task   extends   AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String   str_url   =   UserMsgBean.url +  "frequenLocation.do?method=mobileGetAllFrequenceLocations";
			try {
				JSONObject data = new JSONObject();
				data.put("user_id", UserMsgBean.u_id);
				StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// 执行HttpClient对象的execute()方法发出HttpPost请求，返回HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpost);
				// 若状态码为200，HttpResonse响应成功,获得响应的消息对象
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());// 获得响应信息
					JSONObject   json_obj   =   new   JSONObject(strResult);  
					JSONArray   json_location=json_obj.getJSONArray("allLocation");
					array_udlId = new String[json_location.length()];
					array_udlLocation = new String[json_location.length()];
					for (int i = 0; i < json_location.length(); i++) {
						JSONObject jsonobj=json_location.getJSONObject(i);
						array_udlId [i]=jsonobj.getString("udlId");
						array_udlLocation [i]=jsonobj.getString("udlLocation");
					} 
					JSONArray   ja_city=json_obj.getJSONArray("allCitys");
					array_city = new String[ja_city.length()];
					for (int i = 0; i < ja_city.length(); i++) {
						JSONObject jsonobj=ja_city.getJSONObject(i);
						array_city[i] =jsonobj.getString("location_name");
					} 
					return strResult;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null array_city means the response never reached the city list, so only the
			// failure toast is shown.
			if(array_city==null){
				Toast.makeText(LocationListActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
			}else{
				if(array_city.length>0){
					// The first city in the server's list is shown as the current city.
					tv_location.setText(array_city[0].toString().trim());
					// The location count and the city count are checked separately: cities without
					// locations show the no-data label above an empty list.
					if(array_udlId.length==0){
						tv_noData.setVisibility(View.VISIBLE);
					}else{
						tv_noData.setVisibility(View.GONE);
					}
					updateUi();
				}else{
					tv_noData.setVisibility(View.VISIBLE);
				}
				if(result.equals("")||result==""){
					Toast.makeText(LocationListActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
				}
				LinearLayout lin_state=(LinearLayout) findViewById(R.id.state);
				lin_state.setVisibility(View.GONE);	
		}
		}

	}
	/**
	 * Posts the user id and str_ids; any body returned with status 200 counts as success.
	 */
	private class   SendTask   extends   AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String   str_url   =   UserMsgBean.url +  "frequenLocation.do?method=mobileAddDefaultLocation";
			try {
				JSONObject data = new JSONObject();
				data.put("user_id", UserMsgBean.u_id);
				data.put("udl_ids", str_ids);
				StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// 执行HttpClient对象的execute()方法发出HttpPost请求，返回HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpost);
				// 若状态码为200，HttpResonse响应成功,获得响应的消息对象
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity());// 获得响应信息
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LinearLayout lin_state=(LinearLayout) findViewById(R.id.state);
			lin_state.setVisibility(View.GONE);	
			// On failure the screen stays open with the boxes still checked, so the user can
			// confirm again.
			if(result==""  && result.equals("")){
				Toast.makeText(LocationListActivity.this, 	getResources().getString(R.string.locationList_fail),
						Toast.LENGTH_SHORT).show();
			}else{
				// Sets the static flag in UserMsgBean before the success toast and finish().
				UserMsgBean.isAddLocation=true;
				Toast.makeText(LocationListActivity.this, 	getResources().getString(R.string.locationList_succ),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}
	/**
	 * Sends the chosen city name and replaces both location arrays from "allLocation"; the city
	 * list itself is not refreshed.
	 */
	private class   ChangLocationTask   extends   AsyncTask<String, String, String>{
		/** The city shown before the change, shown again if the change fails. */
		private String str_city=null;
		@Override
		protected String doInBackground(String... params) {
			// Set on the background thread and read by onPostExecute, which restores it on
			// failure.
			str_city=params[1];
			String   str_url   =   UserMsgBean.url +  "frequenLocation.do?method=mobileChangleLocationAndGetAllFrequenceLocations";
			try {
				JSONObject data = new JSONObject();
				data.put("user_id", UserMsgBean.u_id);
				data.put("location_name", params[0]);
				StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// 执行HttpClient对象的execute()方法发出HttpPost请求，返回HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpost);
				// 若状态码为200，HttpResonse响应成功,获得响应的消息对象
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());// 获得响应信息
					JSONObject   json_obj   =   new   JSONObject(strResult);
					JSONArray   json_location=json_obj.getJSONArray("allLocation");
					// Both arrays are replaced at once, so their lengths stay equal for updateUi.
					array_udlId = new String[json_location.length()];
					array_udlLocation = new String[json_location.length()];
					for (int i = 0; i < json_location.length(); i++) {
						JSONObject jsonobj=json_location.getJSONObject(i);
						array_udlId [i]=jsonobj.getString("udlId");
						array_udlLocation [i]=jsonobj.getString("udlLocation");
					} 
					return strResult;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failed request returns null rather than "".
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed request redraws nothing and shows the previous city again.
			if(array_city==null||result==null){
				tv_location.setText(str_city);
				Toast.makeText(LocationListActivity.this, 	getResources().getString(R.string.locationList_getFail), 
						Toast.LENGTH_SHORT).show();
			}else{
				// With an empty city list nothing is redrawn, even though the location arrays were
				// replaced.
				if(array_city.length>0){
					if(array_udlId.length==0){
						tv_noData.setVisibility(View.VISIBLE);
					}else{
						tv_noData.setVisibility(View.GONE);
					}
					updateUi();
				}
			}
			// The state bar is hidden after both success and failure.
			LinearLayout lin_state=(LinearLayout) findViewById(R.id.state);
			lin_state.setVisibility(View.GONE);	
		}

	}
	/**
	 * 判断是否有网络可用
	 * @param activity
	 * @return true表示有可用网络,false表示未检测到可用网络
	 */
	public boolean hasInternet(Activity activity)
	{
		// Returns false when the connectivity service is unavailable.
		ConnectivityManager conManager = (ConnectivityManager)activity.getApplicationContext().getSystemService(activity.CONNECTIVITY_SERVICE);
		if(null == conManager)
		{
			return false;
		}
		// Scans every network the system reports and returns true at the first one that is
		// CONNECTED; a null array or none connected gives false.
		NetworkInfo[] infos = conManager.getAllNetworkInfo();
		if(null != infos)
		{
			for(int i=0;i<infos.length;i++)
			{
				if(infos[i].getState() ==  NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}
		return false;
	}
}
