/*
 * Stand-in for the WeChat open SDK, which cannot be had here: the request type the app handles.
 * The value is this stand-in's own; put it in the "_wxapi_command_type" extra (see IWXAPI).
 */
package com.tencent.mm.sdk.openapi;

public interface ConstantsAPI {

	/** WeChat asks the app for a message to send. */
	int COMMAND_GETMESSAGE_FROM_WX = 3;
}
