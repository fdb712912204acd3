/*
 * Shows the current user's items as a paged list fetched from the server, and lets the user
 * re-sort the list, open an item's detail screen, or delete an item with a long press. onCreate
 * wires the buttons and starts the first Task. Each Task posts pageNo and iFlag, then its
 * onPostExecute appends the page to list_goodsMsg and calls updateUi, which inflates rows only for
 * beans past iMsgNum. A sort change or an onResume reload resets pageNo, iMsgNum and the list
 * before starting a new Task. The static LINGQUBEAN and isThrow, together with UserMsgBean flags,
 * carry state between this screen and the detail screen.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.zalribex.pic.utils.DownloadImage;
import com.zalribex.pic.utils.DownloadImageMode;
import com.zalribex.shakeBean.LingQuBean;
import com.zalribex.shakeBean.UserMsgBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LingQuActivity extends Activity{

	private ProgressBar pb_more;
	/** 用于加载图片资源 */
	private DownloadImage downloadImage = new DownloadImage();
	private ImageButton ib_back = null;
	/**
	 * 1-based page last requested. It is rolled back when a later page fails to load or would run
	 * past iCountPage.
	 */
	private int pageNo = 1;
	private RelativeLayout rl_next = null;
	private TextView tv_sort = null;
	private RelativeLayout rl_sort = null;
	private String[] array_sort = null;
	private LinearLayout contentList = null;
	/**
	 * Count of beans in list_goodsMsg already turned into rows. updateUi starts from here and also
	 * uses the value as each row's view id.
	 */
	int iMsgNum = 0;
	/**
	 * Total pages from the last parsed response's countpage. It starts at 1 so the first page is
	 * always allowed.
	 */
	int iCountPage = 1;
	/**
	 * 1-based index into array_sort, sent as the request's flag; menu item 0 maps to flag 1.
	 */
	private int iFlag = 1;
	AlertDialog.Builder builder = null; 
	/**
	 * One progress dialog reference shared by both tasks; whichever onPostExecute runs dismisses
	 * the current one.
	 */
	private ProgressDialog myDialog = null;
	private AlertDialog DeleDialog = null;
	/**
	 * Badge of the row last opened, so onResume can reveal it after the detail screen reports a
	 * state change.
	 */
	public ImageView iv_temp = null;
	/** 长按删除的那一行, 删除成功后才隐藏 */
	private View v_dele = null;
	/**
	 * Set by a long press so the click delivered on release only clears the flag instead of
	 * opening the detail screen.
	 */
	Boolean isLongE = false;
	RelativeLayout mAdContainer;                                   //多盟广告
	DomobAdView mAdview320x50;
	
	/**
	 * Every bean loaded for the current sort, in page order. Reloads assign a new list rather than
	 * clearing this one, so a Task still running can tell its page belongs to a replaced list.
	 */
	List list_goodsMsg = new ArrayList();
	/**
	 * Bean of the row last opened; static so it outlives this screen's listeners, and onResume
	 * reads its state.
	 */
	public static LingQuBean LINGQUBEAN = null;
	/**
	 * When true, the next onResume reloads from page 1; onResume clears it afterwards.
	 */
	public static Boolean isThrow = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ling_qu_activity);
		
		array_sort = getResources().getStringArray(R.array.award_array_soft);
		
		contentList = (LinearLayout)findViewById(R.id.lin_goodInfo);
		rl_next = (RelativeLayout)findViewById(R.id.rl_next);
		pb_more = (ProgressBar)findViewById(R.id.pb_more);
		pb_more.setVisibility(View.GONE);
		tv_sort = (TextView)findViewById(R.id.tv_sort);
		rl_sort = (RelativeLayout)findViewById(R.id.rl_sort);
		
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		rl_sort.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!hasInternet(LingQuActivity.this)){
					Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else{
					// builder is nulled right after show, so this test always passes and each tap
					// builds and shows a fresh dialog.
					if(builder == null){
						builder = new AlertDialog.Builder(LingQuActivity.this); 
						builder.setTitle(getResources().getString(R.string.free_sort));
						builder.setItems(array_sort, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int item) {
								
								// Picking the sort already active does nothing. Any other pick
								// resets paging, clears the rows and fetches page 1 with the new
								// flag.
								if(item != (iFlag -1)){
									
									myDialog = ProgressDialog.show(LingQuActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
									tv_sort.setText(array_sort[item]);
									pageNo = 1;
									iFlag = item+1;
									iMsgNum =0;
									contentList.removeAllViews();
									// A new list, not clear(), so an older Task whose list_target
									// still points at the old list drops its page.
									list_goodsMsg = new ArrayList();
									new Task().execute((String[]) null);
								}
							}
						}).show();
					}
					builder = null;
				}
			}
		});
		
		rl_next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!hasInternet(LingQuActivity.this)){
					Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else{
					// Example: with iCountPage 3 and pageNo 3, pageNo becomes 4, fails the test
					// and drops back to 3 with the last-page toast.
					pageNo ++;
					if(pageNo <= iCountPage){
						pb_more.setVisibility(View.VISIBLE);
						new Task().execute((String[]) null);
					}else{
						pageNo--;
						Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_last), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// With a blank or "0" user id the screen closes without loading anything. Otherwise it
		// shows the progress dialog, fetches page 1 and adds the ad banner.
		if(UserMsgBean.u_id.equals("") || UserMsgBean.u_id.equals("0")){
			finish();
		}else{
			myDialog = ProgressDialog.show(this, null, getResources().getString(R.string.shake_quick), true, true);
			new Task().execute((String[]) null);
			douMeng();
		}
		
	}
	
	/**
	 * The banner container is made visible only when SHOW_BANNER is "1", but the ad view is
	 * created and added in every case. The listener only logs each ad event.
	 */
	public void douMeng(){
		mAdContainer = (RelativeLayout)findViewById(R.id.banner);
		if(UserMsgBean.SHOW_BANNER.equals("1")){
			mAdContainer.setVisibility(View.VISIBLE);
		}
		
		mAdview320x50 = new DomobAdView(this, UserMsgBean.str_duoMeng, "320x50");
		mAdview320x50.setKeyword("game");
		mAdview320x50.setUserGender("male");
		mAdview320x50.setUserBirthdayStr("2000-08-08");
		mAdview320x50.setUserPostcode("123456");
		mAdview320x50.setAdEventListener(new DomobAdEventListener() {
			
			@Override
			public void onDomobAdReturned(DomobAdView adView) {
				Log.i("DomobSDKDemo", "onDomobAdReturned");
				
			}
			
			@Override
			public void onDomobAdOverlayPresented(DomobAdView adView) {
				Log.i("DomobSDKDemo", "overlayPresented");
				
			}
			
			@Override
			public void onDomobAdOverlayDismissed(DomobAdView adView) {
				Log.i("DomobSDKDemo", "Overrided be dismissed");
				
			}
			
			@Override
			public void onDomobAdClicked(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "onDomobAdClicked");
				
			}
			
			@Override
			public void onDomobAdFailed(DomobAdView arg0, DomobAdManager.ErrorCode arg1) {
				Log.i("DomobSDKDemo", "onDomobAdFailed");
				
			}
			
			@Override
			public void onDomobLeaveApplication(DomobAdView arg0) {
				Log.i("DomobSDKDemo", "onDomobLeaveApplication");
				
			}
		});
		mAdContainer.addView(mAdview320x50);
	
	}
	
	public void updateUi(){
		
		// Renders only beans not yet shown, so after a page is appended, earlier rows are kept and
		// just the new ones are inflated.
		while((iMsgNum<list_goodsMsg.size())){
			final LingQuBean bean = (LingQuBean)list_goodsMsg.get(iMsgNum);
			final ViewHolder holder = new ViewHolder();
			final View layout = LayoutInflater.from(this).inflate(R.layout.ling_qu_list, null);
			layout.setId(iMsgNum);
			holder.tv_name = (TextView)layout.findViewById(R.id.tv_name);
			holder.tv_endTime = (TextView)layout.findViewById(R.id.tv_endTime);
			holder.tv_winningTime = (TextView)layout.findViewById(R.id.tv_winningTime);
			holder.tv_dis = (TextView)layout.findViewById(R.id.tv_dis);
			holder.iv_goodImg = (ImageView)layout.findViewById(R.id.iv_goodImg);
			holder.iv_isLingQu = (ImageView)layout.findViewById(R.id.iv_isLingQu);
			
			holder.tv_name.setText(bean.getName());
			holder.tv_endTime.setText(getResources().getString(R.string.individual_endTime) + "：" + bean.getExprictTime());
			holder.tv_winningTime.setText(getResources().getString(R.string.award_time) + "：" + bean.getSendTime());
			String str_state;
			SpannableString ss;
			// State "1" and "0" colour the text from character 5 to the end, in blue and red. Any
			// other state shows the expired badge image and colours the whole text black.
			if(bean.getState().equals("1")){
				holder.iv_isLingQu.setVisibility(View.VISIBLE);
				str_state = getResources().getString(R.string.award_get);
				ss = new SpannableString(str_state);
				ss.setSpan(new ForegroundColorSpan(Color.BLUE), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if(bean.getState().equals("0")){
				str_state = getResources().getString(R.string.award_no);
				ss = new SpannableString(str_state);
				ss.setSpan(new ForegroundColorSpan(Color.RED), 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else{
				holder.iv_isLingQu.setVisibility(View.VISIBLE);
				holder.iv_isLingQu.setImageResource(R.drawable.exprire_time);
				str_state = getResources().getString(R.string.award_ex);
				ss = new SpannableString(str_state);
				ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			((TextView)layout.findViewById(R.id.btn_state)).setText(ss);
			holder.tv_dis.setText(bean.getShopName());
			
			layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The click that follows a long press lands here with isLongE still set; it is
					// swallowed once and the flag reset.
					if(isLongE){
						isLongE = false;
					}else{
						// The badge and bean are stored before the detail screen starts so
						// onResume can update this row when the user returns.
						iv_temp = holder.iv_isLingQu;
						LINGQUBEAN = bean;
						Intent intent = new Intent();
						intent.setClass(LingQuActivity.this, LingQuDefActivity.class);
						startActivity(intent);
					}
					
				}
			});
			
			layout.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					// Returning false below leaves the event unconsumed, so a click still follows
					// on release; isLongE makes that click a no-op.
					isLongE = true;
					
					DeleDialog = new AlertDialog.Builder(LingQuActivity.this).setTitle(getResources().getString(R.string.tast_prompt)).setMessage(getResources().getString(R.string.shake_deleteWarm) + holder.tv_name.getText().toString() + getResources().getString(R.string.shake_deleteWarm1))
						.setPositiveButton(getResources().getString(R.string.shake_sure), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	// Once the server deletes it the row is hidden, not removed, so
					    	// list_goodsMsg and iMsgNum still count it.
					    	setResult(RESULT_OK);
					    	myDialog = ProgressDialog.show(LingQuActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
					    	new DeteleTask().execute(bean.getId());
					    	// DeteleTask's onPostExecute runs on the UI thread after this handler
					    	// returns, so v_dele is set before it is read.
					    	v_dele = layout;
					     }
					    })
					    .setNegativeButton(getResources().getString(R.string.shake_cancle), new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
					        	 
					        	 // Cancel only drops the reference; no dialog was shown for this
					        	 // path.
					        	 myDialog = null;
					        	 
					         }
					     })
					    .show();
					
					return false;
				} 
			});
			
			// The image URL is the server base plus "uploadimg/" plus the bean's path. Both
			// callbacks keep the current image when the bitmap is null.
			downloadImage.addTask(UserMsgBean.url + "uploadimg/" + bean.getPath(),holder.iv_goodImg ,new DownloadImage.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
					if (imageBitmap != null) {
							holder.iv_goodImg.setImageBitmap(imageBitmap);
					}
				}
				
				@Override
				public void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag) {
					if (imageBitmap != null) {
							holder.iv_goodImg.setImageBitmap(imageBitmap);
					}
					
				}
			});
			
			downloadImage.doTask();

			contentList.addView(layout);
			iMsgNum++;
		}
		
		// An empty list, for example after a sort whose page came back with no items, shows the
		// no-data panel; otherwise the panel is hidden.
		if(list_goodsMsg.size() == 0){
			
			RelativeLayout rl_noData = (RelativeLayout)findViewById(R.id.rl_noData);
			rl_noData.setVisibility(View.VISIBLE);
			if(isFinishing()){
				
			}
			
		} else{
			
			RelativeLayout rl_noData = (RelativeLayout)findViewById(R.id.rl_noData);
			rl_noData.setVisibility(View.GONE);
			
		}
		
	}
	
	public final class ViewHolder{
		public TextView tv_name ;
		public TextView tv_endTime ;
		public TextView tv_winningTime ;
		public TextView tv_dis ;
		public ImageView iv_goodImg;
		public ImageView iv_isLingQu;
	}
	
	@Override
	protected void onResume() {
		
		// Set when the detail screen changes an item's state. The stored badge is revealed only if
		// the bean's state is now "1".
		if(UserMsgBean.isChangeState){
			if(LINGQUBEAN.getState().equals("1")){
				iv_temp.setVisibility(View.VISIBLE);
			}
		}
		
		// A requested reload restarts from page 1 with a fresh list, as a sort change does but
		// keeping the current sort.
		if(isThrow){
			pageNo = 1;
			iMsgNum = 0;
			contentList.removeAllViews();
			list_goodsMsg = new ArrayList();
			new Task().execute((String[]) null);
		}
		
		// Both flags are cleared on every resume so a change is acted on once.
		isThrow = false;
		UserMsgBean.isChangeState = false;
		super.onResume();
	}

	/**
	 * True as soon as any network reports CONNECTED. It is false when there is no
	 * ConnectivityManager or no network info.
	 */
	public boolean hasInternet(Activity activity) {
		boolean hasInternet = false;
		ConnectivityManager cmg = (ConnectivityManager) activity
				.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		if (cmg != null) {
			NetworkInfo[] networkInfos = cmg.getAllNetworkInfo();
			if (networkInfos != null) {
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						hasInternet = true;
						break;
					}
				}
			}
		}
		return hasInternet;
	}

	/**
	 * Task fetches one page for the current pageNo and iFlag and keeps its beans, which
	 * onPostExecute appends to list_goodsMsg unless a sort change or reload replaced that list
	 * meanwhile. It returns the raw body, or "" on a non-200 status or any exception.
	 */
	private class Task extends AsyncTask<String, String, String>{
		
		/**
		 * Beans parsed for this request only. They join list_goodsMsg in onPostExecute, never from
		 * the background thread.
		 */
		private List list_page = new ArrayList();
		/**
		 * Captured when the task is created, so it is the list that was current when the request
		 * started.
		 */
		private List list_target = list_goodsMsg;
		
		@Override
		protected String doInBackground(String... params) {
			
			String str_url = UserMsgBean.url + "user.do?method=mobileGiftCollection";
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", UserMsgBean.u_id);
				object.put("lat", UserMsgBean.lat);
				object.put("longt", UserMsgBean.lot);
				// pageno goes as a string, flag as a number.
				object.put("pageno", pageNo+"");
				object.put("flag",iFlag);

				StringEntity se = new StringEntity(object.toString(),
						"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String str_msg = EntityUtils.toString(response.getEntity());
					
					JSONObject obj = new JSONObject(str_msg);
					// iCountPage is updated here, on the background thread, before the items are
					// read, so it changes even if a later item fails to parse.
					iCountPage = Integer.parseInt(obj.getString("countpage"));
							
					JSONArray ja = obj.getJSONArray("allMessage");
					
					// A missing key in any item throws, and the whole page is then reported as a
					// failure with an empty result.
					for(int i = 0; i<ja.length(); i++){
						JSONObject j_obj = ja.getJSONObject(i);
						LingQuBean lingQuBean = new LingQuBean();
						lingQuBean.setDis(j_obj.getString("sg_distinct"));
						lingQuBean.setName(j_obj.getString("sg_oname"));
						lingQuBean.setShopName(j_obj.getString("sg_shopname"));
						lingQuBean.setPath(j_obj.getString("sg_ofilepath"));
						lingQuBean.setShopLogo(j_obj.getString("sg_bafilepath"));
						lingQuBean.setExprictTime(j_obj.getString("sg_exprietime"));
						lingQuBean.setSendTime(j_obj.getString("sg_sendtime"));
						lingQuBean.setState(j_obj.getString("sg_status"));
						lingQuBean.setTel(j_obj.getString("sg_otel"));
						lingQuBean.setAddr(j_obj.getString("sg_oaddress"));
						lingQuBean.setDiscription(j_obj.getString("sg_odescirpt"));
						lingQuBean.setAid(j_obj.getString("sg_aid"));
						lingQuBean.setId(j_obj.getString("sg_id"));
						lingQuBean.setLat(j_obj.getString("sg_lat"));
						lingQuBean.setLot(j_obj.getString("sg_longt"));
						lingQuBean.setOid(j_obj.getString("o_id"));
						lingQuBean.setQqWeiBo("@"+j_obj.getString("business_qqweibo"));
						lingQuBean.setSinaWeiBo("@"+j_obj.getString("business_weibo"));
						
						list_page.add(lingQuBean);
					}
					
					return str_msg;
				} else {
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every path out of the catch returns an empty string.
				try {
					return "";
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return "";
			}

		}
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			pb_more.setVisibility(View.GONE);
			
			// A page of a replaced list is dropped. On an empty result the list and the next button
			// are left untouched and the page is asked again on the next tap. The progress dialog
			// below is still dismissed.
			if(list_target != list_goodsMsg){
			}else if((result == "") || result.equals("")){
				// Example: a failed request for page 3 sets pageNo back to 2, so the next tap asks
				// for page 3 again; page 1 stays 1.
				if(pageNo > 1){
					pageNo--;
				}
				Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
			}else{
				list_goodsMsg.addAll(list_page);
				
				// The next-page button is shown only while more pages remain. Example: pageNo 2 of
				// countpage 2 hides it.
				if(pageNo < iCountPage){
					rl_next.setVisibility(View.VISIBLE);
				} else {
					rl_next.setVisibility(View.GONE);
				}
				
				// Renders the beans just appended, starting at iMsgNum.
				updateUi();
			}
			
			if(myDialog!=null){
				myDialog.dismiss();
			}
		
		}
		}
	
	/**
	 * Asks the server to delete one item by its sg_id, passed as the only parameter. Any non-empty
	 * 200 body counts as success; a non-200 status or any exception returns an empty string.
	 */
	private class DeteleTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String str_url = UserMsgBean.url
					+ "user.do?method=mobileDeleteSuccessInfor";

			try {

				JSONObject object = new JSONObject();
				object.put("sg_id", params[0]);
				StringEntity se = new StringEntity(object.toString(),
						"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpost);

				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			
			if(myDialog!=null){
				myDialog.dismiss();
			}
			
			// On success the pressed row is hidden. If more pages remain, the next one is fetched
			// and appended under its own progress dialog. Example: pageNo 1 of 3 becomes 2.
			if(!result.equals("")){
				v_dele.setVisibility(View.GONE);
				
				if(pageNo < iCountPage){
					myDialog = ProgressDialog.show(LingQuActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
					pageNo = pageNo + 1;
					new Task().execute((String[]) null);
				}
				
				Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_deleteSucc), Toast.LENGTH_SHORT).show();
			}else{
				// On failure the row stays visible and paging is unchanged.
				Toast.makeText(LingQuActivity.this, getResources().getString(R.string.shake_deleteFail), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
