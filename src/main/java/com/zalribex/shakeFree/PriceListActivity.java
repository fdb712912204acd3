/*
 * Lets the user pick a paid plan and pay for it through the secure-pay component. On start
 * GetMsgTask fetches every plan into four parallel arrays, and updateUi turns them into radio
 * buttons whose view ids equal their array index. The pay button finds the checked button, stores
 * its index in flag, and starts GetFormTask. GetFormTask posts that plan to the server, which
 * returns the order content and its signature in content and sing. PayMoney then appends the
 * encoded signature and the sign type and hands the string to MobileSecurePayer, whose reply comes
 * back to mHandler with what equal to 1.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zalribex.alipay.BaseHelper;
import com.zalribex.alipay.MobileSecurePayHelper;
import com.zalribex.alipay.MobileSecurePayer;
import com.zalribex.alipay.ResultChecker;
import com.zalribex.alipay.Rsa;
import com.zalribex.shakeBean.UserMsgBean;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单支付页面
 */
public class PriceListActivity extends Activity {
	ImageButton ib_back = null;
	Button btn_pay = null;

	private ProgressDialog mProgress = null;
	private ProgressDialog myDialog = null;

	/**
	 * Parallel arrays filled by GetMsgTask. Index i in each array describes the same plan, and i
	 * is also the view id of that plan's radio button.
	 */
	String[] str_ulId = null;
	String[] str_ulMonthlyfee = null;
	String[] str_ulName = null;
	String[] str_ulIntroduct = null;
	
	String str_testContent="";
	
	/**
	 * Signature and order content from GetFormTask, already URL-decoded. PayMoney reads them, so
	 * it must only run after that task has filled them.
	 */
	private String sing = "";
	private String content = "";
	
	/**
	 * Index of the chosen plan, or -1 when no radio button is checked. GetFormTask uses it to pick
	 * entries from the parallel arrays.
	 */
	int flag= -1;

	/**
	 * Receives the secure-pay result; what 1 matches the code passed to msp.pay, and other codes
	 * are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						// 获取交易状态码
						String tradeStatus = "resultStatus=";
						// The status is the text between "resultStatus=" and ";memo=", braces
						// included: for "resultStatus={9000};memo=..." it is "{9000}". If either
						// marker is missing, substring throws, the catch runs and the raw reply is
						// shown.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						resultChecker.checkSign();
						// 判断resultStatus 为“9000”则代表支付成功
						if (tradeStatus.equals("{9000}")) {
							// Static flag shared with other screens. Only a {9000} status sets it,
							// and nothing in this class clears it.
							UserMsgBean.str_isPaySuccess="1";
						}
					} catch (Exception e) {
						// Any parse or check failure shows the whole raw result string in a
						// dialog.
						e.printStackTrace();
						BaseHelper.showDialog(
								PriceListActivity.this,
								PriceListActivity.this
										.getResources().getString(
												R.string.tast_prompt), strRet,
								R.drawable.infoicon);
					}
				}
				}
				super.handleMessage(msg);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_list_acitivity);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		btn_pay = (Button) findViewById(R.id.btn_pay);
	
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reset so an earlier choice is not reused. The loop relies on updateUi having
				// given radio button i the view id i.
				flag = -1;
				for(int i=0;i<str_ulId.length;i++){
					RadioButton rb = new RadioButton(PriceListActivity.this);
					 rb = (RadioButton) findViewById(i);
					if(rb.isChecked()==true){
						 flag = i;
						 break;
					 }
				}
				 if(flag==-1){
					 Toast.makeText(PriceListActivity.this, getResources().getString(R.string.pay_null), Toast.LENGTH_SHORT).show();
				 }else{
				 // This loading dialog stays up until GetFormTask's onPostExecute dismisses it.
				 myDialog = ProgressDialog.show(PriceListActivity.this,
					      null, getResources().getString(R.string.shake_quick), true, true);
					  new GetFormTask().execute((String[]) null);
				 }
			}
		});
	
		// Shown before the plan list loads; GetMsgTask dismisses it whether or not the fetch
		// worked.
		myDialog = ProgressDialog.show(PriceListActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
				
		new GetMsgTask().execute((String[]) null);
		
	}

	/**
	 * Called only from GetFormTask, once the server has returned content and sing.
	 */
	public void PayMoney(){
		try {
			// start pay for this order.
			// 根据订单信息开始进行支付
			// try to get the device information to see if the payment security control  has been installed.
			// 获取手机安全支付服务设备信息，查看手机是否已经有安全支付控件。
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (isMobile_spExist) {
				 // 获取安全支付单例并调用安全支付单例的支付方法
				String orderInfo = content;
				String signType = getSignType();
				// Only the signature is URL-encoded; the order content goes in as received. The
				// result is content&sign="<encoded>"&sign_type="RSA".
				String strsign = sing;
				// 对签名进行编码
				
				strsign = URLEncoder.encode(strsign);

				// 仅需对sign 做URL编码
				String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&"
						+ getSignType();

				MobileSecurePayer msp = new MobileSecurePayer();
				// On true the payment is under way and its outcome arrives later in mHandler. The
				// paying progress replaces any earlier one through closeProgress.
				boolean bRet = msp.pay(info, mHandler, 1, this);
				if (bRet) {
					// show the progress bar to indicate that we have started
					// paying.
					// 显示“正在支付”进度条
					closeProgress();
					mProgress = BaseHelper.showProgress(this, null,
							this.getResources().getString(R.string.shake_paying),
							false, true);
				}
			}
		} catch (Exception ex) {
			// Any exception from detection or pay ends in a short toast, with no retry.
			Toast.makeText(PriceListActivity.this, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	// the order info for pay. 支付宝要求的格式
	String getOrderInfo() {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + "" + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller=" + "\"" + "" + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + "超级会员"+ "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + "每月50元，每天500次的摇奖机会"+ "\"";

		// 商品金额     
		orderInfo += "&total_fee=" + "\"" +"0.01" + "\"";
		
		// 服务器异步通知页面路径  
		orderInfo += "&notify_url=" + "\"" +"http://notify.example/index.jsp"+ "\"";

		return orderInfo;
	}

	// get the out_trade_no for an order. 生成商户订单号

	String getOutTradeNo() {
		
		// Ten date digits followed by a random int, cut to 15 characters: 0315142530 plus
		// 1234567890 gives 031514253012345. A negative int puts its minus sign into the key.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strKey = format.format(date);

		Random r = new Random();
		
		strKey = strKey + r.nextInt();
		strKey = strKey.substring(0, 15);
		return strKey;
	}

	// sign the order info. 对订单信息进行签名
	String sign(String signType, String content) {
		return Rsa.sign(content, "");
	}

	// get the sign type we use. 获取签名方式
	String getSignType() {
		String getSignType = "sign_type=\"RSA\"";
		return getSignType;
	}


	// get the character set type.获取字符集
	String getCharset() {
		String charset = "charset=\"utf-8\"";

		return charset;
	}

	/**
	 * Builds its order locally with getOrderInfo and sign, instead of using the server-supplied
	 * content that PayMoney uses.
	 */
	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		// get an instance of MobileSecurePayHelper；获取安全支付单例
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		// try to get the device information to see if the payment security
		// control has been installed.
		// 获取手机安全支付服务设备信息，查看手机是否已经有安全支付控件。
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {
			if (!checkInfo()) {
				BaseHelper
						.showDialog(
								this,
								"提示",
								"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
								R.drawable.infoicon);
			} else {

				try {
					// start pay for this order.
					// 根据订单信息开始进行支付

					// prepare the order info.
					// 准备订单信息
					String orderInfo = getOrderInfo();
					// 这里根据签名方式对订单信息进行签名
					String signType = getSignType();
					String strsign = sign(signType, orderInfo);
					// 对签名进行编码
					strsign = URLEncoder.encode(strsign);
					
					// 组装好参数
					String info = orderInfo + "&sign=" + "\"" + strsign + "\""
							+ "&" + getSignType();

					// start the pay.
					// 调用pay方法进行支付
					MobileSecurePayer msp = new MobileSecurePayer();
					boolean bRet = msp
							.pay(info, mHandler, 1, this);

					if (bRet) {
						// show the progress bar to indicate that we have
						// started paying.
						// 显示“正在支付”进度条
						closeProgress();
						mProgress = BaseHelper.showProgress(this, null,
								this.getResources().getString(R.string.shake_paying),
								false, true);
					}
				} catch (Exception ex) {
					Toast.makeText(PriceListActivity.this,
							R.string.remote_call_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> av, View v, int index,
			long id) {

		return false;
	}

	/**
	 * 检查partner和seller是否已配置。
	 * 
	 * @return true/false.是否合法
	 */
	private boolean checkInfo() {
		String partner = "";
		String seller = "";
		if (partner == null || partner.length() <= 0 || seller == null
				|| seller.length() <= 0)
			return false;
		return true;
	}
	
	/**
	 * close the progress bar
	 * 关闭进度框
	 */
	void closeProgress() {
		// The field is set to null after dismissing, so a second call from the handler or PayMoney
		// does nothing.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按返回键时关闭页面。
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and consumes the key. Other keys return false without calling
		// super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			return true;
		}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mProgress is null unless a payment progress is showing, so dismiss is wrapped in a try
		// and its exception is only logged.
		try {
			mProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateUi() {
		// 获取主布局文件的容器，即放置条目的容器
		LinearLayout priceList = (LinearLayout) findViewById(R.id.lin1);
		// Cleared first so that reloading the plans does not leave duplicate buttons.
		priceList.removeAllViews();
	
		// 遍历集合，创建Item和内部的组件，并对应值
		for (int i = 0; i < str_ulId.length; i++) {
			
			LinearLayout list = new LinearLayout(this);
			list.setOrientation(LinearLayout.VERTICAL);// 设置该容器的内部控件垂直排列
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		    final RadioButton cb1 = new RadioButton(PriceListActivity.this);
            cb1.setLayoutParams(new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.WRAP_CONTENT,
            		ViewGroup.LayoutParams.WRAP_CONTENT));
            // The id equals the array index. The pay button and the listener below find buttons
            // with findViewById(i).
            cb1.setId(i);
            cb1.setText(str_ulName[i]+","+str_ulIntroduct[i]+","+getResources().getString(R.string.pay_month)+
            		str_ulMonthlyfee[i]+getResources().getString(R.string.shake_yuan));
            cb1.setTextColor(Color.BLACK);
            cb1.setTextSize(15);
            cb1.setLayoutParams(params);
            // The buttons sit in separate LinearLayouts rather than a RadioGroup, so single choice
            // is kept by hand: checking one button unchecks every button with another id.
            cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					 if(cb1.isChecked()){
						 for(int i=0;i<str_ulId.length;i++){
							 RadioButton rb = (RadioButton) findViewById(i);
							 if(cb1.getId() != rb.getId()){
								 rb.setChecked(false);
							 }
						 }	
					 }
				}
			});
            list.addView(cb1);
          
         //黑边条
    		ImageView divider = new ImageView(this);
    		divider.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
    		// params replaces the layout params set just above, so the divider gets fill-parent
    		// width and wrap-content height.
    		divider.setLayoutParams(params);
    		divider.setBackgroundResource(R.drawable.line);
    		list.addView(divider);
            
            priceList.addView(list);
		}	
	}
	
	/**
	 * Turns a dialog cancel into a back key press, which finishes the given activity through
	 * onKeyDown.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
	
	/**
	 * 获取交易报文信息
	 *
	 */
	private class GetFormTask extends AsyncTask<String, String, String> {
		String str_IsSuccess = "";
		@Override
		protected String doInBackground(String... params) {
			
			String str_url = UserMsgBean.url + "/servlet/RSATrade";
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", UserMsgBean.u_id);
				// flag was set by the pay button and is at least 0 here, because the task only
				// starts when a plan is checked.
				object.put("ul_id", str_ulId[flag]);
				object.put("subject", str_ulName[flag]);
				object.put("body", "摇摇免费套餐");
				object.put("total_fee", str_ulMonthlyfee[flag]);

				StringEntity se = new StringEntity(object.toString(),
						"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);

				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpost);
				// The reply is a JSON array whose first object carries is_success. content and
				// sign are decoded only when it is "T", but the body is returned for every
				// status-200 reply.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String s = EntityUtils.toString(httpResponse.getEntity());
					JSONArray ja = new JSONArray(s);
					JSONObject jo = ja.getJSONObject(0);
					str_IsSuccess = jo.getString("is_success");
					if(str_IsSuccess.equals("T")){
						content = URLDecoder.decode(jo.getString("content"),"UTF-8");
						sing = URLDecoder.decode(jo.getString("sign"),"UTF-8");
					}
					return s;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// An empty string tells onPostExecute not to start the payment.
				return "";
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
					if(!result.equals("")){
						PayMoney();
					}
					
							// Dismissed after PayMoney, so the secure-pay call starts while this
							// dialog is still shown.
							if (myDialog != null) {
								myDialog.dismiss();
							}
					
				}
	}
	
	/**
	 * 获取所有价格
	 * 
	 */
	private class GetMsgTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			
			String str_url = UserMsgBean.url
					+ "user.do?method=mobileGetAllLevel";
			JSONObject object = new JSONObject();
			try {
			
				StringEntity se = new StringEntity(object.toString(),
						"UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);

				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String s = EntityUtils.toString(httpResponse.getEntity());
					JSONArray ja = new JSONArray(s);
					// All four arrays are sized to the reply's length, so updateUi and the pay
					// button can index them in step.
					str_ulId = new String[ja.length()];
					str_ulMonthlyfee = new String[ja.length()];
					str_ulName = new String[ja.length()];
					str_ulIntroduct = new String[ja.length()];
					for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							str_ulId[i] = jo.getString("ulId");
							str_ulMonthlyfee[i] = jo.getString("ulMonthlyfee");
							str_ulName[i] = jo.getString("ulName");
							str_ulIntroduct[i]=jo.getString("ulIntroduct");
					}
					return s;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
					if (myDialog != null) {
						myDialog.dismiss();
					}
					// updateUi runs only on a non-empty reply. On failure the arrays stay unset
					// and no buttons are drawn.
					if (!result.equals("")) {
						updateUi();
					}
	   }
   }
	
}
