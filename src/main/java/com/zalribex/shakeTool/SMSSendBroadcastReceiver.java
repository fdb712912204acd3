/*
 * Counts successful send results down from the static UserMsgBean.sms_count and, at zero, reports
 * success, sets str_isSms to "1" and finishes UserMsgBean.temp_activity.
 */
package com.zalribex.shakeTool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeFree.R;

/** 短信发送结果: 全部发出后提示成功并关闭短信界面 */
public class SMSSendBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (getResultCode() == Activity.RESULT_OK)
		{
			// Only successful results count down: with sms_count at 3, the third OK broadcast
			// reaches 0; a failed send leaves the count above zero, so no success toast follows.
			UserMsgBean.sms_count = UserMsgBean.sms_count - 1;
			if (UserMsgBean.sms_count == 0)
			{
				Toast.makeText(context, context.getResources().getString(R.string.tast_success), Toast.LENGTH_SHORT).show();
				UserMsgBean.str_isSms = "1";
				if (UserMsgBean.temp_activity != null)
				{
					UserMsgBean.temp_activity.finish();
				}
			}
		} else
		{
			// 无服务、飞行模式等
			Toast.makeText(context, context.getResources().getString(R.string.tast_inviteFail), Toast.LENGTH_SHORT).show();
		}
	}
}
