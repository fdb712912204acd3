/*
 * Shows a paged list of prize winners for the activity whose id arrives in the intent extra
 * "a_id", plus a banner ad. onCreate wires the views, opens a progress dialog and starts
 * GetWinnersTask for page 1. The task posts a JSON request off the UI thread, appends the parsed
 * WinnerBean entries to the shared list and overwrites iCountPage. Its onPostExecute runs on the
 * UI thread: it updates the counters and the next-page row, then calls drawUi, which draws only
 * entries not drawn yet. Each page's rows therefore appear below the earlier ones, and tapping the
 * next-page row raises pageNo and starts another task.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager.ErrorCode;
import cn.domob.android.ads.DomobAdView;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeBean.WinnerBean;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领奖名单页面
 */
public class LingQuWinnerActivity extends Activity{
	
	private LinearLayout  contentList  =  null ;
	private ImageButton ib_back=null;
	private RelativeLayout rl_next=null;
	/**
	 * Holds the winners of every page fetched so far and is never cleared; the background task
	 * appends to it and drawUi reads it from drawIndex onward.
	 */
	private List list=new ArrayList();
	private TextView tv_title=null;
	private TextView tv_noData=null;
	private TextView tv_winnerId=null;
	private TextView tv_time=null;
	private TextView tv_say=null;
	private TextView tv_say1=null;
	private ProgressBar pb_more;
	/**
	 * Index of the first list entry not yet drawn. Example: page 1 adds 10 entries, drawUi draws
	 * 0..9 and leaves drawIndex at 10, then page 2 adds 10 more and only entries 10..19 are drawn.
	 */
	int drawIndex=0;
	private int pageNo=1;//当前页码  
	/**
	 * Replaced by the "countpage" value of each successful response; until the first response
	 * arrives it stays 1, so a tap on the next-page row is rolled back.
	 */
	int iCountPage=1; //总页数
	private ProgressDialog myDialog = null;
	/**
	 * Stays "0" when the intent carries no extras; otherwise it takes the "a_id" extra.
	 */
	String str_aid="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ling_qu_people_list);
		Bundle b = this.getIntent().getExtras();
		if(b!=null)
		str_aid=b.getString("a_id");
		ib_back=(ImageButton) findViewById(R.id.ib_back);
		
		tv_say=(TextView) findViewById(R.id.tv_say);
		tv_say1=(TextView) findViewById(R.id.tv_say1);
		
		tv_winnerId=(TextView) findViewById(R.id.tv_winnerId);
		tv_winnerId.setText("领奖者ID");
		
		tv_time=(TextView) findViewById(R.id.tv_time);
		tv_time.setText("领奖时间");
		
		contentList = (LinearLayout) findViewById(R.id.lin1);
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("领奖名单");
		
		tv_noData=(TextView) findViewById(R.id.tv_noData);
		rl_next=(RelativeLayout) findViewById(R.id.rl_next);
		
		pb_more=(ProgressBar) findViewById(R.id.pb_more);
		pb_more.setVisibility(View.GONE);
		
		rl_next.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// The page is advanced before the bound check and rolled back below when past the
				// end, so pageNo never passes iCountPage. With iCountPage=3 and pageNo=3, it
				// goes to 4 and back to 3, and a toast is shown.
				pageNo++ ;
				if(pageNo<=iCountPage){
					pb_more.setVisibility(View.VISIBLE);
					new GetWinnersTask().execute();
				}
				else {
					pageNo-- ;
					Toast.makeText(LingQuWinnerActivity.this, 
							"最后 一页", Toast.LENGTH_SHORT).show();
				}
 
				
			}
		});
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The dialog is indeterminate and can be cancelled by the user; the first task's
		// onPostExecute dismisses it.
		myDialog = ProgressDialog.show(LingQuWinnerActivity.this, null, "马上就好，马上就好...", true, true);
		// Any exception thrown while starting the first task is swallowed, leaving the dialog
		// open.
		try {
			new GetWinnersTask().execute();
		} catch (Exception e) {
		}
		
		douMeng();
		
	}
	
	DomobAdView mAdview320x50;
	RelativeLayout mAdContainer;
	
	/**
	 * Makes the banner container visible only when UserMsgBean.SHOW_BANNER equals "1", but it
	 * creates the 320x50 ad view and adds it to the container either way.
	 */
	public void douMeng(){
		mAdContainer = (RelativeLayout) findViewById(R.id.banner);
		if(UserMsgBean.SHOW_BANNER.equals("1")){
			mAdContainer.setVisibility(View.VISIBLE);
		}
		// Create an ad
		mAdview320x50 = new DomobAdView(this, UserMsgBean.str_duoMeng, "320x50");
		
        // The keyword and user attributes given to the ad view are fixed literals, not values of
        // the current user.
        mAdview320x50.setKeyword("game");
        mAdview320x50.setUserGender("male");
        mAdview320x50.setUserBirthdayStr("2000-08-08");
        mAdview320x50.setUserPostcode("123456");

        // Every callback only writes a log line; no ad event changes the screen.
        mAdview320x50.setAdEventListener(new DomobAdEventListener() {

			@Override
			public void onDomobAdReturned(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "onDomobAdReturned");

			}

			@Override
			public void onDomobAdOverlayPresented(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "overlayPresented");
			}

			@Override
			public void onDomobAdOverlayDismissed(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "Overrided be dismissed");
			}

			@Override
			public void onDomobAdClicked(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "onDomobAdClicked");

			}

			@Override
			public void onDomobAdFailed(DomobAdView arg0, ErrorCode arg1) {
				Log.i("DomobSDKDemo", "onDomobAdFailed");

			}

			@Override
			public void onDomobLeaveApplication(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "onDomobLeaveApplication");

			}

		});

		mAdContainer.addView(mAdview320x50);
	}

	/**
	 * Inflates one row per undrawn entry, gives the row view the entry's index as its id and
	 * appends it to contentList. The ID is masked: one with fewer than 3 characters loses its last
	 * character for "*", any longer one loses its last two for "**". Example: "abcde" becomes
	 * "abc**" and "ab" becomes "a*". An empty or null ID throws, the exception is caught, and that
	 * row keeps the layout's default ID text.
	 */
	private  void drawUi(){
		
		
		
		// The loop has no update clause; drawIndex is advanced at the end of the body and stays at
		// list.size() for the next call.
		for (;drawIndex < list.size();) {
			WinnerBean winnerBean=(WinnerBean)list.get(drawIndex);
			
		    ViewHolder holder = new ViewHolder(); 
			View   view   =LayoutInflater.from(this).inflate(R.layout.ling_qu_list_list, null);
			view.setId(drawIndex);
			holder.tv_ID = (TextView)view.findViewById(R.id.tv_ID);
			holder.tv_time= (TextView)view.findViewById(R.id.tv_time);
		
			 
				try {
					if(winnerBean.getID().length()<3){
						holder.tv_ID.setText(winnerBean.getID().subSequence(0, winnerBean.getID().length()-1) + "*");
					}else{
						
						holder.tv_ID.setText(winnerBean.getID().subSequence(0, winnerBean.getID().length()-2) + "**");
					}
					
				} catch (Exception e) {}
				
			
			holder.tv_time.setText(winnerBean.getTime());
			contentList.addView(view);
			
			
			drawIndex++;
		}
		// The list only grows, so once any winner has been drawn the no-data label stays hidden.
		if(list.size()==0)
			tv_noData.setVisibility(View.VISIBLE);
			else
			tv_noData.setVisibility(View.GONE);
		
	}
	/**
	 * Its count fields start at "0" and are set from the response in doInBackground; onPostExecute
	 * shows them.
	 */
	private class   GetWinnersTask   extends   AsyncTask<String, String, String>{
		String str_otherCount="0";
		String str_count="0";
		/** The page this task fetches, fixed when the task is made. */
		int page=pageNo;
		@Override
		protected String doInBackground(String... params) {
			String   str_url   =   UserMsgBean.url +  "user.do?method=mobileStatusSuccess";
			try {

				JSONObject data = new JSONObject();
				// The page number goes to the server as a string, together with the activity id.
				data.put("pageno", page+"");
				data.put("a_id", str_aid);
				StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				// 设置连接超时时间 
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				 // Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data. 
				// 设置socket超时时间 
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				// Turns off Nagle's algorithm, so the small request body is sent without waiting
				// to fill a packet.
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// 执行HttpClient对象的execute()方法发出HttpPost请求，返回HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpost);
				// 若状态码为200，HttpResonse响应成功,获得响应的消息对象
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());// 获得响应信息
					JSONObject   jsonobj   =   new   JSONObject(strResult);   
					
					// Written on the background thread and read on the UI thread by the click
					// handler and by onPostExecute.
					iCountPage=Integer.parseInt(jsonobj.getString("countpage"));
					JSONArray   ja=jsonobj.getJSONArray("all");
					str_otherCount= jsonobj.getString("notreceivecount");
					str_count=jsonobj.getString("count");
					// Each element of "all" becomes one WinnerBean holding the nickname and
					// success time, appended in server order.
					for (int i = 0; i < ja.length(); i++) {
						JSONObject j_obj=ja.getJSONObject(i);
						WinnerBean  winnerBean=new WinnerBean();
						winnerBean.setID(j_obj.getString("success_nickname"));
						winnerBean.setTime(j_obj.getString("success_time"));
						list.add(winnerBean);
						
					}   
					// A non-empty return marks success for onPostExecute; a status other than 200
					// skips this and falls through to "".
					return strResult;
					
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
			// Every failure path ends here with "", which onPostExecute treats as failure.
			return "";
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (myDialog != null) {
				myDialog.dismiss();
			}
			pb_more.setVisibility(View.GONE);	
			// On failure the counters, the next-page row and the drawn rows are all left as they
			// were, and the page steps back so the next tap asks for the failed page again.
			if(!result.equals("")){
				// Compares the field pageNo with the new page count. Example: iCountPage=3 shows
				// the row while pageNo is 1 or 2 and hides it at 3.
				if(pageNo<iCountPage){
					rl_next.setVisibility(View.VISIBLE);
				}else{
					rl_next.setVisibility(View.GONE);
				}
				// Html.fromHtml renders the font tag, so each count appears in red inside the
				// sentence.
				tv_say.setText(Html.fromHtml("已经有<font color=#ff0000>"+str_count+"</font>人领取了奖品,"));
				tv_say1.setText(Html.fromHtml("还有<font color=#ff0000>"+str_otherCount+"</font>人尚未领取"));
				drawUi();
			}else{
				pageNo--;
			}
		
		}

	}
	/**
	 * Groups the two text views of one drawn row; drawUi fills a new holder for every row.
	 */
	public final class ViewHolder {
		public TextView  tv_ID;
		public TextView  tv_time;
		
	 
	}
	
}
