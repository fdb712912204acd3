package com.zalribex.pic.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** 图片下载队列 (skeleton) */
public class DownloadImage
{
	public interface ImageCallback
	{
		void imageLoaded(Bitmap imageBitmap, String imageUrl);

		void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag);
	}

	public void addTask(String url, ImageView img, ImageCallback callback) {}

	public void doTask() {}
}
