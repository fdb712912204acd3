/*
 * Stand-in for the WeChat open SDK, which cannot be had here: the callbacks IWXAPI.handleIntent
 * calls for a request from WeChat or a response to one of the app's own requests.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
