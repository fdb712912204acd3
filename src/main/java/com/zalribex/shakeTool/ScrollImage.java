package com.zalribex.shakeTool;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** 轮播图 (skeleton) */
public class ScrollImage extends FrameLayout
{
	public ScrollImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHeight(int height) {}

	public void setBitmapList(List<Bitmap> list) {}

	public void start(int ms) {}

	public void setClickListener(OnClickListener listener) {}

	public int getPosition()
	{
		return 0;
	}
}
