/*
 * Lets the user search a place by keyword, centre the map on the first match, name it and save it
 * as a frequent location for the logged-in user. search uses the callback Geocoder API on API 33
 * and later, or a background SearchTask before that. Both paths end in showAddress on the main
 * thread, which dismisses the progress dialog and stores the match in address. Saving needs that
 * stored address: SendTask posts its coordinates with the name and user id, and on success sets
 * UserMsgBean.isAddLocation and closes the screen.
 */
package com.zalribex.shakeFree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.zalribex.shakeBean.UserMsgBean;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 从地图添加常用地点: 按关键字查找地点, 地图移到第一个结果, 命名后保存
 */
public class AddLocationAcitity extends MapActivity {
	private MapView mapView;
	private EditText et_addr;
	private EditText et_name;
	/**
	 * Shared by search and save; each click replaces it with a new progress dialog, and whichever
	 * result arrives next dismisses the one stored at that moment.
	 */
	private Dialog myDialog = null;
	/** 查找地址用 */
	Geocoder geocoder;
	/** 查找到的地点, 保存时用它的坐标 */
	private Address address = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_location_activity);
		mapView = (MapView) findViewById(R.id.mapview);
		et_addr = (EditText) findViewById(R.id.et_addr);
		et_name = (EditText) findViewById(R.id.et_name);
		geocoder = new Geocoder(this);
		mapView.setBuiltInZoomControls(true);
		// The map then centres on the stored position unless lat still holds the default "0.1".
		// Degrees are multiplied into the integer microdegrees GeoPoint takes, so 31.2 becomes
		// 31200000.
		mapView.getController().setZoom(13);
		// 先显示当前位置
		if (!UserMsgBean.lat.equals("0.1"))
			mapView.getController().setCenter(new GeoPoint((int) (Double.parseDouble(UserMsgBean.lat) * 1E6), (int) (Double.parseDouble(UserMsgBean.lot) * 1E6)));

		((ImageButton) findViewById(R.id.ib_back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.btn_search)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = et_addr.getText().toString().trim();
				// An empty keyword after trimming only warns; no dialog is shown, so nothing needs
				// dismissing.
				if (keyword.equals("")) {
					Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocation_warmKeyWord), Toast.LENGTH_SHORT).show();
				} else {
					// Cancelable lets Back close the dialog, but the lookup keeps running and
					// showAddress still fills in the result.
					myDialog = ProgressDialog.show(AddLocationAcitity.this, null, getResources().getString(R.string.shake_quick), true, true);
					search(keyword);
				}
			}
		});

		((Button) findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				// address is set only by a successful search, so saving is refused until one has
				// found a place; the suggested name can still be edited.
				if (address == null) {
					Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocation_warn), Toast.LENGTH_SHORT).show();
				} else if (name.equals("")) {
					Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocationDialog_nickIsNotNull), Toast.LENGTH_SHORT).show();
				} else {
					myDialog = ProgressDialog.show(AddLocationAcitity.this, null, getResources().getString(R.string.shake_quick), true, true);
					// The typed name is the only parameter; the coordinates are read from address
					// on the worker thread.
					new SendTask().execute(name);
				}
			}
		});
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/** 查找地名: API 33 起用回调形式, 更早的系统在后台线程用阻塞形式 */
	private void search(String keyword) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// maxResults is 1 because only the first match is ever used.
			geocoder.getFromLocationName(keyword, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(final List<Address> addresses) {
					// The listener is not run on the UI thread, so the result is moved there
					// before views are touched.
					runOnUiThread(new Runnable() {
						public void run() {
							showAddress(addresses);
						}
					});
				}

				@Override
				public void onError(String errorMessage) {
					runOnUiThread(new Runnable() {
						public void run() {
							// An error is shown the same way as finding nothing.
							showAddress(null);
						}
					});
				}
			});
		} else {
			new SearchTask().execute(keyword);
		}
	}

	/** 第一个结果: 地图居中, 填入名称 */
	private void showAddress(List<Address> addresses) {
		if (myDialog != null)
			myDialog.dismiss();
		if (addresses == null || addresses.isEmpty()) {
			Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocation_noFind), Toast.LENGTH_SHORT).show();
			return;
		}
		// Replaces any earlier match, so a save uses the latest successful search; a search that
		// finds nothing returns above and keeps the previous match.
		address = addresses.get(0);
		// The feature name is preferred, then the first address line; if both are null the name
		// field is cleared.
		String name = address.getFeatureName();
		if (name == null)
			name = address.getAddressLine(0);
		// Example: latitude 39.9 becomes 39900000; the int cast truncates toward zero.
		GeoPoint gp = new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));
		mapView.getController().setCenter(gp);
		et_name.setText(name);
	}

	private class SearchTask extends AsyncTask<String, String, List<Address>> {
		@Override
		protected List<Address> doInBackground(String... params) {
			try {
				// Blocking lookup, hence the background thread; any exception, such as having no
				// network, becomes null and is shown as not found.
				return geocoder.getFromLocationName(params[0], 1);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			showAddress(result);
		}
	}

	/** 保存查找到的地点 */
	private class SendTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String str_url = UserMsgBean.url + "frequenLocation.do?method=mobileAddFrequen";
			try {
				JSONObject object = new JSONObject();
				object.put("addressname", params[0]);
				object.put("lat", String.valueOf(address.getLatitude()));
				object.put("lot", String.valueOf(address.getLongitude()));
				object.put("user_id", UserMsgBean.u_id);
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(new StringEntity(object.toString(), "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpost);
				// Only a 200 reply whose body parses as a JSON object counts as saved; any other
				// status, an exception or an unparsable body leaves the empty string.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String str_result = EntityUtils.toString(httpResponse.getEntity());
					new JSONObject(str_result);// 返回 {uflId} 才算成功
					return str_result;
				}
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (myDialog != null)
				myDialog.dismiss();
			// The empty string is the only failure signal from doInBackground.
			if (!result.equals("")) {
				UserMsgBean.isAddLocation = true;
				Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocation_saveSucc), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(AddLocationAcitity.this, getResources().getString(R.string.addLocation_saveFail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
