/*
 * Stand-in for the WeChat open SDK, which cannot be had here: WeChat's answer to a request of the
 * app, as IWXAPI.handleIntent passes it to IWXAPIEventHandler.onResp. errCode is
 * ErrCode.ERR_OK (0) on success.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	public int errCode;

	public interface ErrCode {
		/**
		 * Only ERR_OK is defined, where the SDK's ErrCode also has negative failure codes such as
		 * ERR_USER_CANCEL.
		 */
		int ERR_OK = 0;
	}
}
