/*
 * Shows a paged list of recommended entries fetched from the server, and opens an entry's link
 * once the user confirms a dialog. GetMsgTask posts the user id and pageNo as JSON, appends the
 * parsed WonderfulBean items to the shared list, and updates iCountPage and pageNo from the reply.
 * Its onPostExecute then calls updateUi, which inflates rows only for items from iMsgNum onward,
 * so earlier pages stay on screen and each new page is appended. Each row starts an
 * ImageDownloadTask that loads its logo from a file cache on external storage, or downloads and
 * caches it. The next-page tap advances pageNo before starting a fetch and rolls it back if that
 * goes past iCountPage.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeBean.WonderfulBean;
import com.zalribex.shakeTool.DoChar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WonderfulActivity extends Activity 
{
	private ImageButton ib_back=null;//返回
	private RelativeLayout rl_next=null;//下一页
	private ProgressBar pb_more=null;
	private TextView tv_noData=null;
	/**
	 * 1-based page sent to the server; the next-page tap advances it, a successful reply replaces
	 * it with the server's pageno, and a failed fetch steps it back.
	 */
	private int pageNo=1;//当前页数
	/**
	 * Number of list items already shown as rows; updateUi starts from here so each bean is
	 * inflated once.
	 */
	private int iMsgNum=0;//现有信息的数目
	/**
	 * Total pages from the last reply; it stays 1 until a fetch succeeds, so a tap before then
	 * shows the last-page toast.
	 */
	int iCountPage=1;
	
	/**
	 * Raw list of WonderfulBean, filled on the background thread by GetMsgTask and read on the UI
	 * thread by updateUi; nothing removes items, so it only grows.
	 */
	List list = new ArrayList();
	
	private ProgressDialog myDialog=null;
	private AlertDialog downloadDialog=null;//操作的对话框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wonderful_activity);

		tv_noData=(TextView)findViewById(R.id.tv_noData);
		
		pb_more=(ProgressBar)findViewById(R.id.pb_more);
		pb_more.setVisibility(View.GONE);
		
		rl_next=(RelativeLayout)findViewById(R.id.rl_next);
		
		ib_back=(ImageButton)findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		rl_next.setOnClickListener(new OnClickListener() //点击“下一页”按钮
		{
			@Override
			public void onClick(View v) 
			{
				// Increment first, then test: with pageNo 2 and iCountPage 2 the tap makes 3,
				// fails the test and is reset to 2.
				pageNo=pageNo+1;
				if(pageNo<=iCountPage) //当前页不大于总页数
				{
					pb_more.setVisibility(View.VISIBLE);
					// The task reads pageNo when it builds its request, so the value just
					// incremented is the page requested.
					new GetMsgTask().execute((String[]) null);
				}
				else
				{
					pageNo=pageNo-1;
					Toast.makeText(WonderfulActivity.this,
							"最后 一页",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Cancelable spinner for the first load, which GetMsgTask dismisses when done; later page
		// loads use pb_more instead.
		myDialog=ProgressDialog.show(WonderfulActivity.this, null, "马上就好...",true,true);
		new GetMsgTask().execute((String[]) null);
	}
	public final class ViewHolder //每个Item中的子View
	{
		public TextView tv_content;//内容
		public TextView tv_name;//名称
		public ImageView iv_logo;//LOGO
	}
	
	/**
	 * Adds one row to lin1 for each bean from index iMsgNum to the end of list, leaving iMsgNum
	 * equal to list.size(). With 10 items shown and a page of 10 more, only indices 10 to 19 are
	 * inflated, and each row view gets its list index as its id.
	 */
	private void updateUi()
	{
    	LinearLayout ll2 = (LinearLayout)findViewById(R.id.lin1);
		
		for(;iMsgNum<list.size();iMsgNum++)
		{
			// Final so the click listener below keeps this row's own bean.
			final WonderfulBean wonderfulBean=(WonderfulBean)list.get(iMsgNum);
			// 每得到一个信息，更新一个Item
			ViewHolder viewHolder = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(this);
			View view = mInflater.inflate(R.layout.wonderful_list, null);
			view.setId(iMsgNum);
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Confirmation dialog; on OK the activity result is set to RESULT_OK before
					// the link opens.
					downloadDialog=new AlertDialog.Builder(WonderfulActivity.this)  
      		        .setTitle("提示")  
      		        .setMessage("您确定下载吗?")  
      		        .setPositiveButton("确定", new DialogInterface.OnClickListener()
      		        {
      		            @Override  
      		            public void onClick(DialogInterface dialog, int whichButton) 
      		            {
      		            	 setResult(RESULT_OK);
							 // Opens the bean's hyperlink in the browser activity named below, or where
							 // that is missing, in any app that views the link.
							 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(wonderfulBean.getRHyperlink()));
							 it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
							 try {
								 startActivity(it);
							 } catch (ActivityNotFoundException e) {
								 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wonderfulBean.getRHyperlink())));
							 }
      		            }  
      		        })  
      		        .setNegativeButton("取消", new DialogInterface.OnClickListener() 
      		        {
      		        	@Override  
      		            public void onClick(DialogInterface dialog, int whichButton)
      		        	{
      		        		myDialog=null;
      		            }  
      		        })  
      		        .show();  
				}
			});
			viewHolder.tv_content=(TextView)view.findViewById(R.id.tv_content);
			viewHolder.tv_name=(TextView)view.findViewById(R.id.tv_name);
			viewHolder.iv_logo=(ImageView)view.findViewById(R.id.iv_logo);
			
			viewHolder.tv_content.setText(wonderfulBean.getRDesc());
			viewHolder.tv_name.setText(wonderfulBean.getRName());
			// Each row starts its own async logo load, so logos appear as their tasks finish, in
			// no fixed order.
			setViewImage(viewHolder.iv_logo,wonderfulBean.getRLogoname());
			ll2.addView(view);	
		}
		
		// Checked against the whole list, so the empty message shows only when no page has
		// returned any item.
		if(list.size()==0)
		{
			tv_noData.setVisibility(View.VISIBLE);
		}
		else
		{
			tv_noData.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes params as (String path, ImageView target) and returns the decoded logo or null; the
	 * view is set only on a non-null result.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap>
	{
		private ImageView imageView=null;
		private String str_path="";
		private String str_newPath="";
		@Override
		protected Bitmap doInBackground(Object... params) 
		{
			Bitmap bmp=null;
			imageView=(ImageView)params[1];
			str_path=(String)params[0];
			DoChar doChar=new DoChar();
			// The cache file name comes from the reencrypt result, while the download URL uses the
			// path as given.
			str_newPath=doChar.reencrypt(str_path);
			try
			{
				File cacheFile=new File(Environment.getExternalStorageDirectory()+
						"/shakeFree/"+str_newPath+".image");
				// A cache hit skips the network; a cached file that fails to decode gives null, so
				// no image is set.
				if(cacheFile.exists())
				{
					FileInputStream fileis = new FileInputStream(cacheFile);
					bmp = BitmapFactory.decodeStream(fileis);
					fileis.close();
				}
				else
				{
					URL url = new URL(UserMsgBean.url + "recommedimg/"+str_path);
					URLConnection urlCon = url.openConnection();
					urlCon.connect();
					InputStream is = urlCon.getInputStream();
					int length = urlCon.getContentLength();
					byte[] imgData = null;
					// Only responses with a known Content-Length are read; for length -1 nothing
					// is read and null is returned.
					if (length != -1) 
					{
						imgData = new byte[length];
						byte[] temp = new byte[512];
						int destPost = 0;
						// Reads at most 512 bytes per call and stops early when the stream ends; a
						// short read leaves the rest of imgData as zeros.
						while (destPost < length) 
						{
							int readLen = is.read(temp, 0, Math.min(temp.length, length - destPost));
							if (readLen <= 0) 
							{
								break;
							}
							System.arraycopy(temp, 0, imgData, destPost, readLen);
							destPost += readLen;
						}
						Options opt = new Options();
						// A sample size of 1 decodes at full size, with no downsampling.
						opt.inSampleSize = 1;
						bmp = BitmapFactory.decodeByteArray(imgData, 0,imgData.length, opt);
						is.close();
						
						File sdDir=Environment.getExternalStorageDirectory();//取得你的sd卡下的目录
						String str_dir=sdDir.getPath()+"/shakeFree/";//在这个目录下再建一个命名为shakeFree的目录
		                // Without mounted storage the bitmap is still returned but not cached, and bytes
		                // that do not decode are not cached either.
		                if (bmp != null && Environment.getExternalStorageState()
		                		.equals(Environment.MEDIA_MOUNTED)) 
		                {   
		                   // 有SD卡
		                	File file =new File(str_dir);
		                	if  (!file.exists())
		                	{
		                		file.mkdirs();
		                	}
		                	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile)); 
		                	// 把已得到的图片写入到SD卡的手机目录文件夹，80%的质量
		                  bmp.compress(Bitmap.CompressFormat.PNG, 80, bos); 
		                  try { 
		                    bos.flush(); 
		                  } catch (IOException e) { 
		                    e.printStackTrace(); 
		                  } 
		                  
		                  try { 
		                    bos.close(); 
		                  } catch (IOException e) 
		                  { 
		                    e.printStackTrace(); 
		                  } 
		                } 
						is.close();
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, such as a network error, is logged, and the bitmap decoded so far,
				// or null, is returned.
				e.printStackTrace();
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if(result!=null)
			{
				imageView.setImageBitmap(result);
			}
		}

	}
	/**
	 * Called once per row from updateUi; each call runs a new task.
	 */
	public void setViewImage(ImageView v, String value)
	{
		new ImageDownloadTask().execute(value,v);
	}
	
	/**
	 * Returns the raw reply body on HTTP 200 with parsable JSON, and "" on any other status or any
	 * caught exception; onPostExecute branches on that.
	 */
	private class GetMsgTask extends AsyncTask<String, String, String>  
	{  
		protected String doInBackground(String... params) 
		{
			String str_url=UserMsgBean.url+"user.do?method=mobileGetAllRecommed";
			
			try 
			{
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				// The page number is sent as a string, e.g. "2".
				object.put("pageno", pageNo+"");
				object.put("flag", "0");

				StringEntity se = new StringEntity(object.toString(),"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpParams httpParameters = new BasicHttpParams();
				// 20-second limits, both for connecting and for waiting on data.
				int timeoutConnection = 20000;//单位毫秒
				HttpConnectionParams.setConnectionTimeout(
						httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				HttpClient httpClient =new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(httpost);
				
				int statusCode = httpResponse.getStatusLine().getStatusCode();  
			    if (statusCode == HttpURLConnection.HTTP_OK)  
			    {  
					String s=EntityUtils.toString(httpResponse.getEntity());
					JSONObject jo = new JSONObject(s);
					// The server's page count and current page replace the local values; both
					// arrive as strings and are parsed to int.
					iCountPage=Integer.parseInt(jo.getString("countpage"));
					pageNo=Integer.parseInt(jo.getString("pageno"));
					JSONArray ja=jo.getJSONArray("all");
					
					// Items are appended as they are parsed, so a JSONException partway through
					// keeps the earlier items in list even though "" is returned.
					for(int i=0;i<ja.length();i++)
					{
						WonderfulBean wonderfulBean=new WonderfulBean();
						JSONObject j_obj=ja.getJSONObject(i);
						wonderfulBean.setRDesc(j_obj.getString("RDesc"));
						wonderfulBean.setRHyperlink(j_obj.getString("RHyperlink"));
						wonderfulBean.setRLogoname(j_obj.getString("RLogoname"));
						wonderfulBean.setRName(j_obj.getString("RName"));
						list.add(wonderfulBean);
					}
					return s;
			    }
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{ 
				e.printStackTrace(); 
			}
			
			return "";
		}  

		protected void onPostExecute(String result) 
		{ //更新Ui
			super.onPostExecute(result);
			if(myDialog!=null)
			{
				myDialog.dismiss();//关掉提交dialog
			}
			pb_more.setVisibility(View.GONE);
			
			// On "", the UI and next-button state stay as they were, the failure is shown, and a
			// failed next page is asked again on the next tap.
			if(result.equals(""))
			{
				if(pageNo>1)
				{
					pageNo=pageNo-1;
				}
				Toast.makeText(WonderfulActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The next button shows only while more pages remain; e.g. page 1 of 3 shows it,
				// page 3 of 3 hides it.
				if(pageNo<iCountPage)
				{
					rl_next.setVisibility(View.VISIBLE);
				}
				else
				{
					rl_next.setVisibility(View.GONE);
				}
				updateUi();
			}
		}
	}
}
