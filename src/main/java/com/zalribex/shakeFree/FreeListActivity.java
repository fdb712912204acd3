/*
 * Shows a paged list of free-gift items near a chosen place, fetched from the server as JSON over
 * HTTP POST, and lets the user re-sort, change place, page forward, open or delete an item. Task
 * loads page 1, replaces list_goodsMsg and rebuilds the shared place arrays in UserMsgBean;
 * MoreTask appends the next page to the same list. updateUi turns list entries into rows, starting
 * at iMsgNum, so each caller that wants a fresh list resets pageNo to 1 and iMsgNum to 0 before
 * starting Task. A location client callback feeds device coordinates into the same reload path,
 * and onCreate trims the image cache folder once it holds over 200 files.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalribex.pic.utils.DownloadImage;
import com.zalribex.pic.utils.DownloadImageMode;
import com.zalribex.shakeBean.FreeListBean;
import com.zalribex.shakeBean.UserMsgBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FreeListActivity extends Activity
{
	/**
	 * Image loader shared by all rows; updateUi queues one request per row with addTask and starts
	 * it with doTask.
	 */
	private DownloadImage downloadImage = new DownloadImage();

	//////////////////////变量带功能的///////////////////////////////////
	private ProgressBar pb_more;//更多的进度
	private RelativeLayout rl_sort = null;//排序
	private RelativeLayout rl_location = null;//地点排序
	private RelativeLayout rl_next = null;//翻页
	private LinearLayout contentList = null;
	private ImageButton ib_back = null;//返回
	private ImageButton ib_update = null;//刷新
	private TextView tv_sort = null;//排序
	private TextView tv_location = null;//地点
	private Button btn_changeLocation = null;//当前地点排序按钮

	private ScrollView sl = null;
	/**
	 * Highest page loaded so far, counted from 1; the next-page row increments it before MoreTask
	 * starts, and a full reload sets it back to 1.
	 */
	private int pageNo = 1;//当前页
	/**
	 * Index of the chosen entry in UserMsgBean.array_location: 0 is the device's own position, the
	 * last entry opens the place manager, and the rest are saved places.
	 */
	private int iFlag = 0;//当前地理位置下标
	private String[] array_sort = null;//排序
	public ImageView iv_temp = null;

	//////////////////////变量不带功能的///////////////////////////////////
	AlertDialog.Builder builder = null;
	/**
	 * Every item loaded so far, in display order; Task replaces the list and MoreTask appends to
	 * it.
	 */
	List list_goodsMsg = new ArrayList();
	/**
	 * How many entries of list_goodsMsg already have a row on screen, so updateUi adds only the
	 * ones after it.
	 */
	int iMsgNum = 0;

	/**
	 * Page total reported by the server as "countpage"; the next-page row stays visible only while
	 * pageNo is below it.
	 */
	int iCountPage = 1;
	/**
	 * Sort choice sent as "flag", counted from 1, so it is the sort dialog's item index plus one.
	 */
	int iSortFlag = 1;
	/**
	 * Coordinates sent with every list request; they come from the picked place, the last device
	 * fix, or UserMsgBean on first load.
	 */
	String str_lat = "0.1";
	String str_lot = "0.1";

	RelativeLayout mAdContainer;
	DomobAdView mAdview320x50;

	/**
	 * Hands the tapped item to GoodMsgDef, which is started right after this is set.
	 */
	public static FreeListBean FREELISTBEAN = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are looked up after setContentView, since findViewById searches the inflated
		// layout.
		setContentView(R.layout.free_list_activity);
		//////////////////////初始化///////////////////////////////////

		array_sort = getResources().getStringArray(R.array.free_array_sort);
		sl = (ScrollView) findViewById(R.id.sv);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_sort = (TextView) findViewById(R.id.tv_sort);
		ib_update = (ImageButton) findViewById(R.id.ib_update);
		pb_more = (ProgressBar) findViewById(R.id.pb_more);
		pb_more.setVisibility(View.GONE);

		contentList = (LinearLayout) findViewById(R.id.lin_goodInfo);
		rl_location = (RelativeLayout) findViewById(R.id.rl_location);
		rl_sort = (RelativeLayout) findViewById(R.id.rl_sort);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		btn_changeLocation = (Button) findViewById(R.id.btn_changeLocation);
		// Offers the places in UserMsgBean.array_location; the same handler is set on rl_location
		// below.
		btn_changeLocation.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (hasInternet(FreeListActivity.this) == false)
				{
					Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					if (builder == null)
					{
						builder = new AlertDialog.Builder(FreeListActivity.this);
						builder.setTitle(getResources().getString(R.string.free_location));
						builder.setItems(UserMsgBean.array_location, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								// Picking the entry that is already chosen does nothing.
								if (item != iFlag)
								{
									if (item == 0)
									{
										myDialog = ProgressDialog
												.show(FreeListActivity.this, null,
														getResources().getString(R.string.free_getLocaton), true,
														true);
										// Opening the gate lets the next location callback act
										// once; that callback resets paging and starts Task.
										isGetLocation = false;
										iFlag = item;
										mLocClient.requestLocation();
									} else if (item == UserMsgBean.array_location.length - 1)
									{
										try
										{
											// Class.forName throws when the maps library is
											// missing on the device, so a toast is shown and the
											// place manager is not opened.
											Class.forName("com.google.android.maps.MapActivity");
										} catch (Exception e1)
										{
											Toast.makeText(FreeListActivity.this,
													getResources().getString(R.string.free_map), Toast.LENGTH_SHORT)
													.show();
											return;
										}
										Intent intent = new Intent();
										intent.setClass(FreeListActivity.this, LocationManageActivity.class);
										startActivity(intent);
									} else
									{
										UserMsgBean.locationFlag = item;
										// Names longer than four characters are cut to their first
										// four plus "..", so a six-character name shows four
										// characters and the dots.
										if (UserMsgBean.array_location[UserMsgBean.locationFlag].length() > 4)
										{
											tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]
													.subSequence(0, 4) + "..");
										} else
										{
											tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]);
										}
										myDialog = ProgressDialog.show(FreeListActivity.this, null,
												getResources().getString(R.string.shake_quick), true, true);
										pageNo = 1;
										iMsgNum = 0;
										// array_lat and array_lot have one entry fewer than
										// array_location, as they lack the trailing manager entry,
										// so any item reaching this branch has matching
										// coordinates at the same index.
										str_lat = UserMsgBean.array_lat[item];
										str_lot = UserMsgBean.array_lot[item];
										iFlag = item;
										new Task().execute((String[]) null);
									}

								}
							}
						}).show();
					}
					// Cleared so the next tap builds a new dialog from the current array_location,
					// which Task may have rebuilt.
					builder = null;

				}
			}
		});
		ib_update.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (hasInternet(FreeListActivity.this) == false)
				{
					Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					// With the device position chosen a fresh fix is requested; otherwise page 1
					// is reloaded with the coordinates already in str_lat and str_lot.
					if (iFlag == 0)
					{
						myDialog = ProgressDialog.show(FreeListActivity.this, null,
								getResources().getString(R.string.free_getLocaton), true, true);
						isGetLocation = false;
						mLocClient.requestLocation();
					} else
					{
						myDialog = ProgressDialog.show(FreeListActivity.this, null,
								getResources().getString(R.string.free_getLocaton), true, true);
						pageNo = 1;
						iMsgNum = 0;
						new Task().execute((String[]) null);
					}
				}

			}
		});

		rl_next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasInternet(FreeListActivity.this) == false)
				{
					Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					// The page is raised before MoreTask is built, because its page field copies
					// pageNo at construction. Example: iCountPage 3 and pageNo 3 gives 4, which is
					// over the total, so it drops back to 3 and the last-page toast shows.
					pageNo++;
					if (pageNo <= iCountPage)
					{
						pb_more.setVisibility(View.VISIBLE);
						new MoreTask().execute((String[]) null);
					} else
					{
						pageNo--;
						Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_last),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		rl_location.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasInternet(FreeListActivity.this) == false)
				{
					Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					if (builder == null)
					{
						builder = new AlertDialog.Builder(FreeListActivity.this);
						builder.setTitle(getResources().getString(R.string.free_location));
						builder.setItems(UserMsgBean.array_location, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								if (item != iFlag)
								{
									if (item == 0)
									{
										myDialog = ProgressDialog
												.show(FreeListActivity.this, null,
														getResources().getString(R.string.free_getLocaton), true,
														true);
										isGetLocation = false;
										iFlag = item;
										mLocClient.requestLocation();
									} else if (item == UserMsgBean.array_location.length - 1)
									{
										try
										{
											Class.forName("com.google.android.maps.MapActivity");
										} catch (Exception e1)
										{
											Toast.makeText(FreeListActivity.this,
													getResources().getString(R.string.free_map), Toast.LENGTH_SHORT)
													.show();
											return;
										}
										Intent intent = new Intent();
										intent.setClass(FreeListActivity.this, LocationManageActivity.class);
										startActivity(intent);
									} else
									{
										UserMsgBean.locationFlag = item;
										if (UserMsgBean.array_location[UserMsgBean.locationFlag].length() > 4)
										{
											tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]
													.subSequence(0, 4) + "..");
										} else
										{
											tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]);
										}
										myDialog = ProgressDialog.show(FreeListActivity.this, null,
												getResources().getString(R.string.shake_quick), true, true);
										pageNo = 1;
										iMsgNum = 0;
										str_lat = UserMsgBean.array_lat[item];
										str_lot = UserMsgBean.array_lot[item];
										iFlag = item;
										new Task().execute((String[]) null);
									}

								}
							}
						}).show();
					}
					builder = null;
				}
			}
		});
		rl_sort.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasInternet(FreeListActivity.this) == false)
				{
					Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					if (builder == null)
					{
						builder = new AlertDialog.Builder(FreeListActivity.this);
						builder.setTitle(getResources().getString(R.string.free_sort));
						builder.setItems(array_sort, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								// item counts from 0 and iSortFlag from 1, so choosing item 2 sets
								// the flag to 3, and choosing the current sort is ignored.
								if (item != iSortFlag - 1)
								{
									myDialog = ProgressDialog
											.show(FreeListActivity.this, null,
													getResources().getString(R.string.shake_quick), true, true);
									tv_sort.setText(array_sort[item]);
									pageNo = 1;
									iMsgNum = 0;
									iSortFlag = item + 1;
									new Task().execute((String[]) null);
								}

							}
						}).show();
					}
					builder = null;
				}
			}
		});

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				FreeListActivity.this.finish();

			}
		});
		douMeng();
		//////////////////////初始化定位///////////////////////////////////	
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);//注册监听 
		setLocationOption();

		////////////判断是否大于200个，如果是删除
		File sdCardDir = new File(Environment.getExternalStorageDirectory() + "/shakeFree");
		if (sdCardDir.exists())
		{
			File dir = new File(sdCardDir.toString());
			File[] files = dir.listFiles();
			if (files.length > 200)
			{
				removeCache(sdCardDir.toString());
			}
		}
	}

	/**
	 * Builds a 320x50 banner ad and adds it to the banner container; the container is made visible
	 * only when UserMsgBean.SHOW_BANNER is "1", and each ad event is just logged.
	 */
	public void douMeng()
	{
		mAdContainer = (RelativeLayout) findViewById(R.id.banner);
		if (UserMsgBean.SHOW_BANNER.equals("1"))
		{
			mAdContainer.setVisibility(View.VISIBLE);
		}
		mAdview320x50 = new DomobAdView(this, UserMsgBean.str_duoMeng, "320x50");
		mAdview320x50.setKeyword("game");
		mAdview320x50.setUserGender("male");
		mAdview320x50.setUserBirthdayStr("2000-08-08");
		mAdview320x50.setUserPostcode("123456");
		mAdview320x50.setAdEventListener(new DomobAdEventListener()
		{
			public void onDomobAdReturned(DomobAdView adView)
			{
				Log.i("DomobSDKDemo", "onDomobAdReturned");
			}

			public void onDomobAdOverlayPresented(DomobAdView adView)
			{
				Log.i("DomobSDKDemo", "overlayPresented");
			}

			public void onDomobAdOverlayDismissed(DomobAdView adView)
			{
				Log.i("DomobSDKDemo", "Overrided be dismissed");
			}

			//广告点击
			public void onDomobAdClicked(DomobAdView arg0)
			{
				Log.i("DomobSDKDemo", "onDomobAdClicked");
			}

			//获取广告失败
			public void onDomobAdFailed(DomobAdView arg0, DomobAdManager.ErrorCode arg1)
			{
				Log.i("DomobSDKDemo", "onDomobAdFailed");
			}

			//离开应用
			public void onDomobLeaveApplication(DomobAdView arg0)
			{
				Log.i("DomobSDKDemo", "onDomobLeaveApplication");
			}
		});
		mAdContainer.addView(mAdview320x50);
	}

	/////////////////把列表中尚未显示的条目加到界面上////////////////////////////////////////
	public void updateUi()
	{
		// Starts at iMsgNum, so after MoreTask appends a page only that page's entries get rows;
		// after a reload with iMsgNum at 0 every entry does.
		while (iMsgNum < list_goodsMsg.size())
		{
			final FreeListBean roundMsgBean = (FreeListBean) list_goodsMsg.get(iMsgNum);

			final ViewHolder holder = new ViewHolder();
			View layout = LayoutInflater.from(this).inflate(R.layout.good_msg_list, null);
			// The row's id is its index in list_goodsMsg.
			layout.setId(iMsgNum);
			holder.iv_isLingQu = (ImageView) layout.findViewById(R.id.iv_isLingQu);
			holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
			holder.tv_endTime = (TextView) layout.findViewById(R.id.tv_endTime);
			holder.tv_other = (TextView) layout.findViewById(R.id.tv_other);
			holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
			holder.tv_dis = (TextView) layout.findViewById(R.id.tv_dis);
			holder.tv_count = (TextView) layout.findViewById(R.id.tv_count);
			holder.tv_perc = (TextView) layout.findViewById(R.id.tv_perc);
			holder.iv_goodImg = (ImageView) layout.findViewById(R.id.iv_goodImg);
			holder.tv_name.setText(roundMsgBean.getName());
			holder.tv_endTime.setText(getResources().getString(R.string.shake_end) + "："
					+ roundMsgBean.getExprictTime());
			holder.tv_other.setText(getResources().getString(R.string.shake_surplus) + "："
					+ roundMsgBean.getLeaCount() + getResources().getString(R.string.shake_fen));
			holder.tv_price.setText(getResources().getString(R.string.shake_price) + "：" + roundMsgBean.getPrice()
					+ getResources().getString(R.string.shake_yuan));
			holder.tv_dis.setText(getResources().getString(R.string.shake_dis) + "：" + roundMsgBean.getDis()
					+ getResources().getString(R.string.shake_mi));
			holder.tv_count.setText(getResources().getString(R.string.shake_amout) + "：" + roundMsgBean.getCount()
					+ getResources().getString(R.string.shake_fen));
			// The share figure is shown as "1/" followed by the perc value.
			holder.tv_perc.setText(getResources().getString(R.string.shake_per) + "：1/" + roundMsgBean.getPerc());

			// The badge stays hidden unless a rule below shows it: issucees "1" with asm_islost
			// "0" shows the layout's own image; otherwise isexprice "1" or leavecount "0" shows
			// the expired image.
			holder.iv_isLingQu.setVisibility(View.GONE);
			if (roundMsgBean.getIsSuccess().equals("1"))
			{
				//正在领取
				if (roundMsgBean.getIsLost().equals("0"))
				{
					holder.iv_isLingQu.setVisibility(View.VISIBLE);
				}
			}
			//1是过期
			else if (roundMsgBean.getIsexprice().equals("1") || roundMsgBean.getLeaCount().equals("0"))
			{
				holder.iv_isLingQu.setVisibility(View.VISIBLE);
				holder.iv_isLingQu.setImageResource(R.drawable.exprire_time);
			}

			// Because onLongClick returns false, the platform may still deliver a click when the
			// press ends, and isLongE swallows that one click.
			layout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isLongE)
					{
						isLongE = false;
					} else
					{
						// The badge view is kept so onResume can show it if the detail screen
						// reports a win through UserMsgBean.isWinning.
						iv_temp = holder.iv_isLingQu;
						FREELISTBEAN = roundMsgBean;
						Intent intent = new Intent();
						intent.setClass(FreeListActivity.this, GoodMsgDef.class);
						startActivity(intent);
					}
				}
			});
			final View lin = layout;
			// Asks to confirm deleting this item; on yes DeteleTask is sent the item's asm_id and
			// the row is hidden at once, while the entry stays in list_goodsMsg and iMsgNum is
			// unchanged.
			layout.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					isLongE = true;
					DeleDialog = new AlertDialog.Builder(FreeListActivity.this)
							.setTitle(getResources().getString(R.string.tast_prompt))
							.setMessage(
									getResources().getString(R.string.shake_deleteWarm) + holder.tv_name.getText().toString()
											+ getResources().getString(R.string.shake_deleteWarm1))
							.setPositiveButton(getResources().getString(R.string.shake_sure),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											setResult(RESULT_OK);
											myDialog = null;
											myDialog = ProgressDialog
													.show(FreeListActivity.this, null,
															getResources().getString(R.string.shake_quick), true, true);
											new DeteleTask().execute(roundMsgBean.getId());
											lin.setVisibility(View.GONE);
										}
									})
							.setNegativeButton(getResources().getString(R.string.shake_cancle),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											myDialog = null;
										}
									}).show();
					return false;
				}
			});
			// The image address is UserMsgBean.url plus "uploadimg/" plus the item's path; both
			// callbacks set the bitmap only when it is not null, so a failed load leaves the view
			// as it was.
			downloadImage.addTask(UserMsgBean.url + "uploadimg/" + roundMsgBean.getPath(), holder.iv_goodImg,
					new DownloadImage.ImageCallback()
					{
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl)
						{
							if (imageBitmap != null)
							{
								holder.iv_goodImg.setImageBitmap(imageBitmap);
							}

						}

						@Override
						public void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag)
						{
							if (imageBitmap != null)
							{
								holder.iv_goodImg.setImageBitmap(imageBitmap);
							}

						}
					});
			downloadImage.doTask();
			sl.setVerticalScrollBarEnabled(false);
			contentList.addView(layout);

			iMsgNum++;
		}
		// The no-data panel follows the size of the whole list, not how many rows this call added.
		if (list_goodsMsg.size() == 0)
		{
			RelativeLayout rl_noData = (RelativeLayout) findViewById(R.id.rl_noData);
			rl_noData.setVisibility(View.VISIBLE);
			if (FreeListActivity.this.isFinishing())
			{

			}
		} else
		{
			RelativeLayout rl_noData = (RelativeLayout) findViewById(R.id.rl_noData);
			rl_noData.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// No user id, empty or "0", closes the screen.
		if (UserMsgBean.u_id.equals("") || UserMsgBean.u_id.equals("0"))
		{
			finish();
		} else
		{

			// ifFist is true only on the first resume, so the initial page 1 load runs once; later
			// resumes, such as back from the detail screen, keep the list as it is.
			if (ifFist)
			{
				// When another screen asked to show a saved place, that place's label, index and
				// coordinates are used; otherwise the stored device coordinates in UserMsgBean.lat
				// and lot are.
				if (UserMsgBean.isLocationToRound)
				{
					if (UserMsgBean.array_location[UserMsgBean.locationFlag].length() > 4)
					{
						tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag].subSequence(0, 4)
								+ "..");
					} else
					{
						tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]);
					}
					myDialog = ProgressDialog.show(FreeListActivity.this, null,
							getResources().getString(R.string.shake_quick), true, true);
					pageNo = 1;
					iMsgNum = 0;
					iFlag = UserMsgBean.locationFlag;
					str_lat = UserMsgBean.array_lat[UserMsgBean.locationFlag];
					str_lot = UserMsgBean.array_lot[UserMsgBean.locationFlag];
					new Task().execute((String[]) null);
				} else
				{
					myDialog = ProgressDialog.show(FreeListActivity.this, null,
							getResources().getString(R.string.shake_quick), true, true);
					pageNo = 1;
					iMsgNum = 0;
					str_lat = UserMsgBean.lat;
					str_lot = UserMsgBean.lot;
					new Task().execute((String[]) null);
				}
			}
			// iv_temp is set by the row tap that opened the detail screen, so the badge of that
			// row is the one shown.
			if (UserMsgBean.isWinning)
			{
				iv_temp.setVisibility(View.VISIBLE);

			}
			ifFist = false;
			// Both flags are one-shot and are cleared here so a later resume does not act on them
			// again.
			UserMsgBean.isWinning = false;
			UserMsgBean.isLocationToRound = false;

		}
	}

	/**
	 * Loads page pageNo with the current place and sort, rebuilds the shared place arrays and
	 * replaces the item list. It returns the reply body on status 200, "error" when anything
	 * throws (network, a missing JSON key, a bad countpage), and "" for any other status.
	 */
	private class Task extends AsyncTask<String, String, String>
	{
		protected String doInBackground(String... params)
		{
			String str_url = UserMsgBean.url + "user.do?method=mobileGetGiftMessageshakev1";
			JSONObject object = new JSONObject();
			try
			{

				object.put("user_id", UserMsgBean.u_id);
				object.put("lat", str_lat);
				object.put("longt", str_lot);
				object.put("pageno", "" + pageNo);
				object.put("flag", "" + iSortFlag);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient dhc = new DefaultHttpClient();
				HttpResponse httpResponse = dhc.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{
					String s = EntityUtils.toString(httpResponse.getEntity());
					JSONObject obj = new JSONObject(s);
					String str_ulat = obj.getString("lat");
					String str_ulot = obj.getString("longt");

					iCountPage = Integer.parseInt(obj.getString("countpage"));
					JSONArray ja_place = obj.getJSONArray("allMessage");
					// With n places from the server, array_location gets n+2 entries: the
					// device-position label, the n names, then the manager entry. Example: n=3
					// gives five labels and four coordinate pairs.
					UserMsgBean.array_location = new String[ja_place.length() + 2];
					UserMsgBean.array_location[0] = getResources().getString(R.string.free_here);
					UserMsgBean.array_location[ja_place.length() + 1] = getResources()
							.getString(R.string.free_more);

					UserMsgBean.array_uflId = new String[ja_place.length() + 1];
					UserMsgBean.array_uflId[0] = "0";
					UserMsgBean.array_lat = new String[ja_place.length() + 1];
					UserMsgBean.array_lot = new String[ja_place.length() + 1];
					UserMsgBean.array_lat[0] = "0.1";
					UserMsgBean.array_lot[0] = "0.1";
					// The chosen index is reset to 0, then set to the place whose coordinate
					// strings equal the reply's lat and longt; when several match, the last one
					// wins, and with no match it stays 0.
					UserMsgBean.locationFlag = 0;
					UserMsgBean.remeberLocation = 0;
					for (int i = 0; i < ja_place.length(); i++)
					{

						JSONObject j_obj = ja_place.getJSONObject(i);
						UserMsgBean.array_lat[i + 1] = j_obj.getString("uflLatitude");
						UserMsgBean.array_lot[i + 1] = j_obj.getString("uflLongitude");
						UserMsgBean.array_location[i + 1] = j_obj.getString("uflName");
						UserMsgBean.array_uflId[i + 1] = j_obj.getString("uflId");
						if ((str_ulat.equals(UserMsgBean.array_lat[i + 1])
								&& str_ulot.equals(UserMsgBean.array_lot[i + 1]))
								|| (str_ulat == UserMsgBean.array_lat[i + 1] && str_ulot == UserMsgBean.array_lot[i + 1]))
						{
							UserMsgBean.locationFlag = i + 1;
							UserMsgBean.remeberLocation = i + 1;
						}
					}

					// A new list replaces the old one, so together with iMsgNum at 0 and the
					// container cleared in onPostExecute the rows are rebuilt from scratch.
					list_goodsMsg = new ArrayList();
					JSONArray ja_allObject = obj.getJSONArray("allActivityMessages");
					for (int i = 0; i < ja_allObject.length(); i++)
					{
						JSONObject j_obj = ja_allObject.getJSONObject(i);
						FreeListBean freeListBean = new FreeListBean();
						freeListBean.setName(j_obj.getString("asm_oname"));
						freeListBean.setShopName(j_obj.getString("asm_shopname"));
						freeListBean.setPath(j_obj.getString("o_filepath"));
						freeListBean.setCount(j_obj.getString("countsizes"));
						freeListBean.setLeaCount(j_obj.getString("leavecount"));
						freeListBean.setDis(j_obj.getString("asm_distinct"));
						freeListBean.setDiscription(j_obj.getString("o_discription"));
						freeListBean.setPerc(j_obj.getString("perc"));
						freeListBean.setPrice(j_obj.getString("asmo_price"));
						freeListBean.setSendTime(j_obj.getString("sendtime"));
						freeListBean.setExprictTime(j_obj.getString("exprictTime"));
						freeListBean.setShopLogo(j_obj.getString("ba_filepaths"));
						freeListBean.setTel(j_obj.getString("o_tel"));
						freeListBean.setAddr(j_obj.getString("o_address"));
						freeListBean.setLat(j_obj.getString("o_lat"));
						freeListBean.setLot(j_obj.getString("o_longt"));
						freeListBean.setBid(j_obj.getString("asmbs_id"));
						freeListBean.setCode(j_obj.getString("successcode"));
						freeListBean.setAid(j_obj.getString("a_id"));
						freeListBean.setOid(j_obj.getString("asmo_id"));
						freeListBean.setId(j_obj.getString("asm_id"));
						freeListBean.setIsexprice(j_obj.getString("isexprice"));
						freeListBean.setIsSuccess(j_obj.getString("issucees"));
						freeListBean.setIsYuGao(j_obj.getString("is_yugao"));
						freeListBean.setNotieTime(j_obj.getString("notie_time"));
						freeListBean.setIsLost(j_obj.getString("asm_islost"));
						freeListBean.setIsdisalbe(j_obj.getString("asm_isdisalbe"));
						freeListBean.setIssendgift(j_obj.getString("asm_issendgift"));
						// Both social handles are stored with a leading "@".
						freeListBean.setQqWeiBo("@" + j_obj.getString("business_qqweibo"));
						freeListBean.setSinaWeiBo("@" + j_obj.getString("business_weibo"));
						freeListBean.setIsShare(j_obj.getString("isshare"));
						freeListBean.setIsforceshare(j_obj.getString("isforceshare"));
						freeListBean.setIsRemind(j_obj.getString("isRemind"));

						list_goodsMsg.add(freeListBean);
					}
					return s;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return "error";
			}

			return "";
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pb_more.setVisibility(View.GONE);
			// Both the "" and "error" outcomes show the same dialog: retry closes the old progress
			// dialog, opens a new one and runs Task again, while cancel closes the screen.
			if (result == "" && result.equals("") == true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FreeListActivity.this);
				builder.setTitle(getResources().getString(R.string.shake_prompt));
				builder.setMessage(getResources().getString(R.string.shake_fail));
				builder.setPositiveButton(getResources().getString(R.string.shake_sure),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (myDialog != null)
								{
									myDialog.dismiss();
								}
								myDialog = ProgressDialog.show(FreeListActivity.this, null,
										getResources().getString(R.string.shake_quick), true, true);
								new Task().execute((String[]) null);
							}
						});
				builder.setNeutralButton(getResources().getString(R.string.shake_cancle),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								FreeListActivity.this.finish();
								dialog.dismiss();
							}
						});
				builder.show();
			} else if (result.equals("error"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FreeListActivity.this);
				builder.setTitle(getResources().getString(R.string.shake_prompt));
				builder.setMessage(getResources().getString(R.string.shake_fail));
				builder.setPositiveButton(getResources().getString(R.string.shake_sure),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (myDialog != null)
								{
									myDialog.dismiss();
								}
								myDialog = ProgressDialog.show(FreeListActivity.this, null,
										getResources().getString(R.string.shake_quick), true, true);
								new Task().execute((String[]) null);
							}
						});
				builder.setNeutralButton(getResources().getString(R.string.shake_cancle),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								FreeListActivity.this.finish();
								dialog.dismiss();
							}
						});
				builder.show();
			} else
			{

				// Uses the index chosen while parsing, so the label follows the place the server
				// matched.
				if (UserMsgBean.array_location[UserMsgBean.locationFlag].length() > 4)
				{
					tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag].subSequence(0, 4) + "..");
				} else
				{
					tv_location.setText(UserMsgBean.array_location[UserMsgBean.locationFlag]);
				}

				// Old rows go first, then updateUi adds rows from iMsgNum, which the callers set
				// to 0 before starting this task.
				contentList.removeAllViews();
				sl.scrollTo(0, 0);
				//根据json数据重新删除重建一下列表
				updateUi();
				// Example: on page 1 with iCountPage 3 the next-page row is shown; with iCountPage
				// 1 it is hidden.
				if (pageNo < iCountPage)
				{
					rl_next.setVisibility(View.VISIBLE);
				} else
				{
					rl_next.setVisibility(View.GONE);
				}
			}
			// Runs on every outcome, so the progress dialog shown by the caller is closed even
			// when the retry dialog appears.
			if (myDialog != null)
			{
				myDialog.dismiss();
			}
		}
	}

	/**
	 * Sends the asm_id given to execute to the delete method and returns the reply body on status
	 * 200, or "" for any other status or an exception.
	 */
	private class DeteleTask extends AsyncTask<String, String, String>
	{
		public void execute(String string, View layout)
		{
		}

		protected String doInBackground(String... params)
		{
			String str_url = UserMsgBean.url + "user.do?method=mobileDeleteActivitySendMessage";
			try
			{
				JSONObject object = new JSONObject();
				object.put("asm_id", params[0]);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient dhc = new DefaultHttpClient();
				HttpResponse httpResponse = dhc.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{
					return EntityUtils.toString(httpResponse.getEntity());
				}

			} catch (Exception e)
			{

			}
			return "";
		}

		protected void onPostExecute(String result)
		{
			if (myDialog != null)
			{
				myDialog.dismiss();
			}
			// Any non-empty body counts as success; its content is not read.
			if (!result.equals(""))
			{
				Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_deleteSucc),
						Toast.LENGTH_SHORT).show();
			} else
			{
				Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_deleteFail),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches one more page for the same place and sort and appends its items to list_goodsMsg,
	 * leaving the place arrays alone. It returns the body on status 200 and "" otherwise or on any
	 * exception.
	 */
	private class MoreTask extends AsyncTask<String, String, String>
	{
		/** The page this task loads, fixed when the next-page row is tapped. */
		int page = pageNo;

		protected String doInBackground(String... params)
		{
			String str_url = UserMsgBean.url + "user.do?method=mobileGetGiftMessageshakemorev1";
			JSONObject object = new JSONObject();
			try
			{

				object.put("user_id", UserMsgBean.u_id);
				object.put("lat", str_lat);
				object.put("longt", str_lot);
				object.put("pageno", "" + page);
				object.put("flag", "" + iSortFlag);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				DefaultHttpClient dhc = new DefaultHttpClient();
				HttpResponse httpResponse = dhc.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{
					String s = EntityUtils.toString(httpResponse.getEntity());
					JSONObject obj = new JSONObject(s);
					// The page total is refreshed from each reply, so the next-page row follows
					// the server's latest count.
					iCountPage = Integer.parseInt(obj.getString("countpage"));
					JSONArray ja_allObject = obj.getJSONArray("allActivityMessages");
					for (int i = 0; i < ja_allObject.length(); i++)
					{
						JSONObject j_obj = ja_allObject.getJSONObject(i);
						FreeListBean freeListBean = new FreeListBean();
						freeListBean.setName(j_obj.getString("asm_oname"));
						freeListBean.setShopName(j_obj.getString("asm_shopname"));
						freeListBean.setPath(j_obj.getString("o_filepath"));
						freeListBean.setCount(j_obj.getString("countsizes"));
						freeListBean.setLeaCount(j_obj.getString("leavecount"));
						freeListBean.setDis(j_obj.getString("asm_distinct"));
						freeListBean.setDiscription(j_obj.getString("o_discription"));
						freeListBean.setPerc(j_obj.getString("perc"));
						freeListBean.setPrice(j_obj.getString("asmo_price"));
						freeListBean.setSendTime(j_obj.getString("sendtime"));
						freeListBean.setExprictTime(j_obj.getString("exprictTime"));
						freeListBean.setShopLogo(j_obj.getString("ba_filepaths"));
						freeListBean.setTel(j_obj.getString("o_tel"));
						freeListBean.setAddr(j_obj.getString("o_address"));
						freeListBean.setLat(j_obj.getString("o_lat"));
						freeListBean.setLot(j_obj.getString("o_longt"));
						freeListBean.setBid(j_obj.getString("asmbs_id"));
						freeListBean.setCode(j_obj.getString("successcode"));
						freeListBean.setAid(j_obj.getString("a_id"));
						freeListBean.setOid(j_obj.getString("asmo_id"));
						freeListBean.setId(j_obj.getString("asm_id"));
						freeListBean.setIsexprice(j_obj.getString("isexprice"));
						freeListBean.setIsSuccess(j_obj.getString("issucees"));
						freeListBean.setIsYuGao(j_obj.getString("is_yugao"));
						freeListBean.setNotieTime(j_obj.getString("notie_time"));
						freeListBean.setIsLost(j_obj.getString("asm_islost"));
						freeListBean.setIsdisalbe(j_obj.getString("asm_isdisalbe"));
						freeListBean.setIssendgift(j_obj.getString("asm_issendgift"));
						freeListBean.setQqWeiBo("@" + j_obj.getString("business_qqweibo"));
						freeListBean.setSinaWeiBo("@" + j_obj.getString("business_weibo"));
						freeListBean.setIsShare(j_obj.getString("isshare"));
						freeListBean.setIsforceshare(j_obj.getString("isforceshare"));
						freeListBean.setIsRemind(j_obj.getString("isRemind"));

						list_goodsMsg.add(freeListBean);
					}
					return s;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pb_more.setVisibility(View.GONE);
			// A reload started since the tap set pageNo back to 1. Its own load draws the list
			// and closes its dialog, so this page is dropped.
			if (page > pageNo)
			{
				return;
			}
			// A non-empty result means the page was appended, and updateUi adds rows only for the
			// new entries.
			if (result != "" || result.equals("") == false)
			{
				updateUi(); //把新加载的一页追加到列表后面
				if (pageNo < iCountPage)
				{
					rl_next.setVisibility(View.VISIBLE);
				} else
				{
					rl_next.setVisibility(View.GONE);
				}
			} else
			{
				// The page is stepped back, so the next tap asks for the failed page again.
				pageNo--;
				Toast.makeText(FreeListActivity.this, getResources().getString(R.string.shake_fail),
						Toast.LENGTH_SHORT).show();
			}
			// Also closes a progress dialog left from another load, since myDialog is shared.
			if (myDialog != null)
			{
				myDialog.dismiss();
			}
		}
	}

	/**
	 * Set by a long press and cleared by the click that follows it.
	 */
	Boolean isLongE = false;

	/**
	 * Holds one row's views so its click, long-click and image callbacks all reach the same views.
	 */
	public final class ViewHolder
	{
		public TextView tv_name;
		public TextView tv_shopName;
		public TextView tv_endTime;
		public TextView tv_other;
		public TextView tv_price;
		public TextView tv_dis;
		public TextView tv_count;
		public TextView tv_perc;
		public ImageView iv_goodImg;
		public ImageView iv_isLingQu;
	}

	/**
	 * True as soon as any network reports CONNECTED; false when there is no connectivity service,
	 * no network list, or no connected network.
	 */
	public boolean hasInternet(Activity aActivity)
	{
		ConnectivityManager cm = (ConnectivityManager) aActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	//////////////////// 获取当前位置///////////////////////////////////////
	private ProgressDialog myDialog = null;
	private AlertDialog DeleDialog = null;
	/** Each list keeps its own client. */
	public LocationClient mLocClient;
	/**
	 * Marks that the first onResume still has to do the initial load.
	 */
	public Boolean ifFist = true;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Gate for location callbacks: false means a fix was asked for, and the listener sets it back
	 * to true after handling one.
	 */
	private Boolean isGetLocation = true;

	public class MyLocationListenner implements BDLocationListener
	{
		/**
		 * Acts only after a request opened the gate. With no location it puts "0.1" back as index
		 * 0's coordinates without reloading; with one it stores the coordinates and address in
		 * UserMsgBean, shows the address, and reloads page 1 around that point.
		 */
		public void onReceiveLocation(BDLocation location)
		{
			if (!isGetLocation)
			{
				if (myDialog != null)
				{
					myDialog.dismiss();
				}
				if (location == null)
				{
					UserMsgBean.array_lat[0] = "0.1";
					UserMsgBean.array_lot[0] = "0.1";
				} else
				{
					UserMsgBean.lat = new String(location.getLatitude() + "");
					UserMsgBean.lot = new String(location.getLongitude() + "");
					UserMsgBean.STR_LAT = UserMsgBean.lat;
					UserMsgBean.STR_LOT = UserMsgBean.lot;
					UserMsgBean.placename = new String(location.getAddrStr() + "");
					UserMsgBean.array_lat[0] = UserMsgBean.lat;
					UserMsgBean.array_lot[0] = UserMsgBean.lot;
					Toast.makeText(FreeListActivity.this,
							getResources().getString(R.string.free_here) + "：" + UserMsgBean.placename,
							Toast.LENGTH_SHORT).show();

					myDialog = ProgressDialog
							.show(FreeListActivity.this, null, getResources().getString(R.string.shake_quick), true,
									true);
					pageNo = 1;
					iMsgNum = 0;
					str_lat = UserMsgBean.lat;
					str_lot = UserMsgBean.lot;
					new Task().execute((String[]) null);
				}
				// Closed on both outcomes, so further callbacks do nothing until another request.
				isGetLocation = true;
			}
		}

		public void onReceivePoi(BDLocation poiLocation)
		{
		}
	}

	/**
	 * Turns on GPS, asks for gcj02 coordinates and starts the client; it must run after mLocClient
	 * is created and its listener registered.
	 */
	private void setLocationOption()
	{
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setPriority(1);
		option.setCoorType("gcj02");//坐标系类型
		option.setProdName("shakeFree"); //设置产品线名称
		option.setScanSpan(100);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	protected void onDestroy()
	{
		// The client is stopped and cleared only if it was started.
		if (mLocClient != null && mLocClient.isStarted())
		{
			mLocClient.stop();
			mLocClient = null;
		}
		super.onDestroy();
	}

	///////////////删除最旧的一部分缓存文件/////////////////////////

	private void removeCache(String dirPath)
	{
		// Deletes the oldest (int)(0.4 × count + 1) files. Example: 201 files gives 81.4, so 81
		// are deleted and 120 remain.
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null)
			return;

		int removeFactor = (int) ((0.4 * files.length) + 1);

		// Sorted by last-modified time, oldest first, so the loop below removes the oldest files.
		Arrays.sort(files, new FileLastModifSort());

		for (int i = 0; i < removeFactor; i++)
		{
			files[i].delete();
		}
	}

	/**
	 * Orders files by last-modified time, oldest first, by comparing the two long values and
	 * returning -1, 0 or 1, so no long is narrowed to an int.
	 */
	public class FileLastModifSort implements Comparator<File>
	{
		public int compare(File arg0, File arg1)
		{
			if (arg0.lastModified() > arg1.lastModified())
			{
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified())
			{
				return 0;
			} else
			{
				return -1;
			}
		}
	}
}
