/*
 * Stand-in for the WeChat open SDK, which cannot be had here: a request from WeChat as
 * IWXAPI.handleIntent passes it to IWXAPIEventHandler.onReq. getType() is one of the
 * ConstantsAPI command values.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public abstract int getType();
}
