/*
 * Shows the static sns_setting layout; its only behaviour is the back button, which finishes the
 * screen, and nothing here reads or changes a binding.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * 类描述: 微博绑定设置. 新浪、腾讯、人人微博的登录服务未接入, 均显示未绑定
 */
public class SnsSettingAcitivity extends Activity {
	private ImageButton ib_back = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_setting);

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
