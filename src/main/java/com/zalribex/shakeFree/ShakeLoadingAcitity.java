/*
 * Splash screen: shows the loading layout, then after 1500 ms opens MainActivity.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/** 启动画面: 稍候进入主界面 */
public class ShakeLoadingAcitity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(new Intent(ShakeLoadingAcitity.this, MainActivity.class));
				// Finishing removes the splash from the back stack, so Back from the main screen
				// does not return here.
				finish();
			}
		}, 1500);
	}
}
