/*
 * Shows the user's recharge history one page at a time. GetRechargeRecordsTask posts the user id
 * and pageNo, reads countpage and the page number back into iCountPage and pageNo, and appends
 * that page's records to list. updateUi then adds views only for records not shown yet, which
 * iMsgNum tracks. The next-page row advances pageNo and runs the task again, and a failed fetch
 * steps pageNo back so the same page is requested next time.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.RechargeRecordsBean;
import com.zalribex.shakeBean.UserMsgBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class RechargeRecordsActivity extends Activity {
	ImageButton ib_back ; // 返回按钮
	private ProgressBar pb_more;
	private RelativeLayout rl_next; // 下一页按钮
	private TextView tv_noData; //没有数据
	
	/**
	 * Total number of pages as reported by the server; it stays 1 until the first reply.
	 */
	int iCountPage = 1;
	private int pageNo = 1;
	private AlertDialog myDialog = null;
	
	List list = new ArrayList();//存储充值记录
	/**
	 * Kept across calls so each updateUi draws only records added since the last call. For
	 * example, with 10 shown and list grown to 20, only items 10 to 19 are inflated.
	 */
	int iMsgNum = 0; //已显示的记录数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_records_activity);
		tv_noData=(TextView)findViewById(R.id.tv_noData);
		rl_next=(RelativeLayout)findViewById(R.id.rl_next);
		ib_back=(ImageButton)findViewById(R.id.ib_back);
		pb_more=(ProgressBar)findViewById(R.id.pb_more);
		pb_more.setVisibility(View.GONE);
		
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 下页
		rl_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Advance first, then undo if past the last page. With iCountPage 3 and pageNo 3,
				// a click makes 4, shows a toast and goes back to 3.
				pageNo++;
				if (pageNo <= iCountPage) {
					pb_more.setVisibility(View.VISIBLE);
					new GetRechargeRecordsTask().execute((String[]) null);
				} else {
					pageNo--;
					Toast.makeText(RechargeRecordsActivity.this, getResources().getString(R.string.shake_last),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Held as an AlertDialog. The first task's onPostExecute dismisses it, and later pages
		// call dismiss on it again.
		myDialog = ProgressDialog.show(RechargeRecordsActivity.this,
			      null, getResources().getString(R.string.shake_quick), true, true);
			  new GetRechargeRecordsTask().execute((String[]) null);
	};
	
	private void updateUi() {
		// 获取主布局文件的容器，即放置条目的容器
		LinearLayout recordList = (LinearLayout) findViewById(R.id.lin1);

		// 遍历集合，创建Item和内部的组件，并对应值
		for (; iMsgNum < list.size(); iMsgNum++) {
			RechargeRecordsBean rechargeRecordsBean = (RechargeRecordsBean) list.get(iMsgNum);

			RechargeRecordsActivity.ViewHolder holder = new RechargeRecordsActivity.ViewHolder();
			View layout = LayoutInflater.from(RechargeRecordsActivity.this).inflate(R.layout.recharge_records_list, null);
			holder.tv_content = (TextView) layout
					.findViewById(R.id.tv_content);
			holder.tv_content.setText(getResources().getString(R.string.payList_time)+":"+rechargeRecordsBean.getChargeStarttime()
					+","+getResources().getString(R.string.payList_money)+"："+rechargeRecordsBean.getChargeAmount()+"元");
			recordList.addView(layout);
		}
		// The no-data text depends on all records loaded so far, not only the latest page.
		if(list.size()==0){
			tv_noData.setVisibility(View.VISIBLE);
		}else{
			tv_noData.setVisibility(View.GONE);
		}
	}
	
	private class GetRechargeRecordsTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String str_url = UserMsgBean.url + "user.do?method=mobileRecharge";
			try {
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				object.put("pageno", pageNo+"");
				
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);

				// Connect and read each wait at most 20 seconds. A timeout is an IOException and
				// returns the timeout marker string.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);

				DefaultHttpClient client = new DefaultHttpClient(
						httpParameters);
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String s = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jo = new JSONObject(s);
					iCountPage = Integer.parseInt(jo.getString("countpage"));
					// The server's page number overwrites the local one.
					pageNo = Integer.parseInt(jo.getString("pageno"));

					JSONArray ja = jo.getJSONArray("all");
					// Records are collected in a separate list and added together, so a JSON error
					// partway through leaves list unchanged.
					List page = new ArrayList();//整页读完才加入list
					for (int i = 0; i < ja.length(); i++) {

						RechargeRecordsBean rechargeRecordsBean = new RechargeRecordsBean();
						JSONObject j_obj = ja.getJSONObject(i);
						rechargeRecordsBean.setChargeEndtime(j_obj
								.getString("charge_endtime"));
						rechargeRecordsBean.setChargeStarttime(j_obj
								.getString("charge_starttime"));
						rechargeRecordsBean.setChargeAmount(j_obj
								.getString("charge_amount"));
						page.add(rechargeRecordsBean);
					}
					list.addAll(page);

					return s;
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
			// An empty result stands for any failure other than an I/O error.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (myDialog != null) {
				myDialog.dismiss();
			}
			pb_more.setVisibility(View.GONE);
			// A timeout counts as a failure here, and it also passes the non-empty check below, so
			// the next-row visibility and updateUi still run.
			if (result.equals("") || result.equals("超时")) {
				if (pageNo > 1)
					pageNo--; // 下一页没取到，下次点击再取同一页
				Toast.makeText(RechargeRecordsActivity.this, getResources().getString(R.string.shake_fail),
						Toast.LENGTH_SHORT).show();
			}
			if (!result.equals("")) {
				// The next-page row is shown only while pages remain after the current one.
				if (pageNo < iCountPage)
					rl_next.setVisibility(View.VISIBLE);
				else
					rl_next.setVisibility(View.GONE);
				
				updateUi();
			}
		}
	}
	
	/**
	 * Holds the text view of one inflated row; a new holder is made for each record and none is
	 * kept.
	 */
	public final class ViewHolder {
		public TextView tv_content;
	}
}
