/*
 * Menu screen whose three rows each start another screen without finishing this one, so Back
 * returns here; the back button just finishes it.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/** 更多: 意见反馈、精彩推荐、短信分享 */
public class MoreActivity extends Activity
{
	private ImageButton ib_back = null;//返回
	private LinearLayout lin_feedback = null;//意见反馈
	private LinearLayout lin_wond = null;//精彩推荐
	private LinearLayout lin_share = null;//短信分享

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		lin_feedback = (LinearLayout) findViewById(R.id.lin_feedback);
		lin_wond = (LinearLayout) findViewById(R.id.lin_wond);
		lin_share = (LinearLayout) findViewById(R.id.lin_share);

		ib_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		lin_feedback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this, FeedbackActivity.class);
				// 反馈界面的标题
				intent.putExtra("name", getResources().getString(R.string.more_feedBack));
				startActivity(intent);
			}
		});

		lin_wond.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The recommendations screen is started with no extras.
				startActivity(new Intent(MoreActivity.this, WonderfulActivity.class));
			}
		});

		lin_share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Eoe_Contact is started with the default text under the key "content"; the text
				// is read from resources on each click.
				Intent intent = new Intent(MoreActivity.this, Eoe_Contact.class);
				// 短信的默认内容
				intent.putExtra("content", getResources().getString(R.string.tast_sms));
				startActivity(intent);
			}
		});
	}
}
