/*
 * Frame holding one full-size ImageView stretched with FIT_XY; a Runnable reposted on the view's
 * own message queue swaps in the next bitmap every interval milliseconds.
 */
package com.zalribex.shakeTool;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** 轮播图: 依次显示一组图片, 点击时 getPosition() 是正在显示的下标 */
public class ScrollImage extends FrameLayout
{
	private ImageView imageView;
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private int position = 0;
	private int interval = 0;

	/** 换到下一张, 到最后一张后回到第一张 */
	private Runnable next = new Runnable()
	{
		@Override
		public void run()
		{
			// With one image or none the Runnable stops reposting itself, and only another start()
			// resumes the cycle.
			if (bitmapList.size() > 1)
			{
				// With three images, position 2 becomes (2 + 1) % 3 = 0.
				position = (position + 1) % bitmapList.size();
				imageView.setImageBitmap(bitmapList.get(position));
				postDelayed(this, interval);
			}
		}
	};

	public ScrollImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 设置高度(像素) */
	public void setHeight(int height)
	{
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
	}

	/** 换一组图片, 从第一张开始显示 */
	public void setBitmapList(List<Bitmap> list)
	{
		// Copies the list, so later changes to the caller's list do not reach this view.
		bitmapList = new ArrayList<Bitmap>(list);
		position = 0;
		imageView.setImageBitmap(bitmapList.isEmpty() ? null : bitmapList.get(0));
	}

	/** 每隔 ms 毫秒换一张; 再次调用时重新计时 */
	public void start(int ms)
	{
		interval = ms;
		// Dropping the pending Runnable keeps a second call from running two chains at twice the
		// rate.
		removeCallbacks(next);
		postDelayed(next, interval);
	}

	public void setClickListener(OnClickListener listener)
	{
		setOnClickListener(listener);
	}

	/** 正在显示的图片下标 */
	public int getPosition()
	{
		return position;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the cycle so no swap is posted once the view has left the window.
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
