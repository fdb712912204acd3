/*
 * Runs the app's home screen: it binds the counter tiles and tabs, restores the user from the
 * comma-separated string in UserMsgBean.str_json (or logs in with stored credentials when that is
 * empty), and starts a location client. Each handled location fix updates the shared coordinates
 * and place name. It then either reports the position through SendLocationTask or, in refresh mode
 * (locationFlag 1), reloads counts through UpdateTask. Both tasks refill the parallel banner
 * arrays and start one ImageDownloadTask per index. Once every banner has arrived, the scrolling
 * banner is rebuilt from the downloaded images. A latitude of "0.1" and a place name of "null"
 * mean no fix yet.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.ScrollImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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

public class MainActivity extends Activity 
{
	private TextView tv_location = null;
	private ImageButton ib_update = null;
	private RelativeLayout rl_free = null;
	private RelativeLayout rl_IndividualCenter = null;
	private RelativeLayout rl_lingQu = null;
	private RelativeLayout rl_more = null;
	private RelativeLayout rl_location = null;
	private RelativeLayout rl_freeCont = null;
	private RelativeLayout rl_outCount = null;
	private RelativeLayout rl_countPeople = null;
	private TextView tv_freeCount = null;
	private TextView tv_outCount = null;
	private TextView tv_countPeople = null;
	/**
	 * Counter texts written by UpdateTask on its background thread and copied into the TextViews
	 * in its onPostExecute; they stay "0" until a refresh succeeds.
	 */
	private String str_freeCount = "0";
	private String str_outCount = "0";
	private String str_countPeople = "0";
	
	/**
	 * Parallel banner arrays, always reallocated together at one length by UpdateTask or
	 * SendLocationTask, so index i in each names the same banner. arrayFlag holds "0" while a
	 * download is pending and "1" once it arrived.
	 */
	public String[] arrayPath = null;
	public String[] arrayBiId = null;
	public String[] arrayUrl = null;
	public String[] arrayFlag = null;
	public Bitmap[] array_bitmap = null;
	private ScrollImage scrollImage;
	
	private ProgressDialog myDialog = null;
	
	/**
	 * Visitor flag taken from field 6 of the login string and handed to IndividualCenter under the
	 * key "isVistor"; static, so it outlives this instance.
	 */
	public static String str_isVistor="0";
	
	/**
	 * Start at "0.1", the value that UserMsgBean.lat is compared with elsewhere to mean no fix has
	 * been taken.
	 */
	public String str_lat = "0.1";
	public String str_lot = "0.1";
	
	/**
	 * The one listener registered on mLocClient in onCreate. The client is static and is set back
	 * to null in onDestroy after it is stopped.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	public static LocationClient mLocClient;
	
	TelephonyManager telephonemanage  = null;
	
	/**
	 * 0 sends the next handled fix to SendLocationTask (only when logged in); 1 sends it to
	 * UpdateTask. The refresh button and the free tab set it to 1, and nothing in this class
	 * resets it to 0.
	 */
	int locationFlag = 0;
	
	/**
	 * Gate for onReceiveLocation. The client scans repeatedly, so fixes are acted on only while
	 * this is true, and the listener clears it after one fix. Each request therefore produces a
	 * single update.
	 */
	Boolean isGetLocation = false;
	
	/**
	 * Fields of the login string split on commas; non-null after onCreate means a user was
	 * restored, which decides below whether LoginTask must run.
	 */
	String[] str_msg = null;
	
	/**「 程 式 触 发 点 」方 法 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Starts the banner text download on its own thread before any view setup; nothing here
        // waits for it.
        downFile();
        
        telephonemanage = (TelephonyManager)   getSystemService(Context.TELEPHONY_SERVICE); 
        ib_update = (ImageButton) this.findViewById(R.id.ib_update);
        rl_freeCont = (RelativeLayout) this.findViewById(R.id.rl_freeCont);
        rl_countPeople = (RelativeLayout) this.findViewById(R.id.rl_countPeople);
        rl_outCount = (RelativeLayout) this.findViewById(R.id.rl_outCount);
        rl_location = (RelativeLayout) this.findViewById(R.id.rl_location);
        /** 更多 标签 */
        rl_more = (RelativeLayout) this.findViewById(R.id.rl_more);
        /** 免费 标签 */
        rl_free = (RelativeLayout) this.findViewById(R.id.rl_free);
        /** 领取 标签 */
        rl_lingQu = (RelativeLayout) this.findViewById(R.id.rl_lingQu);
        /** 个人中心 标签 */
        rl_IndividualCenter = (RelativeLayout) this.findViewById(R.id.rl_IndividualCenter);
        tv_freeCount = (TextView) this.findViewById(R.id.tv_freeCount);
        tv_outCount = (TextView) this.findViewById(R.id.tv_outCount);
        tv_countPeople = (TextView) this.findViewById(R.id.tv_countPeople);
        tv_location = (TextView) this.findViewById(R.id.tv_location);
        
        /** 自动登陆到获取信息 */
	    try
	    {
		// Fields are read by position: 0 user id, 1–3 the three counters, 4–5 the remembered
		// credentials, 6 visitor flag, 7 head path, 8 ID, 9 uaid, 10 warm-tip flag. With fewer
		// than 11 fields an index exception ends the block silently, keeping the fields already
		// assigned.
		if(!UserMsgBean.str_json.equals(""))
		{
			str_msg = UserMsgBean.str_json.split(",");
			UserMsgBean.u_id = str_msg[0];
			tv_freeCount.setText(str_msg[1]);
			tv_outCount.setText(str_msg[2]);
			tv_countPeople.setText(str_msg[3]);
			/** 记住密码封装起来 */
			rememberMe(str_msg[4],str_msg[5]);
			/** 游客标识 */
			str_isVistor=str_msg[6];
			/** 设置头像保存路径 */
			UserMsgBean.str_headPath =str_msg[7];
			/** 数据存在库唯一标示 */
			UserMsgBean.str_uaid = str_msg[9];
			/** 设置ID */
			UserMsgBean.str_ID=str_msg[8];
			/** 获取是否显示温馨提示的标识（1表示显示,0表示不显示） */
			UserMsgBean.str_isShowWarm=str_msg[10];
		}
	    }catch(Exception e){}
	    // placename is stored via String.valueOf, so a missing address arrives as the literal text
	    // "null" and is tested as such.
	    if(UserMsgBean.placename.equals("null"))
	    {
	    	tv_location.setText(getResources().getString(R.string.shake_getAddr));
	    }else
	    {
	    	tv_location.setText(getResources().getString(R.string.main_me)+UserMsgBean.placename);
	    }
	    
	    /** 免费 */
	    rl_freeCont.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				// All three counter tiles open FreeListActivity, and only when hasInternet sees
				// some connected network.
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, FreeListActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    /** 免费 */
	    rl_outCount.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, FreeListActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    /** 免费 */
	    rl_countPeople.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, FreeListActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    /** 刷新事件 */
	    ib_update.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					// The cancellable dialog is dismissed by the listener when the fix arrives and
					// again by UpdateTask; locationFlag 1 routes the fix to UpdateTask so counts
					// and banners reload.
					myDialog = ProgressDialog.show(MainActivity.this, null, getResources().getString(R.string.shake_quick), true,true);
					tv_location.setText(getResources().getString(R.string.shake_getAddr));
					isGetLocation = true;
					/** 刷新状态 */
					locationFlag =1;
					mLocClient.requestLocation();
				}
			}
		});
	    
	    /** 位置标识事件 */
	    rl_location.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					try
						{
							// Probes by reflection for the maps library class. If it cannot be
							// loaded, a toast is shown and LocationManageActivity is never
							// started.
							Class.forName("com.google.android.maps.MapActivity");
								
						} catch (Exception e)
						{
							/** 没有谷歌地图库 */
							Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.free_map), Toast.LENGTH_SHORT).show();
						return;
					    }
			
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, LocationManageActivity.class);
						MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    /** 更多标签事件 */
	    rl_more.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MoreActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
	    
	    /** 领取 */
	    rl_lingQu.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
				
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LingQuActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    /**  个人中心 标签*/
	    rl_IndividualCenter.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
				
					Intent intent=new Intent();
					intent.setClass(MainActivity.this, IndividualCenter.class);
					Bundle bundle = new Bundle();
					bundle.putString("isVistor",str_isVistor);
					intent.putExtras(bundle);
					MainActivity.this.startActivity(intent);
				}
			}
		});
	    
	    
	    /** 免费 */
	    rl_free.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				if(!hasInternet(MainActivity.this))
				{
					Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_checkNet), Toast.LENGTH_SHORT).show();
				}else
				{
					// Without a fix the free tab does not open the list. It starts the same
					// refresh-mode location request as the refresh button, so the user has to tap
					// again once located.
					if(UserMsgBean.lat.equals("0.1"))
					{
						Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.shake_getAddr), Toast.LENGTH_SHORT).show();
						
    					myDialog = ProgressDialog.show(MainActivity.this, null, getResources().getString(R.string.shake_quick), true,true);
    					tv_location.setText(getResources().getString(R.string.shake_getAddr));	
    					isGetLocation = true;
    					/** 刷新状态 */
    					locationFlag =1;
    					mLocClient.requestLocation();
					}else
					{
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, FreeListActivity.class);
						MainActivity.this.startActivity(intent);
					
					}
				}
			}
		});
	    
	    /** 百度定位客户端 */
        mLocClient = new LocationClient(this);
        // The listener must be registered before setLocationOption starts the client, or early
        // fixes would go unheard.
        mLocClient.registerLocationListener(myListener);
        setLocationOption();
        // isGetLocation is still false here, so this first fix is ignored by the listener; the
        // requests below set the flag before asking.
        mLocClient.requestLocation();
        // A restored user either waits for a location or reports the known one, while no restored
        // user means logging in with the saved credentials first.
        if(str_msg != null)
        {
        	/** 位置未定位 */
        	if(UserMsgBean.placename.equals("null"))
        	{
        		myDialog = ProgressDialog.show(MainActivity.this, null, getResources().getString(R.string.shake_getAddr), true,true);
        		
        		// After 3000 ms the timer thread enables handling and requests a fix. locationFlag
        		// is still 0, so a logged-in user's fix goes to SendLocationTask.
        		Timer timer = new Timer();
	            TimerTask tast = new TimerTask() 
	            {
					@Override
					public void run()
					{
    					isGetLocation = true;
                		mLocClient.requestLocation();
					}
				};
	            timer.schedule(tast, 3000);
        	}else
        	{
        		/** 非游客且已定位 */
    			if(!UserMsgBean.u_id.equals("0") && !UserMsgBean.lat.equals("0.1"))
    			{
    				new SendLocationTask().execute((String[]) null);
    			}
        	}
        	 
        }else
        {
        	new LoginTask().execute((String[]) null);
        }
       
        
        scrollImage = (ScrollImage)findViewById(R.id.simage1);
        scrollImage.setVisibility(View.VISIBLE);
        // The three bundled drawables form the initial banner until the downloaded images replace
        // them.
        List<Bitmap> list = new ArrayList<Bitmap>();
        list.add(BitmapFactory.decodeResource(getResources(), R.drawable.t1));
        list.add(BitmapFactory.decodeResource(getResources(), R.drawable.t2));
        list.add(BitmapFactory.decodeResource(getResources(), R.drawable.t3));
        
        /** 获取手机分辨率宽 */
	    int t_width = this.getWindowManager().getDefaultDisplay().getWidth();
	    // Keeps the first image's aspect ratio at full screen width; for example width 480 and a
	    // 640x200 image give 480*200/640 = 150.
	    scrollImage.setHeight((int)(1.0*t_width*list.get(0).getHeight()/list.get(0).getWidth()));
        scrollImage.setBitmapList(list);
        scrollImage.start(5000);//Changing interval
    }
    public void  setViewImage(String value)
    {
    	// value is the banner index as decimal text, which ImageDownloadTask parses back to look
    	// up arrayPath.
    	new ImageDownloadTask().execute(value);
    }
    /** 
     * 记住密码 
     * @param uId
     * @param uPwd
     */
    public void rememberMe(String uId,String uPwd)
    {
    	// LoginTask reads the same keys "uId" and "uPwd" from the private "ssShake" preferences;
    	// commit writes before returning.
    	SharedPreferences sp = getSharedPreferences("ssShake", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("uId", uId);
    	editor.putString("uPwd", uPwd);
    	editor.commit();
    }
    
    /** 拦截 back 键退出 */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// The first back press arms isExit and shows a toast. A second press before the 3000 ms
    	// timer resets the flag finishes the activity and ends the process.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (isExit == false) 
			{
				isExit = true;
				Toast.makeText(this,getResources().getString(R.string.main_quit),
						Toast.LENGTH_LONG).show();
				task tt = new task();
				Timer timer = new Timer();
				timer.schedule(tt, 3000);
				// 如果三秒钟内没有再按返回键，定时器把退出标识复位
			} else 
			{
				finish();
				System.exit(0);
			}
		}
    	return false;
    }

    /** 退出 */
	private static Boolean isExit = false;

	class task extends TimerTask 
	{
		@Override
		public void run() 
		{
			// Runs on the timer's thread 3000 ms after the first back press, disarming the exit.
			isExit = false;  
		}
	}
	
	public boolean hasInternet(Activity activity)
    {  
        // Returns true as soon as any network of any type reports CONNECTED; a null manager or a
        // null list yields false.
        boolean hasInternet =false;  
        ConnectivityManager manager = (ConnectivityManager)activity.getApplicationContext()  
                .getSystemService(Context.CONNECTIVITY_SERVICE);;  
  
        if(manager !=null)  
        {  
            NetworkInfo[] networkinfo = manager.getAllNetworkInfo();  
  
            if(networkinfo !=null)  
            {  
                for (int i =0; i < networkinfo.length; i++)  
                {  
                    if(networkinfo[i].getState()  == State.CONNECTED)  
                    {  
                        hasInternet =true;  
                        break;  
                    }  
                }              
            }  
        }  
        return hasInternet;  
    } 
	
	 private void setLocationOption()
	    {
	        LocationClientOption option = new LocationClientOption();
	        // Requests gcj02 coordinates with GPS enabled. A 100 ms scan span keeps fixes
	        // arriving, which is why isGetLocation filters them; start() begins delivery.
	        option.setOpenGps(true);// 打开gps
	        option.setPriority(1);
	        option.setCoorType("gcj02");     //设置返回值的坐标类型。
	        option.setProdName("shakeFree"); 
	        option.setScanSpan(100);	
	        mLocClient.setLocOption(option);
	        mLocClient.start();
	    }
	 
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The static client is stopped and cleared only when it was started, so a client that
		// never started is left as it is.
		if(mLocClient != null && mLocClient.isStarted())
		{
			mLocClient.stop();
			mLocClient = null;
		}
	}
	
	/** 读取网络文本内容，失败返回 "f" */
	public String convertCodeAndGetText(String FileName) throws IOException
	{
		// Lines are concatenated without separators. Any IOException, including the 5000 ms
		// connect or read timeouts, replaces the whole result with "f".
		String readStr = "";
		try
		{
			URL url = new URL(FileName);
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			String read;
			while((read = br.readLine()) != null)
			{
				readStr = readStr + read;
			}
			br.close();
		} catch (IOException e)
		{
			readStr = "f";
		}
		return readStr;
	}
	 
	  /**
     * 监听函数，有新位置的时候，格式化成字符串，输出到屏幕中
     */
    public class MyLocationListenner implements BDLocationListener
    {
        @Override
        public void onReceivePoi(BDLocation poiLocation)
        {
        }

        @Override
        public void onReceiveLocation(BDLocation location) 
        {
        	if(isGetLocation) 
        	{
        		// The dialog belongs to whichever action asked for this fix, so it is dismissed
        		// whether or not a location came back.
        		if(myDialog != null)
        		{
        			myDialog.dismiss();
        		}
        		
	        	// A null location only clears the gate below, leaving every stored coordinate and
	        	// the label unchanged.
	        	if(location != null)
	        	{
	        		// Both the instance strings and the four UserMsgBean copies are updated so
	        		// that other screens read the same fix.
	        		str_lot = String.valueOf(location.getLongitude());
		            str_lat = String.valueOf(location.getLatitude());
		            
		        	UserMsgBean.lat = str_lat; 
		            UserMsgBean.lot = str_lot;
		            UserMsgBean.STR_LAT = str_lat;
		            UserMsgBean.STR_LOT = str_lot;
		            UserMsgBean.placename = String.valueOf(location.getAddrStr());
		            
		            /** 把定位到的地址填到textview */
					if(!UserMsgBean.placename.equals("null"))
					{
						tv_location.setText(getResources().getString(R.string.main_me)+UserMsgBean.placename);
					}else
					{
						tv_location.setText(getResources().getString(R.string.shake_getAddr));
					}
		            
		            /** 定位到 发送给 服务器 */
					if(!UserMsgBean.lat.equals("0.1"))
					{
						if(locationFlag == 0)
						{
							//先判断是否登录了
							if(!UserMsgBean.u_id.equals("0"))
							{
								/** 发送给服务器定位 */
								new SendLocationTask().execute((String[]) null);
							}
						}else
						{
							new UpdateTask().execute((String[]) null);
						}
					}
	        	}
	            // Cleared on every handled callback, so the repeating scans are ignored until the
	            // next explicit request.
	            isGetLocation = false;
        	}
        }
    }
	
    /**
	 * 刷新获取数据
	 *
	 */
	private class UpdateTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			// Posts UTF-8 JSON with user_id, u_lat, u_longt, imgflag "1" and param "refresh". The
			// reply is a JSON array whose first object carries the three counts and the "bzgzlist"
			// banner array.
			String str_url = UserMsgBean.url+"user.do?method=mobileAutomaticPositioningshake";
			String s="";
	        /** 获取数据传到服务器 */
	        JSONObject object = new JSONObject();
			try
			{
				object.put("user_id", UserMsgBean.u_id);
				object.put("u_lat", UserMsgBean.lat);
				object.put("u_longt", UserMsgBean.lot);
				object.put("imgflag", "1");
				object.put("param", "refresh");
				
				/** 请注意编码要设为UTF-8 */
				StringEntity se = new StringEntity(object.toString(), HTTP.UTF_8);
				
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				org.apache.http.client.HttpClient client = new DefaultHttpClient();
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					s = EntityUtils.toString(httpResponse.getEntity());
					/** 获取 「位置」 下的 banner */
					JSONArray ja = new JSONArray(s);
					JSONObject obj = ja.getJSONObject(0);
					str_countPeople = obj.getString("yulecount");
					str_freeCount = obj.getString("shenbiancount");
					str_outCount = obj.getString("fushicount");
					JSONArray ja_banner = obj.getJSONArray("bzgzlist");
					/** 初始化 */
					array_bitmap = new Bitmap[ja_banner.length()];
					arrayFlag = new String[ja_banner.length()];
					arrayPath = new String[ja_banner.length()];
					arrayBiId = new String[ja_banner.length()];
					arrayUrl = new String[ja_banner.length()];
					for(int i=0;i<ja_banner.length();i++)
					{
						JSONObject j_obj = ja_banner.getJSONObject(i);
						arrayPath[i] = j_obj.getString("biFilename");
						arrayUrl[i] = j_obj.getString("biUrl");
						arrayBiId[i] = j_obj.getString("biId");
						arrayFlag[i] = "0";
					}
					return s;
				}
			} 
			catch (Exception e)
			{
				// Any failure, including malformed JSON, returns "". A non-200 status falls
				// through with s still "", so onPostExecute only dismisses the dialog.
				return "";
			}
	        return s;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			if(myDialog != null)
			{
				myDialog.dismiss();
			}
			
			// An empty result leaves the counters and the current banner untouched.
			if(result == "" || result.equals(""))
			{
				return;
			}
			tv_freeCount.setText(str_freeCount);
			tv_countPeople.setText(str_countPeople);
			tv_outCount.setText(str_outCount);
			/** 先用默认图片占位 */
			if(array_bitmap != null)
			{
				// Every slot gets the t1 placeholder so the list built after each download never
				// contains null entries.
				for(int i=0;i<array_bitmap.length;i++)
				{
					array_bitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.t1);
				}
			}
			if(arrayPath.length == 0)
			{
				return;
			}
			// Starts one download per banner index; they may finish in any order, and each writes
			// only its own slot.
			for(int i=0;i<arrayPath.length;i++)
			{
				MainActivity.this.setViewImage(String.valueOf(i));
			}
		}
	}
    
	/**
	 * 把用户定位封装到类里面传过来 以JSON 传服务器
	 *
	 */
	private class SendLocationTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			// Same endpoint as UpdateTask with param "login". Here the reply array itself is the
			// banner list, and no counts are read.
			String str_url = UserMsgBean.url+"user.do?method=mobileAutomaticPositioningshake";
			String s="";
	        /** 获取数据传到服务器 */
	        JSONObject object = new JSONObject();
			
	        try 
	        {
				object.put("user_id", UserMsgBean.u_id);
				object.put("u_lat", UserMsgBean.lat);
				object.put("u_longt", UserMsgBean.lot);
				object.put("imgflag", "1");
				object.put("param", "login");
				
				/** 请注意编码要设为UTF-8 */
				StringEntity se = new StringEntity(object.toString(), HTTP.UTF_8);
				
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);

				org.apache.http.client.HttpClient client = new DefaultHttpClient();
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					s = EntityUtils.toString(httpResponse.getEntity());
					/** 获取 「位置」 下的 banner */
					JSONArray ja = new JSONArray(s);
					/** 初始化 */
					array_bitmap = new Bitmap[ja.length()];
					arrayFlag = new String[ja.length()];
					arrayBiId = new String[ja.length()];
					arrayPath = new String[ja.length()];
					arrayUrl = new String[ja.length()];
					for(int i=0;i<ja.length();i++)
					{
						JSONObject j_obj = ja.getJSONObject(i);
						arrayPath[i] = j_obj.getString("biFilename");
						arrayUrl[i] = j_obj.getString("biUrl");
						arrayBiId[i] = j_obj.getString("biId");
						arrayFlag[i] = "0";
					}
					return s;
				}
			}catch (Exception e)
			{
				// Every exception ends with "", so onPostExecute leaves the banner as it was.
				e.printStackTrace();
				try
				{
					return "";
				} catch (Exception e1)
			    {
					e1.printStackTrace();
				}
			}
	        return s;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(result == "" || result.equals(""))
			{
				return;
			}
			/** 先用默认图片占位 */
			if(array_bitmap != null)
			{
				for(int i=0;i<array_bitmap.length;i++)
				{
					array_bitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.t1);
				}
			}
			if(arrayPath.length == 0)
			{
				return;
			}
			for(int i=0;i<arrayPath.length;i++)
			{
				MainActivity.this.setViewImage(String.valueOf(i));
			}
		}
	}
    
	/** 点击图片 保存浏览次数 */
	private class BannerClickTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			// Reports a click on banner id arg0[0] with flag "3", using 20000 ms connect and
			// socket timeouts; the reply is not used.
			String str_url = UserMsgBean.url+"user.do?method=mobileClickBanner";
	        /** 获取数据传到服务器 */
	        JSONObject object = new JSONObject();
			
	        try 
	        {
				object.put("user_id", UserMsgBean.u_id);
				object.put("bi_id", arg0[0]);
				object.put("flag", "3");
				
				/** 请注意编码要设为UTF-8 */
				StringEntity se = new StringEntity(object.toString(), HTTP.UTF_8);
				
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				
				HttpParams httpParameters = new BasicHttpParams(); 
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); 
				HttpConnectionParams.setSoTimeout(httpParameters, 20000); 
				HttpConnectionParams.setTcpNoDelay(httpParameters, true); 
				DefaultHttpClient client = new DefaultHttpClient(httpParameters); 
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					return EntityUtils.toString(httpResponse.getEntity());
				}
			}catch (JSONException e)
			{
				e.printStackTrace();
			}catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}catch (IOException e)
			{
				e.printStackTrace();
			}
	        return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}
	/**
	 * 登陆获取数据
	 *
	 */
	private class LoginTask extends AsyncTask<String, String, String>
	{
		/**
		 * Filled from the saved preferences in doInBackground; empty strings when the keys are
		 * absent.
		 */
		String strURL="";
		/** 账号 密码 */
	    String str_Id="";
	    String str_Pwd="";
		@Override
		protected String doInBackground(String... arg0)
		{
        	strURL=UserMsgBean.url+"user.do?method=mobileloginshakev2";
	        /** 获取数据传到服务器 */
	        JSONObject object = new JSONObject();
			try
			{
				SharedPreferences sp=getSharedPreferences("ssShake", Context.MODE_PRIVATE);
				if(sp!=null)
				{
					str_Id=sp.getString("uId", "");
					str_Pwd=sp.getString("uPwd", "");
				}
				
				/** 登录 账号 */
				object.put("username", str_Id);
				/** 登录 密码 */
				object.put("password", str_Pwd);
				/** 手机型号 */
				object.put("mobilephototype", Build.MODEL+"");
				/** IMEI号 */
				object.put("mobilephotoimie", telephonemanage.getDeviceId()+"");
				/** 绑定手机号码 */
				object.put("mobilephoto", telephonemanage.getLine1Number()+"");
				/** 自定义 */
				object.put("flag", UserMsgBean.flag);
				/** 请注意编码要设为UTF-8 */
				StringEntity se = new StringEntity(object.toString(), HTTP.UTF_8);
				
				HttpParams httpParameters = new BasicHttpParams(); 
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); 
				HttpConnectionParams.setSoTimeout(httpParameters, 20000); 
				HttpConnectionParams.setTcpNoDelay(httpParameters, true); 
				DefaultHttpClient client = new DefaultHttpClient(httpParameters); 
				
				HttpPost httpost = new HttpPost(strURL); 
				httpost.setEntity(se);
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					return EntityUtils.toString(httpResponse.getEntity());
				}
			}catch (JSONException e)
			{
				e.printStackTrace();
			}catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}catch (IOException e)
			{
				e.printStackTrace();
				// An IOException, which includes the 20000 ms timeouts, returns this marker so
				// onPostExecute shows the failure toast. Other exceptions and a non-200 status
				// return "".
				return "超时";
			}
	        return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A result arriving after the activity began finishing is dropped before any view is
			// touched.
			if(isFinishing())
			{
				return;
			}
			if(result == "" || result.equals(""))
			{
				return;
			}
			/** 记住的账号密码不对, 超时, 或返回不足11项 */
			if(result.equals("loginerror") || result.equals("超时") || result.split(",").length < 11)
			{
				Toast.makeText(MainActivity.this, getResources().getString(R.string.shake_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Stored in UserMsgBean.str_json so a later onCreate restores these values from memory
			// instead of logging in again.
			UserMsgBean.str_json = result;
    	    str_msg = UserMsgBean.str_json.split(",");
			UserMsgBean.u_id = str_msg[0];
			tv_freeCount.setText(str_msg[1]);
			tv_outCount.setText(str_msg[2]);
			tv_countPeople.setText(str_msg[3]);
			/** 记住密码封装起来 */
			rememberMe(str_msg[4],str_msg[5]);
			/** 游客标识 */
			str_isVistor=str_msg[6];
			/** 设置头像保存路径 */
			UserMsgBean.str_headPath =str_msg[7];
			/** 数据存在库唯一标示 */
			UserMsgBean.str_uaid = str_msg[9];
			/** 设置ID */
			UserMsgBean.str_ID=str_msg[8];
			/** 获取是否显示温馨提示的标识（1表示显示,0表示不显示） */
			UserMsgBean.str_isShowWarm=str_msg[10];
			
			// Same choice as in onCreate, except the fix is requested at once without the 3000 ms
			// delay; locationFlag 0 then sends it through SendLocationTask.
			if(UserMsgBean.placename.equals("null"))
	    	{
				myDialog = ProgressDialog.show(MainActivity.this, null, getResources().getString(R.string.shake_getAddr), true,true);
	    		isGetLocation = true;
	    		mLocClient.requestLocation();
	    	}else
	    	{
	    		if(!UserMsgBean.lat.equals("0.1"))
    			{
    				new SendLocationTask().execute((String[]) null);
    			}
	    	}
		}
	}
	 /**
     * 下载banner.txt
     */
    private void downFile(){
        // Reads the whole body in 512-byte chunks into memory and decodes it with the platform
        // default charset into UserMsgBean.SHOW_BANNER. Failures only print a stack trace and
        // leave the old value in place.
        new Thread() {
            public void run() {
                 InputStream is =null;
                 FileOutputStream fileOutputStream = null;
                 try {
                		 String url="http://www.banner-host.example/download/banner.txt";
                     HttpClient client = new DefaultHttpClient();
                     HttpGet get = new HttpGet(url);
                     HttpResponse response = client.execute(get);
                         HttpEntity entity = response.getEntity();
                         entity.getContentLength();   
                         is = entity.getContent();   
                         if (is != null) {   
                        		 int n=512;
                                 byte[] buffer =new byte[n];
                                 ByteArrayOutputStream text = new ByteArrayOutputStream();
                                 int len;
                                 while((len = is.read(buffer,0,n))!=-1&&n>0) {   
                                	 text.write(buffer, 0, len);
                                     
                                 }                           
                                 UserMsgBean.SHOW_BANNER = new String(text.toByteArray());
                                 System.out.println();   
                                 
                         is.close();   
                     }
                     if (fileOutputStream != null) {   
                    	 fileOutputStream.flush();   
                    	 fileOutputStream.close();   
                     }
                 } catch (ClientProtocolException e) {
                     e.printStackTrace();
                 } catch (Exception e) {
                     e.printStackTrace();
                 } finally {
                     try {
                         if (is != null) is.close();
                     } catch (IOException e) {
                     }
                 }
            }
        }.start();
    }
	 /**
     * 下载 banner 图片
     */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> 
	{
		/**
		 * Set in doInBackground and read in onPostExecute, so each task instance handles exactly
		 * one banner slot.
		 */
		private int index = 0;
		/** 第二个参数表示这已是重新下载 */
		private boolean isRetry = false;
		@Override
		protected Bitmap doInBackground(Object... arg0) 
		{
			Bitmap bmp = null ;
			InputStream is = null;
			// arg0[0] is the index as text; any second argument marks this run as the single
			// retry.
			index = Integer.parseInt(arg0[0].toString());
			isRetry = arg0.length > 1;
			try 
			{
				// The image path is the server base plus "banner/android/" plus the file name
				// received for this index.
				URL ImgUrl = new URL(UserMsgBean.url+"banner/android/"+arrayPath[index]);
				URLConnection conn = ImgUrl.openConnection();   
			    conn.connect();  
			    is = conn.getInputStream();                     
			    int  lenght = conn.getContentLength();     
			    // Decoding happens only when the server sends a Content-Length; -1 leaves bmp
			    // null, which triggers the one retry.
			    if (lenght != -1)
			    {     
			    	byte[] imgData = new byte[lenght];     
			    	byte[] temp = new byte[512];     
			    	int  readLen = 0;     
			    	int  destPost = 0;     
			    	// Chunks are copied into a buffer sized exactly to the declared length, at
			    	// offsets given by destPost.
			    	while ((readLen = is.read (temp)) > 0)
			    	{       
			    		System.arraycopy (temp, 0, imgData, destPost, readLen);       
			    		destPost += readLen;     
			    	}   
			     
			    	BitmapFactory.Options opt = new BitmapFactory.Options();
			    	opt.inSampleSize = 1;
			    	// inSampleSize 1 decodes at full size; an OutOfMemoryError is caught and
			    	// leaves bmp null, which counts as a failed download.
			    	try 
			    	{
			    		bmp = BitmapFactory.decodeByteArray(imgData,
			         		      0, imgData.length, opt); 
			    	} catch(OutOfMemoryError e)
			        {
			    		if(bmp != null && !bmp.isRecycled()){
							bmp.recycle();
							bmp = null;
						}
			    	}
			        is.close();      
			    }
			    
			} catch (Exception e) 
			{                         
				e.printStackTrace();   
			} finally
			{
				try
				{
					if(is != null) is.close();
				} catch (IOException e)
				{
				}
			}
			return bmp;     
		}

		protected void onPostExecute(Bitmap result)
		{
			if(result != null)
			{
				// Marks this slot done and replaces its placeholder, then builds the carousel list
				// in index order.
				arrayFlag[index] = "1";
				array_bitmap[index] = result;
				List<Bitmap> list = new ArrayList<Bitmap>();
				for(int i=0;i<array_bitmap.length;i++)
				{
					list.add(array_bitmap[i]);
				}
				
				/**　判斷是否都已經返回結果 */
				Boolean isOver = true;
				// isOver becomes true only when no flag is still "0". If a banner fails both
				// attempts its flag stays "0" and the carousel keeps its previous images.
				for(int i=0;i<arrayFlag.length;i++)
				{
					if(arrayFlag[i].equals("0"))
					{
						isOver = false;
					}
				}
				
				if(isOver)
				{
					scrollImage.setVisibility(View.GONE);
					scrollImage = (ScrollImage)findViewById(R.id.simage1);
					scrollImage.setVisibility(View.VISIBLE);
					
					/** 获取手机分辨率宽 */
				    int t_width = MainActivity.this.getWindowManager().getDefaultDisplay().getWidth();
				    // Same width-based height rule as in onCreate, using the first image in the
				    // list.
				    scrollImage.setHeight((int)(1.0*t_width*list.get(0).getHeight()/list.get(0).getWidth()));
			        scrollImage.setBitmapList(list);
			        scrollImage.start(5000);
			        scrollImage.setClickListener(new View.OnClickListener() 
				    {
						@Override
						public void onClick(View arg0) 
						{
							// The carousel position matches the list order, so it indexes arrayUrl
							// and arrayBiId directly.
							int position = scrollImage.getPosition();
							Intent intetn = new Intent("android.intent.action.VIEW", 
									Uri.parse(arrayUrl[position]));
							// The built-in browser component is tried first. If it is missing,
							// ActivityNotFoundException clears the component so any VIEW handler
							// can open the address.
							intetn.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
							try
							{
								MainActivity.this.startActivity(intetn);
							} catch (ActivityNotFoundException e)
							{
								/** 没有自带浏览器时交给默认浏览器 */
								intetn.setComponent(null);
								MainActivity.this.startActivity(intetn);
							}
							// Records the click in the background whichever browser opened it.
							new BannerClickTask().execute(arrayBiId[position]);
						}
					});
				}
			}else if(!isRetry)
			{
				/**reload, once*/
				new ImageDownloadTask().execute(String.valueOf(index), "retry");
			}
		}
	}

}
