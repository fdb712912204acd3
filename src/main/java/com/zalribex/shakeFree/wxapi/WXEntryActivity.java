/*
 * Entry activity the messaging SDK starts: it passes its launching intent to IWXAPI, which calls
 * back onReq or onResp. A message request forwards this intent's extras to ShakeLoadingAcitity and
 * finishes. A response with ERR_OK sets UserMsgBean.str_wxIsSuccess to "1", and any response
 * finishes the activity.
 */
package com.zalribex.shakeFree.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeFree.ShakeLoadingAcitity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{ 
	private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		api.handleIntent(getIntent(), this);
		
    	// The activity shows only an empty, untitled layout.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	LinearLayout ll = new LinearLayout(this);
    	ll.setGravity(Gravity.BOTTOM | Gravity.LEFT);
    	ll.setBackgroundDrawable(null);
    	setContentView(ll);
    }

	@Override
	public void onReq(BaseReq req)
	{
		switch (req.getType()) 
		{
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			Intent it=new Intent(this, ShakeLoadingAcitity.class);
			// Copies the extras of the intent that launched this activity.
			it.putExtras(getIntent());
            startActivity(it);
            finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResp(BaseResp resp)
	{
		switch (resp.errCode) 
		{
		case BaseResp.ErrCode.ERR_OK://成功
			// Any other error code leaves the flag unchanged.
			UserMsgBean.str_wxIsSuccess="1";
			break;
	    default:
	    	break;
		}
		finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy(); 
	}  
}
