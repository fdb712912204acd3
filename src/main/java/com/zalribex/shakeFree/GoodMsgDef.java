/*
 * Shows the gift picked on the list screen, read from the static FreeListActivity.FREELISTBEAN,
 * and lets the user shake for it; the screen closes at once if that field is null. The gift image
 * is queued through DownloadImage. The shake button checks connectivity, then ShakeTask posts the
 * user and gift id and maps the plain-text reply to a message. A win writes the code back into the
 * same bean object, and the winners button opens LingQuWinnerActivity with the gift's aid.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalribex.pic.utils.DownloadImage;
import com.zalribex.pic.utils.DownloadImageMode;
import com.zalribex.shakeBean.FreeListBean;
import com.zalribex.shakeBean.UserMsgBean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** 礼品详情: 显示列表中点开的礼品, 摇一摇抽奖, 查看领奖名单 */
public class GoodMsgDef extends Activity
{
	/**
	 * One loader per screen, so its memory cache lasts only as long as this activity.
	 */
	private DownloadImage downloadImage = new DownloadImage();
	private FreeListBean bean = null;
	private TextView tv_shakeCode = null;
	private ProgressDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_def_msg);
		// This is the list's own object, not a copy, so setIsSuccess and setCode in ShakeTask
		// change what the list holds.
		bean = FreeListActivity.FREELISTBEAN;
		if (bean == null)
		{
			finish();
			return;
		}
		final ImageView iv_goodImg = (ImageView) findViewById(R.id.iv_goodImg);
		((TextView) findViewById(R.id.tv_name)).setText(bean.getName());
		((TextView) findViewById(R.id.tv_shopName)).setText(bean.getShopName());
		((TextView) findViewById(R.id.tv_info)).setText(bean.getDiscription());
		((TextView) findViewById(R.id.tv_price)).setText(getResources().getString(R.string.shake_price) + "："
				+ bean.getPrice() + getResources().getString(R.string.shake_yuan));
		((TextView) findViewById(R.id.tv_count)).setText(getResources().getString(R.string.shake_amout) + "："
				+ bean.getCount() + getResources().getString(R.string.shake_fen) + "  "
				+ getResources().getString(R.string.shake_surplus) + "：" + bean.getLeaCount()
				+ getResources().getString(R.string.shake_fen));
		((TextView) findViewById(R.id.tv_perc)).setText(getResources().getString(R.string.shake_per) + "：1/"
				+ bean.getPerc());
		((TextView) findViewById(R.id.tv_endTime)).setText(getResources().getString(R.string.shake_end) + "："
				+ bean.getExprictTime());
		((TextView) findViewById(R.id.tv_address)).setText(bean.getAddr());
		((TextView) findViewById(R.id.tv_tel)).setText(bean.getTel());
		tv_shakeCode = (TextView) findViewById(R.id.tv_shakeCode);
		// 已经摇中过的显示中奖码
		if ("1".equals(bean.getIsSuccess()))
		{
			// Shows the code saved from an earlier win without sending a new request.
			showCode(bean.getCode());
		}

		((Button) findViewById(R.id.btn_shake)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Connectivity is checked only locally; a request that still fails shows the
				// generic failure message.
				if (!hasInternet())
				{
					Toast.makeText(GoodMsgDef.this, getResources().getString(R.string.shake_checkNet),
							Toast.LENGTH_SHORT).show();
				} else
				{
					myDialog = ProgressDialog.show(GoodMsgDef.this, null,
							getResources().getString(R.string.shake_quick), true, true);
					// Sent as asm_id, while the winner list is opened with getAid instead.
					new ShakeTask().execute(bean.getId());
				}
			}
		});
		((Button) findViewById(R.id.btn_winner)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(GoodMsgDef.this, LingQuWinnerActivity.class);
				intent.putExtra("a_id", bean.getAid());
				startActivity(intent);
			}
		});
		((ImageButton) findViewById(R.id.ib_back)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Both callback overloads update the same ImageView, and a null bitmap leaves the layout's
		// default image.
		downloadImage.addTask(UserMsgBean.url + "uploadimg/" + bean.getPath(), iv_goodImg,
				new DownloadImage.ImageCallback()
				{
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl)
					{
						if (imageBitmap != null)
						{
							iv_goodImg.setImageBitmap(imageBitmap);
						}
					}

					@Override
					public void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag)
					{
						if (imageBitmap != null)
						{
							iv_goodImg.setImageBitmap(imageBitmap);
						}
					}
				});
		downloadImage.doTask();
	}

	private void showCode(String code)
	{
		tv_shakeCode.setText(getResources().getString(R.string.shake_winCode) + "：" + code);
		tv_shakeCode.setVisibility(View.VISIBLE);
	}

	public boolean hasInternet()
	{
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Any network in CONNECTED state counts, whatever its type.
		if (cm != null && cm.getAllNetworkInfo() != null)
		{
			for (NetworkInfo info : cm.getAllNetworkInfo())
			{
				if (info.getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** 摇一摇: 把 asm_id 发给服务器抽奖 */
	private class ShakeTask extends AsyncTask<String, String, String>
	{
		protected String doInBackground(String... params)
		{
			String str_url = UserMsgBean.url + "user.do?method=mobileShake";
			try
			{
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				object.put("asm_id", params[0]);
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200)
				{
					return EntityUtils.toString(httpResponse.getEntity());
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
			if (myDialog != null)
			{
				myDialog.dismiss();
			}
			// The default message covers an empty reply, a non-200 status, an exception and any
			// unrecognized text.
			int msg = R.string.shake_fail;
			if (result.startsWith("win,"))
			{
				// 中奖: 记到列表的这一项上, 回到列表时显示领取标记
				bean.setIsSuccess("1");
				// Example: the reply win,A1B2 gives the code A1B2, everything after the first four
				// characters.
				bean.setCode(result.substring(4));
				// Also raises the global isWinning flag for other screens to read.
				UserMsgBean.isWinning = true;
				showCode(bean.getCode());
				msg = R.string.goodDef_win;
			} else if (result.equals("nowin"))
			{
				// The other replies must match exactly, so a trailing space or newline falls
				// through to the default failure message.
				msg = R.string.shake_again;
			} else if (result.equals("haswin"))
			{
				msg = R.string.shake_hasWin;
			} else if (result.equals("nocount"))
			{
				msg = R.string.goodDef_shakeOver;
			} else if (result.equals("over"))
			{
				msg = R.string.goodDef_over;
			}
			Toast.makeText(GoodMsgDef.this, getResources().getString(msg), Toast.LENGTH_SHORT).show();
		}
	}
}
