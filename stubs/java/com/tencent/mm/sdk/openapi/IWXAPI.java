/*
 * Stand-in for the WeChat open SDK, which cannot be had here. The WeChat app is not rebuilt;
 * handleIntent only reads what an intent WeChat would send carries, from two int extras:
 *   "_wxapi_command_type"     a request from WeChat: onReq gets a BaseReq whose getType() is
 *                             this value (e.g. ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX);
 *   "_wxapi_baseresp_errcode" a response: onResp gets a BaseResp whose errCode is this value
 *                             (BaseResp.ErrCode.ERR_OK = 0 for success).
 * If both are present the request wins. An intent with neither (or a null intent) calls nothing
 * and handleIntent returns false; otherwise it returns true.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	String EXTRA_BASERESP_ERRCODE = "_wxapi_baseresp_errcode";

	/**
	 * Only handleIntent is declared, where the SDK's IWXAPI also has registerApp, sendReq,
	 * sendResp and isWXAppInstalled, among others.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
