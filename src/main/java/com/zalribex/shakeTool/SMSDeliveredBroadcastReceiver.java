/*
 * Shows the tast_invited toast for every delivery broadcast it receives, without reading the
 * result code, so each broadcast gives one toast.
 */
package com.zalribex.shakeTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalribex.shakeFree.R;

/** 短信已送达对方 */
public class SMSDeliveredBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Toast.makeText(context, context.getResources().getString(R.string.tast_invited), Toast.LENGTH_SHORT).show();
	}
}
