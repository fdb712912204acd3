/*
 * Lets the user save the current coordinates under a name, or leave for one of two other screens
 * to add a location. The save button opens a text prompt. A non-empty name shows a progress
 * dialog, kept in myDialog, and starts SendTask. SendTask posts the name, the coordinates held in
 * UserMsgBean and the user id as JSON. When the task ends it closes myDialog, shows a success or
 * failure toast, sets UserMsgBean.isAddLocation on success and always finishes the activity.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddLocationDialog extends Activity{
	
	private Button btn_saveHere=null;
	private Button btn_addFromList=null;
	private Button btn_addFromMap=null;
	private Button btn_cancle=null;
	/**
	 * Set by the save prompt before SendTask starts and dismissed in onPostExecute, so it is the
	 * one link between the click handler and the task.
	 */
	private Dialog myDialog=null;
	private int i_score=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_addr_dialog);
		
		btn_saveHere=(Button) findViewById(R.id.btn_saveHere);
		btn_addFromList=(Button) findViewById(R.id.btn_addFromList);
		btn_addFromMap=(Button) findViewById(R.id.btn_addFromMap);
		btn_cancle=(Button) findViewById(R.id.btn_cancle);
		
		btn_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddLocationDialog.this.finish();
			}
		});
		
		btn_saveHere.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The field is built fresh on each click, so each prompt starts empty.
				final EditText input=new EditText(AddLocationDialog.this);
				input.setHint(getResources().getString(R.string.addLocationDialog_hint));
				input.selectAll();
				try {
					
					new AlertDialog.Builder(AddLocationDialog.this)
						.setTitle(getResources().getString(R.string.addLocationDialog_hint))
						.setView(input)
						.setPositiveButton(R.string.shake_sure, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
									// Only empty text is rejected here; the check uses the
									// untrimmed text, while the value sent on the next lines is
									// trimmed.
									if(input.getText().toString().equals("")||input.getText().toString()==null){
										Toast.makeText(AddLocationDialog.this, getResources().getString(R.string.addLocationDialog_nickIsNotNull), Toast.LENGTH_SHORT).show();
									}else{
										// Indeterminate and cancelable by the user; cancelling
										// only hides it, the task still runs and still finishes
										// the activity when it ends.
										myDialog=ProgressDialog.show(AddLocationDialog.this, null, getResources().getString(R.string.shake_quick), true,true);
										new SendTask().execute(input.getEditableText().toString().trim());
										dialog.dismiss();
								}
							}
						})
						.setNegativeButton(R.string.shake_cancle, null).create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_addFromList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(AddLocationDialog.this, LocationListActivity.class);
				AddLocationDialog.this.startActivity(intent);
				// Finishing right after startActivity closes this chooser, so it is not left
				// beneath the list screen.
				AddLocationDialog.this.finish();
			}
		});
		
		btn_addFromMap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(AddLocationDialog.this, AddLocationAcitity.class);
				AddLocationDialog.this.startActivity(intent);
				AddLocationDialog.this.finish();
			}
		});
	}
	
	/**
	 * Runs the save off the UI thread; doInBackground returns the server body on success and "" on
	 * any failure, and onPostExecute treats "" as the only failure signal.
	 */
	private class SendTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... str) {
			String str_url=UserMsgBean.url+"frequenLocation.do?method=mobileAddFrequen";
			JSONObject object=new JSONObject();
			try {
				String lat=UserMsgBean.STR_LAT;
				String lot=UserMsgBean.STR_LOT;
				// Coordinates longer than the limit are cut to six digits after the point:
				// "12.3456789012" has its point at index 2, so substring(0, 9) gives "12.345678".
				// If a long value has fewer than six decimals, the end index passes its length and
				// the throw lands in the catch below, giving "".
				if(UserMsgBean.STR_LAT.length()>9){
				lat=lat.substring(0, lat.indexOf(".")+7);
				}
				// The longitude limit is 10 rather than 9, but the cut is the same six decimals
				// after the point.
				if(UserMsgBean.STR_LOT.length()>10){
					lot=lot.substring(0, lot.indexOf(".")+7);
				}
				object.put("addressname", str[0]);
				object.put("lat", lat);
				object.put("lot", lot);
				object.put("user_id", UserMsgBean.u_id);
				StringEntity se=new StringEntity(object.toString(),"UTF-8");
				HttpPost httpost=new HttpPost(str_url);
				httpost.setEntity(se);
				HttpClient httpclient=new DefaultHttpClient();
				HttpResponse httpResponse=httpclient.execute(httpost);
				// Any status other than 200 falls through to the empty-string result.
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String strResult=EntityUtils.toString(httpResponse.getEntity());
					// Parsed only to check that the body is JSON; a non-JSON body throws and is
					// reported as failure.
					new JSONObject(strResult);
					return strResult;
				}
			} catch (Exception e) {
			}
			
			// Reached on a non-200 status or after any exception, which the empty catch swallows.
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(myDialog!=null){
				myDialog.dismiss();
			}
			
			if(!result.equals("")){
				Toast.makeText(AddLocationDialog.this, getResources().getString(R.string.addLocation_saveSucc), Toast.LENGTH_SHORT).show();
				// A shared static flag, set only when the server answered 200 with a JSON body.
				UserMsgBean.isAddLocation=true;
			}else{
				Toast.makeText(AddLocationDialog.this, getResources().getString(R.string.addLocation_saveFail), Toast.LENGTH_SHORT).show();
			}
			// Runs on both outcomes, so the screen closes after one attempt whatever the result.
			AddLocationDialog.this.finish();
		}
	}
}
