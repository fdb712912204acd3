/*
 * Stand-in for the WeChat open SDK, which cannot be had here. createWXAPI returns an IWXAPI that
 * talks to no WeChat app: its handleIntent reads the int extra "_wxapi_command_type" (request,
 * to onReq) or "_wxapi_baseresp_errcode" (response, to onResp) from the intent, as described in
 * IWXAPI. The context, app id and signature flag are ignored.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IntentReader();
	}

	private static final class IntentReader implements IWXAPI {

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null) {
				return false;
			}
			if (intent.hasExtra(EXTRA_COMMAND_TYPE)) {
				final int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
				handler.onReq(new BaseReq() {
					@Override
					public int getType() {
						return type;
					}
				});
				return true;
			}
			if (intent.hasExtra(EXTRA_BASERESP_ERRCODE)) {
				BaseResp resp = new BaseResp() {
				};
				resp.errCode = intent.getIntExtra(EXTRA_BASERESP_ERRCODE, 0);
				handler.onResp(resp);
				return true;
			}
			return false;
		}
	}
}
