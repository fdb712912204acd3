/*
 * Shows the user's saved frequent locations from the server as numbered markers on a map and as a
 * matching numbered list. onCreate checks connectivity, shows a progress dialog and starts Task,
 * which posts the user id and hands the JSON body to its onPostExecute. There AnalysisJson fills
 * four parallel arrays that the list adapter, the markers and the row actions all index by list
 * position, and GetLocationTask copies the same body into static UserMsgBean arrays shifted by one
 * slot. Each list row opens a dialog whose actions delete (DeteleTask), rename (ChangNameTask) or
 * select the location through UserMsgBean.locationFlag. onResume reloads only when
 * UserMsgBean.isAddLocation has been set.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.MapItemizedOverlay;
import com.zalribex.shakeTool.OverItemInfo;
import com.zalribex.shakeTool.PointInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManageActivity extends MapActivity {
	private MapView mapView;
	private MapController mapController;
	Drawable marker;
	/**
	 * Parallel arrays: entry j of each comes from element j of the response's "list" array, and
	 * entry j is list row j and marker number j+1. AnalysisJson replaces all four together; they
	 * stay null until the first successful parse.
	 */
	private String[] array_uflid = null;
	private String[] array_uflName = null;
	private String[] array_locaLat = null;
	private String[] array_locaLot = null;
	private ListView list = null;
	/**
	 * Hold the top-level "lat" and "longt" strings of the last parsed response. The delete and
	 * rename actions compare a row's coordinate strings to these by exact text, so "39.90" and
	 * "39.9" count as different.
	 */
	private String str_lat = "0.1";
	private String str_lot = "0.1";
	private MyAdapter adapter = null;
	private ImageButton ib_search = null;
	private ImageButton ib_back = null;
	/**
	 * Holds the progress dialog shown while loading, and later the delete confirmation dialog;
	 * every task checks it for null before dismissing it.
	 */
	private Dialog myDialog = null;
	AlertDialog alert = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_manage_activity);
		mapView = (MapView) findViewById(R.id.mapview);
		list = (ListView) findViewById(R.id.lv_locate);
		ib_search = (ImageButton) findViewById(R.id.ib_search);
		ib_back = (ImageButton) findViewById(R.id.ib_back);

		// A transparent cache colour hint lets the list background show through while scrolling,
		// and a zero divider height removes the separators between rows.
		list.setCacheColorHint(0x00000000);
		list.setDividerHeight(0);
		// The adapter is only attached in the load and delete callbacks, after the arrays exist,
		// because getCount reads array_uflid.length.
		adapter = new MyAdapter(LocationManageActivity.this);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		LayoutInflater.from(LocationManageActivity.this);

		ib_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// No result is read back from the started screen; onResume decides whether to reload,
		// based only on UserMsgBean.isAddLocation.
		ib_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LocationManageActivity.this, AddLocationDialog.class);
				startActivity(intent);
		    }
		});

		// Without any connected network only a toast is shown: no dialog is opened and no load
		// starts, so the layout stays as inflated.
		if (!hasInternet(LocationManageActivity.this)) {
			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is indeterminate and can be cancelled by the user; Task.onPostExecute
			// dismisses it on each of its return paths.
			myDialog = ProgressDialog.show(LocationManageActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
			try{
				new Task().execute((String[]) null);//后台访问服务器获取个人所有定位信息
			} catch (Exception ex) { }
		}
	}

	/**
	 * MapActivity requires this answer; false because no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected boolean isLocationDisplayed() {
		return false;
	}

	/**
	 * title(number)处理
	 * @param bm
	 * @param n
	 */
	private Bitmap drawMsg(Bitmap bm,int n) {
		// Draws n in black onto bm in place and returns the same object, so callers must pass a
		// mutable bitmap (they use copy with ARGB_8888 and true). For n equal to 0 the bitmap is
		// returned unchanged.
		if(n!=0){
			Canvas canvas=new Canvas();
			try{
			canvas.setBitmap(bm);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			Paint p=new Paint();
			//画笔属性
			Path path=new Path();
			p.setColor(Color.BLACK);  //设置画笔颜色
			p.setStrokeJoin(Paint.Join.ROUND);
			p.setStrokeCap(Paint.Cap.BUTT);
			p.setStrokeWidth(1.0F);  //设置画笔宽度
			p.setFlags(Paint.ANTI_ALIAS_FLAG);
			
			
			// Text size and origin shrink as the digit count grows so wider numbers still fit: n=7
			// is drawn at size 18 from x=9, baseline 21; n=42 at size 16 from x=4, baseline 20;
			// n=105 at size 13 from x=3, baseline 18. Coordinates are in bitmap pixels.
			if(n<10){
				p.setTextSize(18.0F);
				canvas.drawText(n+"", 9, 21, p);
			}else {
				if(n<100){
					p.setTextSize(16.0F);
					canvas.drawText(n+"", 4, 20, p);
				}else {
					p.setTextSize(13.0F);
					canvas.drawText(n+"", 3, 18, p);
				}
			}
			canvas.setBitmap(bm);
		}
		return bm;
	}

	/** 判断网络是否连接 */
	public boolean hasInternet(Activity context) {
		// Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED, and
		// false when the service is missing or the array is null or empty. It checks only the link
		// state, not whether the server can be reached.
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) return false;
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}
		return false;
	}

	/** 数据标注 */
	private void addOverlays(List<PointInfo> listpop) {
		// Rebuilds the overlays from scratch: every point gets its own single-item
		// MapItemizedOverlay using that point's icon as marker, plus its own enabled
		// MyLocationOverlay, so n points give 2n overlays. The item overlay is added after the
		// location overlay so its marker is drawn on top. An empty list only disables and clears,
		// which is how onDestroy uses it.
		mapView.removeAllViews();
		// The location overlays of the last load stop tracking before they are dropped.
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof MyLocationOverlay) ((MyLocationOverlay) overlay).disableMyLocation();
		mapView.getOverlays().clear();// removeAllViews 不清图层: 删掉的地点的标注会留在地图上
		for (int i = 0; i < listpop.size(); i++) {
			List<Overlay> mapOverlays = mapView.getOverlays();
			Bitmap deng = listpop.get(i).Icon;
			Drawable drawable = new BitmapDrawable(deng);
			MapItemizedOverlay itemizedoverlay = new MapItemizedOverlay(drawable,LocationManageActivity.this);
			GeoPoint point = listpop.get(i).Mpoint;
			OverlayItem overlayitem = new OverlayItem(point, listpop.get(i).Title,listpop.get(i).Content);
			itemizedoverlay.addOverlay(overlayitem);
			MyLocationOverlay myoverlay=new MyLocationOverlay(this, mapView);
			myoverlay.enableMyLocation();

			mapOverlays.add(myoverlay);
			mapOverlays.add(itemizedoverlay);
		}
	}

	/** 按照json中数组对象解析存放入各个数组 */
	private void AnalysisJson(String str_json) throws JSONException {
		// Expects an object with string keys "lat" and "longt" and an array "list" whose objects
		// carry uflId, uflName, uflLatitude and uflLongitude. str_lat and str_lot are assigned
		// before the array is read, so a JSONException on a later key leaves them updated while
		// the arrays keep their previous contents. An empty "list" gives zero-length arrays, which
		// callers treat as the no-data case.
		JSONObject j_obj = new JSONObject(str_json);
		str_lat = j_obj.getString("lat");
		str_lot = j_obj.getString("longt");
		JSONArray array = j_obj.getJSONArray("list");
		array_locaLat = new String[array.length()];
		array_locaLot =new String[array.length()];
		array_uflid = new String[array.length()];
		array_uflName =new String[array.length()];
		for (int j = 0; j < array.length(); j++) {
			 JSONObject object = (JSONObject) array.opt(j);
			array_uflid[j] = object.getString("uflId");
			array_uflName[j] = object.getString("uflName");
			array_locaLat[j] = object.getString("uflLatitude");
			array_locaLot[j] = object.getString("uflLongitude");
		}
	}

	/** 处理字符串中换行符回车符 */
	public String StringFilter(String str)  {
		// Removes every carriage return and line feed anywhere in the string, not only at the
		// ends, trimming before and after. Example: " a\r\nb " trims to "a\r\nb", loses the CR to
		// "a\nb", then the LF to "ab".
		str = str.trim().replaceAll("\\r", "");
		return str.trim().replaceAll("\\n", "");
	}

	/** Drops the markers, so that their location overlays stop tracking. */
	@Override
	protected void onDestroy() {
		addOverlays(new ArrayList<PointInfo>());
		super.onDestroy();
	}

	/** 实现Activity回调方法，重新加载所有位置 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the reload starts, so each time it is set gives one reload.
		// This reload opens no new progress dialog; the task's dismiss calls act on whatever
		// myDialog currently holds, if anything.
		if(UserMsgBean.isAddLocation){
			UserMsgBean.isAddLocation = false;
			new Task().execute((String[]) null);
		}
	};

	/** 向后台提交新的常用位置 */
	private class SendTask extends AsyncTask <String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Posts the new place name with the current UserMsgBean coordinates and user id,
			// returning the body on HTTP 200 and "" on any other status or exception.
			String str_url = UserMsgBean.url + "frequenLocation.do?method=mobileAddFrequen";
			JSONObject object = new JSONObject();
			try {
				String lat = UserMsgBean.STR_LAT;
				String lot = UserMsgBean.STR_LOT;
				// Long coordinate strings are cut to six digits after the decimal point:
				// "39.12345678" (11 chars) has its '.' at index 2, so substring(0, 9) gives
				// "39.123456"; longitude uses a 10-char threshold, so "116.123456789" becomes
				// "116.123456".
				if(lat.length()>9)
					lat = lat.substring(0,lat.indexOf(".")+7);
				if(lot.length()>10)
					lot = lot.substring(0,lot.indexOf(".")+7);
				object.put("addressname", params[0]);
				object.put("lat", lat);
				object.put("lot", lot);
				object.put("user_id", UserMsgBean.u_id);

				StringEntity se = new StringEntity(object.toString(), "UTF-8");///解决中文乱码
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String str_result = EntityUtils.toString(httpResponse.getEntity());
					// Parsing the body only verifies that it is JSON; a non-JSON reply throws and
					// the task yields "".
					JSONObject j_obj = new JSONObject(str_result);
					return str_result;
				}
			} catch (Exception e) {}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-empty result means the save succeeded; a fresh Task reloads the list and
			// markers so the new place appears.
			if(!result.equals("")){
    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.addLocation_saveSucc), Toast.LENGTH_SHORT).show();
    			new Task().execute((String[]) null);
			}
			if(myDialog!=null)
				myDialog.dismiss();
		}
	}

	private class Task extends AsyncTask <String, String, String> {
		@Override
		 protected String doInBackground(String... params) {
			try {
				// Returns the body only for HTTP 200 with a "list" array, and "" for a non-200
				// status, a JSON, encoding or protocol error. Connect and read timeouts are each
				// 20 seconds.
				String str_url = UserMsgBean.url + "frequenLocation.do?method=mobileGetAllFrequent";
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");///解决中文乱码
				HttpPost httppost = new HttpPost(str_url);
				httppost.setEntity(se);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse httpRespone = client.execute(httppost);
				if (httpRespone.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String str_result = EntityUtils.toString(httpRespone.getEntity());
					// Only checked here: onPostExecute replaces the arrays on the UI thread, so
					// that they do not change under the attached list.
					new JSONObject(str_result).getJSONArray("list");
					return str_result;
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
				// Any IOException, timeouts included, yields this exact string. onPostExecute
				// checks for it, shows shake_noLoad and returns at once.
				return "超时";
			}
			return "";
		 }

		@Override
		protected void onPostExecute(String result) {
			// Three outcomes: "" shows shake_noLoad, the IOException marker shows the same toast
			// and returns early, and anything else is parsed and drawn.
			if(!result.equals("")){
				if(result.equals("超时")){
					Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_noLoad), Toast.LENGTH_SHORT).show();
					if(myDialog!=null)
						myDialog.dismiss();
					return;
				}
				// The body was checked only for "list", so a missing "lat" or "longt" throws here
				// and leaves the previous arrays in place.
				try { AnalysisJson(result); } catch (JSONException e) { }
				//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^地图定位^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
				if(array_uflid.length==0){
					//没收藏信息的时候
					if(myDialog!=null)
						myDialog.dismiss();
					// With no saved locations the map and list are hidden and the no-data panel
					// shown; returning here skips markers and centring, which need at least one
					// entry.
					mapView.setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.lin_locationList)).setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.rl_noData)).setVisibility(View.VISIBLE);
					return;
				}
				
				((RelativeLayout)findViewById(R.id.rl_noData)).setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.lin_locationList)).setVisibility(View.VISIBLE);
				// Setting the adapter again makes the list reread getCount against the freshly
				// parsed arrays.
				list.setAdapter(adapter);
				List<OverItemInfo> listcoor = new ArrayList<OverItemInfo>();
				mapView.removeAllViews();
				mapController = mapView.getController();
				mapView.setBuiltInZoomControls(true);
				mapController.setZoom(13);
				List<PointInfo> listpop = new ArrayList<PointInfo>();
				PointInfo tp = null;
				InputStream inputStream = getResources().openRawResource(R.drawable.pointwhat);
				// The stream is read up by one decode, so the icon is decoded once for all points.
				Bitmap bm_point = BitmapFactory.decodeStream(inputStream);
				try { inputStream.close(); } catch (IOException e) { }
				for (int i = 0; i < array_locaLat.length; i++) {
					// Each marker gets its own mutable copy because drawMsg draws into the bitmap;
					// sharing one would stack all the numbers on a single icon. The number is i+1,
					// matching the adapter's position+1 label, so marker 1 is list row 0.
					Bitmap bp=bm_point.copy(Bitmap.Config.ARGB_8888, true);
					tp = new PointInfo(
							new GeoPoint((int) (Double.parseDouble(array_locaLat[i])* 1E6),(int) (Double.parseDouble(array_locaLot[i]) * 1E6)),
							drawMsg(bp, i+1), "", "");
					listpop.add(tp);
				}
				// Runs in parallel with the drawing below and also dismisses myDialog when it
				// finishes.
				new GetLocationTask().execute(result);
				addOverlays(listpop);
				// Centres on the first saved location; the early return above guarantees index 0
				// exists.
				GeoPoint gp = new GeoPoint((int) (Double.parseDouble(array_locaLat[0]) * 1E6),(int) (Double.parseDouble(array_locaLot[0]) * 1E6));
				mapController.setCenter(gp);
				//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^地图定位^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
			} else {
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_noLoad), Toast.LENGTH_SHORT).show();
			}
			if(myDialog!=null)
				myDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	private class GetLocationTask extends AsyncTask <String, String, String> {
		@Override
		 protected String doInBackground(String... params) {
			try {
				// Copies the response into static UserMsgBean arrays for other screens, shifted by
				// one slot. For n entries, array_location has n+2 slots (free_here at 0, names at
				// 1..n, free_more at n+1), while array_uflId, array_lat and array_lot have n+1,
				// with placeholders "0", "0.1" and "0.1" at index 0. With entries A and B:
				// array_location = [here, A, B, more] and array_lat = ["0.1", latA, latB].
				JSONObject j_obj = new JSONObject(params[0]);
				String lat = j_obj.getString("lat");
				String lot = j_obj.getString("longt");
				UserMsgBean.lat = lat;
				UserMsgBean.lot = lot;
				
				JSONArray ja = j_obj.getJSONArray("list");
					UserMsgBean.array_location = new String[ja.length() + 2];
					UserMsgBean.array_location[0] = getResources().getString(R.string.free_here);
					UserMsgBean.array_location[ja.length()+1] = getResources().getString(R.string.free_more);
					UserMsgBean.array_uflId = new String[ja.length()+1];
					UserMsgBean.array_uflId[0] = "0";
					UserMsgBean.array_lat = new String[ja.length()+1];
					UserMsgBean.array_lot = new String[ja.length()+1];
					UserMsgBean.array_lat[0] = "0.1";
					UserMsgBean.array_lot[0] = "0.1";
					// Both indexes are reset to 0, then set to i+1 for the last entry whose
					// latitude and longitude strings both equal the top-level lat and longt; they
					// stay 0 if none match.
					UserMsgBean.locationFlag=0;
					UserMsgBean.remeberLocation = 0;
					for(int i=0;i<ja.length();i++){
						JSONObject obj = ja.getJSONObject(i);
						UserMsgBean.array_location[i+1] = obj.getString("uflName");
						UserMsgBean.array_uflId[i+1] = obj.getString("uflId");
						UserMsgBean.array_lat[i+1] = obj.getString("uflLatitude");
						UserMsgBean.array_lot[i+1] = obj.getString("uflLongitude");
						if((lat.equals(UserMsgBean.array_lat[i+1])&&lot.equals(UserMsgBean.array_lot[i+1]))||
								(lat==UserMsgBean.array_lat[i+1]&&lot==UserMsgBean.array_lot[i+1])){
							UserMsgBean.locationFlag = i+1;
							UserMsgBean.remeberLocation = i+1;
						}
					}
					// "1" means every static array was filled. On an exception the result is "",
					// and the arrays assigned before the failure keep their new, partly filled
					// contents.
					return "1";
			}catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		 }

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed copy shows shake_noLoad; either way myDialog is dismissed if still set.
			if(result==""&&result.equals("")){
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_noLoad), Toast.LENGTH_SHORT).show();
			}
			if(myDialog!=null)
				myDialog.dismiss();
		}
	}

	private class ChangNameTask extends AsyncTask<String, String, String> {
		@Override
		 protected String doInBackground(String... params) {
			// params[0] is the list position as a decimal string and params[1] is the new name;
			// the request sends the uflId at that position.
			String str_url = UserMsgBean.url + "frequenLocation.do?method=mobileUpdatefreqlocation";
			JSONObject object = new JSONObject();
			try {
				int index = Integer.parseInt(params[0]);
				object.put("user_id", UserMsgBean.u_id);
				object.put("ufl_id", array_uflid[index]);
				object.put("frequen_name", params[1]);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");///解决中文乱码
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String str_result = EntityUtils.toString(httpResponse.getEntity());
					// A reply of "1" is treated as a name clash and leaves the local name alone.
					// Any other body with HTTP 200 counts as success and updates the name in
					// place, so the list can show it without reloading from the server.
					if(!str_result.equals("1"))
						array_uflName[index]=params[1];
					return str_result;
				}
			} catch (Exception e) {
			}
			// null means a non-200 status or an exception.
			return null;
		 }

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// null means the request failed, and the name was not changed.
			if(result==null){
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
			} else if(result.equals("1")){
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.location_has), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.location_succ), Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** 向后台提交删除常用位置，并重新加载位置列表 */
	private class DeteleTask extends AsyncTask <String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// On success the server returns the full updated list, in the same shape that
			// AnalysisJson parses. It is parsed in onPostExecute: replaced here, on the worker
			// thread, the arrays shrank under the attached list, whose next layout then asked
			// getView for a row that was gone.
			String str_url = UserMsgBean.url + "frequenLocation.do?method=mobileDelFrequen";
			try {
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				object.put("ufl_id", params[0]);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");///解决中文乱码
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String str_result = EntityUtils.toString(httpResponse.getEntity());
					new JSONObject(str_result).getJSONArray("list");
					return str_result;
				}
			} catch (Exception e) {}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-empty body carries the updated list: it is parsed, the statics are refreshed
			// through GetLocationTask, and the list and markers are redrawn the same way as after
			// the first load.
			if(!result.equals("")){
				try { AnalysisJson(result); } catch (JSONException e) { }
    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_deleteSucc), Toast.LENGTH_SHORT).show();
    			new GetLocationTask().execute(result);
    			if(array_uflid.length==0){
					//没收藏信息的时候
    				if(myDialog!=null)
    					myDialog.dismiss();
    				// The R.id.state panel was shown by the delete confirmation; it is hidden here
    				// before the early return, and again at the end of the method for the other
    				// paths.
    				LinearLayout ll = (LinearLayout) findViewById(R.id.state);
        			ll.setVisibility(View.GONE);
    				mapView.setVisibility(View.GONE);
    				((LinearLayout)findViewById(R.id.lin_locationList)).setVisibility(View.GONE);
    				((RelativeLayout)findViewById(R.id.rl_noData)).setVisibility(View.VISIBLE);
					return;
				}
				
				((RelativeLayout)findViewById(R.id.rl_noData)).setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.lin_locationList)).setVisibility(View.VISIBLE);
				list.setAdapter(adapter);
				List<OverItemInfo> listcoor = new ArrayList<OverItemInfo>();
				mapView.removeAllViews();
				mapController = mapView.getController();
				mapView.setBuiltInZoomControls(true);
				mapController.setZoom(13);
				List<PointInfo> listpop = new ArrayList<PointInfo>();
				PointInfo tp = null;
				InputStream inputStream = getResources().openRawResource(R.drawable.pointwhat);
				Bitmap bm_point = BitmapFactory.decodeStream(inputStream);
				try { inputStream.close(); } catch (IOException e) { }
				for (int i = 0; i < array_locaLat.length; i++) {
					Bitmap bp=bm_point.copy(Bitmap.Config.ARGB_8888, true);
					tp = new PointInfo(
							new GeoPoint((int) (Double.parseDouble(array_locaLat[i])* 1E6),(int) (Double.parseDouble(array_locaLot[i]) * 1E6)),
							drawMsg(bp, i+1), "", "");
					listpop.add(tp);
				}
				addOverlays(listpop);
				GeoPoint gp = new GeoPoint((int) (Double.parseDouble(array_locaLat[0]) * 1E6),(int) (Double.parseDouble(array_locaLot[0]) * 1E6));
				mapController.setCenter(gp);
			} else {
				// An empty result covers a non-200 status, a network error, and a body without a
				// "list" array.
				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_deleteFail), Toast.LENGTH_SHORT).show();
			}
			LinearLayout ll = (LinearLayout) findViewById(R.id.state);
			ll.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	/**
	 * Rows are addressed only by position into the activity's parallel arrays, which is why
	 * getItem returns null and getItemId returns 0. The holder field is reassigned on every
	 * getView call, so it holds the row being bound, not shared data.
	 */
	public class MyAdapter extends BaseAdapter {
		ViewHolder holder = null;
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return array_uflid.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				 holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.location_manage_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.iv_num = (ImageView) convertView.findViewById(R.id.iv_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The listener is set on every bind, so its captured position follows the row the
			// recycled view now shows.
			convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// The title is removed before setContentView, as requestWindowFeature must run
					// before content is set.
					final Dialog dialog = new Dialog(LocationManageActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
					dialog.setContentView(R.layout.location_click_list);
					dialog.show();
					Button btn_delete = (Button)dialog.findViewById(R.id.btn_delete);
	    			Button btn_canyin = (Button)dialog.findViewById(R.id.btn_canyin);
	    			Button btn_fushi = (Button)dialog.findViewById(R.id.btn_fushi);
	    			Button btn_fun = (Button)dialog.findViewById(R.id.btn_fun);
	    			Button btn_changName = (Button)dialog.findViewById(R.id.btn_changName);
	    			Button btn_cancle = (Button)dialog.findViewById(R.id.btn_cancle);
	    			btn_cancle.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					dialog.dismiss();
	    				}
	    			});
	    			
	    			btn_delete.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					dialog.dismiss();
	    					if(!hasInternet(LocationManageActivity.this)){
	    		    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
	    		    		} else {
	    		    			// The delete proceeds unless both coordinates match the current
	    		    			// point. Otherwise location_noDelete is shown.
	    		    			if (!(array_locaLat[position].equals(str_lat) && array_locaLot[position].equals(str_lot))){
	    		    				// Positive confirms: it shows the state panel and sends the
	    		    				// row's uflId, not its position, to DeteleTask; both buttons
	    		    				// clear myDialog so later dismiss calls skip this dialog.
	    		    				myDialog = new AlertDialog.Builder(LocationManageActivity.this)
	    		    	 			.setTitle(getResources().getString(R.string.tast_prompt))//提示框的标题
	    		    	 			.setMessage(getResources().getString(R.string.shake_deleteWarm)+array_uflName[position]+getResources().getString(R.string.shake_deleteWarm1))
	    		    	 			.setPositiveButton(getResources().getString(R.string.shake_sure), new DialogInterface.OnClickListener() {
		    		    	 			@Override
		    		    	 			public void onClick(DialogInterface dialog, int whichButton) {
		    		    	 				// setResult(RESULT_OK) only matters if this activity
		    		    	 				// was started for a result; it reports that a delete
		    		    	 				// was confirmed.
		    		    	 				setResult(RESULT_OK);
		    		    	 				LinearLayout ll = (LinearLayout) findViewById(R.id.state);
		    		    	        			ll.setVisibility(View.VISIBLE);
		    		    	        			new DeteleTask().execute(array_uflid[position]);
		    		    	 				myDialog = null;
		    		    	 			}
	    		    	 			}).setNegativeButton(getResources().getString(R.string.shake_cancle), new DialogInterface.OnClickListener() {
	    		    	 			@Override
	    		    	 			public void onClick(DialogInterface dialog, int whichButton) {
	    		    	 				myDialog = null;
	    		    	 			}
	    		    	 			}).show();
	    		    			} else {
	    		    				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.location_noDelete), Toast.LENGTH_SHORT).show();
	    		    			}
	    		    		}
	    				}
	    			});
	    			
	    			// locationFlag is set to position+1 to match the shifted UserMsgBean arrays
	    			// built by GetLocationTask, where slot 0 is the placeholder. This action opens
	    			// FreeListActivity; the next two store the same flags and close this screen
	    			// instead.
	    			btn_canyin.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					if(!hasInternet(LocationManageActivity.this)){
		    	    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
	    					} else {
	    						dialog.dismiss();
	    						UserMsgBean.locationFlag = position+1;
	    						UserMsgBean.isLocationToRound = true;
		    					Intent intent = new Intent();
		    					intent.setClass(LocationManageActivity.this, FreeListActivity.class);
		    					startActivity(intent);
	    					}
	    				}
	    			});
	    			
	    			btn_fushi.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					if(!hasInternet(LocationManageActivity.this)){
	    		    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
	    					} else {
	    						dialog.dismiss();
	    						UserMsgBean.locationFlag = position+1;
	    						UserMsgBean.isLocationToRound = true;
	    						finish();
	    					}
	    				}
	    			});
	    			
	    			btn_fun.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					if(!hasInternet(LocationManageActivity.this)){
	    		    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
	    					} else {
	    						dialog.dismiss();
	    						UserMsgBean.locationFlag = position+1;
	    						UserMsgBean.isLocationToRound = true;
	    						finish();
	    					}
	    				}
	    			});
	    			
	    			btn_changName.setOnClickListener(new OnClickListener(){
	    				@Override
	    				public void onClick(View arg0) {
	    					if(!hasInternet(LocationManageActivity.this)){
		    	    			Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
		    				} else {
		    					dialog.dismiss();
		    					// Renaming is refused for the current point by the same
		    					// exact-string coordinate test used for delete.
		    					if (!(array_locaLat[position].equals(str_lat) && array_locaLot[position].equals(str_lot))){
		    						final EditText input = new EditText(LocationManageActivity.this);
		    						input.setText(array_uflName[position]);
		    						input.selectAll();
		    						try{
		    						new AlertDialog.Builder(LocationManageActivity.this).setTitle(getResources().getString(R.string.location_iput))
		    			    		.setView(input)
		    			    		.setPositiveButton(R.string.shake_sure, new DialogInterface.OnClickListener() {
		    			    		public void onClick(DialogInterface dialog, int whichButton) {
		    			    			// Empty input only shows location_null. Other input has
		    			    			// its line breaks stripped by StringFilter before it is
		    			    			// sent with the row position.
		    			    			if(!input.getText().toString().equals("")&& input.getText().toString()!=null)
		    			    				new ChangNameTask().execute(position+"",StringFilter(input.getText().toString()));
		    			    			else
		    			    				Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.location_null), Toast.LENGTH_SHORT).show();
		    			    		}})
		    			    		.setNegativeButton(R.string.shake_cancle, null).create().show();
		    						} catch (Exception ex) {
		    							ex.printStackTrace();
		    						}
		    					} else {
		    						Toast.makeText(LocationManageActivity.this, getResources().getString(R.string.location_noChange), Toast.LENGTH_SHORT).show();
		    					}
		    				}
	    				}
	    			});
				}
			});

			///^^^^^^^^^^^^^^^^^^^^^^^^数字drawabuble^^^^^^^^^^^^^^^^^^^^^^^^^^^
			InputStream inputStream = getResources().openRawResource(R.drawable.pointwhat);
			Bitmap bp = BitmapFactory.decodeStream(inputStream);
			try { inputStream.close(); } catch (IOException e) { }
			bp=bp.copy(Bitmap.Config.ARGB_8888, true);
			bp = drawMsg(bp, position+1);
			holder.iv_num.setImageBitmap(bp);
			///^^^^^^^^^^^^^^^^^^^^^^^^数字drawabuble^^^^^^^^^^^^^^^^^^^^^^^^^^^
			holder.title.setText(array_uflName[position]);
			return convertView;
		}
	}
	/**
	 * Caches a row's number image and title so rebinding a recycled view needs no lookups.
	 */
	public final class ViewHolder{
		public ImageView iv_num;
		public TextView title;
	}

	/**
	 * 数组型overlays
	 */
	class InterestingLocations extends ItemizedOverlay {
		private Context mContext;
		private Drawable marker;
		private List<OverlayItem> locations = new ArrayList<OverlayItem>();
		List<OverItemInfo> mlist;
		@SuppressWarnings("deprecation")
		public InterestingLocations(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
			this.mContext = context;
			this.marker = defaultMarker;
		}

		public InterestingLocations(Drawable defaultMarker, Context context,
				List<OverItemInfo> listpoint) {
			// Builds one OverlayItem per OverItemInfo and then calls populate, which
			// ItemizedOverlay needs before it reads items through size and createItem.
			super(defaultMarker);
			this.mContext = context;
			mlist = listpoint;
			this.marker = defaultMarker;
			for (int i = 0; i < listpoint.size(); i++) {
				locations.add(new OverlayItem(listpoint.get(i).MgeoPoint,
						listpoint.get(i).Title, listpoint.get(i).Content));
			}
			populate();
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,boolean shadow) {
			// Always passes false for shadow, so no shadow pass is drawn whatever the map asks
			// for.
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}

		protected boolean onTap(int i) {
			// Returning true for every index consumes every tap on an item, with no further
			// action.
			return (true);
		}

		protected OverlayItem createItem(int i) {
			return (locations.get(i));
		}

		public int size() {
			return (locations.size());
		}
	}
}
