/*
 * Loads bitmaps for queued URLs off the main thread. Callers add tasks and then call doTask, which
 * hands a snapshot of the queue to one LoadTask on a shared single-thread executor. Each URL goes
 * through getBitmap, which tries the memory cache, then the file cache, then the network, filling
 * both caches along the way. Each result reaches its callback on the main thread as soon as it is
 * ready, in queue order.
 */
package com.zalribex.pic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 图片下载队列: addTask 排队, doTask 在后台线程依次取图,
 * 先找内存缓存, 再找文件缓存, 最后从网络下载 (下载到的存进两个缓存), 取到后在主线程回调
 */
public class DownloadImage
{
	public interface ImageCallback
	{
		void imageLoaded(Bitmap imageBitmap, String imageUrl);

		void imageLoaded(Bitmap imageBitmap, DownloadImageMode callBackTag);
	}

	/** 所有图片任务共用的一个后台线程: 一张图的缓存文件写完, 下一个任务才会去读 */
	private static final Executor LOADER = Executors.newSingleThreadExecutor();

	private ImageMemoryCache memoryCache = new ImageMemoryCache();
	private ImageFileCache fileCache = new ImageFileCache();
	/**
	 * Filled by addTask and emptied by doTask on the caller's thread; doTask copies and clears it
	 * before going to the background, so tasks added later wait for the next doTask.
	 */
	private List<DownloadImageMode> taskList = new ArrayList<DownloadImageMode>();

	/** 排队一张图片 */
	public void addTask(String url, ImageView img, ImageCallback callback)
	{
		DownloadImageMode mode = new DownloadImageMode();
		mode.url = url;
		mode.imageView = img;
		mode.callback = callback;
		taskList.add(mode);
	}

	/** 取出排队的图片, 在后台加载 */
	public void doTask()
	{
		if (taskList.isEmpty())
		{
			return;
		}
		// The snapshot array is what the worker sees, so clearing the list right after does not
		// affect the running task.
		DownloadImageMode[] modes = taskList.toArray(new DownloadImageMode[taskList.size()]);
		taskList.clear();
		new LoadTask().executeOnExecutor(LOADER, modes);
	}

	private class LoadTask extends AsyncTask<DownloadImageMode, DownloadImageMode, String>
	{
		@Override
		protected String doInBackground(DownloadImageMode... modes)
		{
			for (DownloadImageMode mode : modes)
			{
				mode.bitmap = getBitmap(mode.url);
				publishProgress(mode);
			}
			return "";
		}

		/** 每取到一张 (或取不到, bitmap 为 null) 就在主线程回调 */
		@Override
		protected void onProgressUpdate(DownloadImageMode... modes)
		{
			// Each publishProgress call carries a single task, so modes[0] is the one just loaded.
			modes[0].callback.imageLoaded(modes[0].bitmap, modes[0]);
		}
	}

	/** 内存缓存 → 文件缓存 → 网络 */
	private Bitmap getBitmap(String url)
	{
		Bitmap bmp = memoryCache.getBitmapFromCache(url);
		if (bmp != null)
		{
			return bmp;
		}
		bmp = fileCache.getImage(url);
		if (bmp == null)
		{
			bmp = download(url);
			fileCache.saveBmpToSd(bmp, url);
		}
		memoryCache.addBitmapToCache(url, bmp);
		return bmp;
	}

	private Bitmap download(String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Any status other than 200 gives a null bitmap without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				conn.disconnect();
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
			while ((len = is.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
			is.close();
			byte[] data = out.toByteArray();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
