/*
 * Plain holder passed through the download queue; bitmap is set on the loader thread and read in
 * the main-thread callback.
 */
package com.zalribex.pic.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** 一个排队的下载任务: 图片地址、要显示它的 ImageView、回调, 取到后的图片 */
public class DownloadImageMode
{
	public String url;
	public ImageView imageView;
	public DownloadImage.ImageCallback callback;
	public Bitmap bitmap;
}
