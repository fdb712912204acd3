package com.zalribex.shakeTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** (skeleton) */
public class SMSSendBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {}
}
