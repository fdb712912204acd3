/*
 * Keeps bitmaps in memory in two levels. The first is a per-instance LinkedHashMap in access order
 * that holds up to 40 strong references. When it overflows, the least recently accessed entry
 * moves into a static map of soft references that every instance shares. Lookups check the strong
 * map first, then the soft map, and a soft hit is moved back into the strong map.
 */
package com.zalribex.pic.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageMemoryCache
{
	private HashMap<String, Bitmap> hashMap = null;

	public ImageMemoryCache()
	{
		// The third argument, true, selects access order, so each get moves the entry to the tail
		// and the head is the least recently used.
		hashMap = new LinkedHashMap<String, Bitmap>(20, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
			{
				// Runs after each put. When a 41st entry arrives, the head entry is moved to the
				// soft cache before it is dropped.
				if(size() > HARD_CACHE_CAPACITY)                            // 图片数量要是超过HARD_CACHE_CAPACITY就把头结点移到软引用缓存
				{
					mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue())); 
					return true;
				}
				return false;
			};
		};
	}

	//硬引用缓存容量，分配内存空间
	private static final int HARD_CACHE_CAPACITY = 40;

	//软引用缓存容量
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	public Bitmap getBitmapFromCache(String url)
	{
		Bitmap bmp = null;
		//先从硬引用缓存中获取
		if(hashMap != null && hashMap.size() > 0)
		{
			synchronized (hashMap)
			{
				try {
				//把最近使用的remove后在put  保持硬缓存中的顺序
				bmp = hashMap.get(url);
				if(bmp != null)
				{
					hashMap.remove(url);
					hashMap.put(url, bmp);
					return bmp;
				}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		//如果硬引用缓存中找不到，到软引用缓存中找
		if(mSoftBitmapCache != null && !TextUtils.isEmpty(url))
		{
			SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
			if(bitmapReference != null)
			{
				try {
				bmp = bitmapReference.get();
				if(bmp != null)
				{
					synchronized (hashMap)
					{
						// Promoting a bitmap can push the current eldest entry into the soft cache
						// through removeEldestEntry.
						hashMap.put(url, bmp);
					}
					mSoftBitmapCache.remove(url);
					return bmp;
				}else{
					// A reference whose bitmap has been collected is dropped, so later lookups
					// miss quickly.
					mSoftBitmapCache.remove(url);
					return null;
				}
					
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 添加图片到硬引用缓存中
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void addBitmapToCache(String url, Bitmap bitmap)
	{
		// A null bitmap is ignored. A put on an existing URL replaces its bitmap and marks it most
		// recent.
		if (bitmap != null)
		{
			synchronized(hashMap)
			{
				hashMap.put(url, bitmap);
			}
		}
	}

	/**
	 * 删除硬引用和软引用缓存中的图片
	 * 
	 * @param url
	 */
	public void deleteBitmapFromCache(String url)
	{
			synchronized(hashMap)
			{
				if(hashMap.containsKey(url))
				{
					hashMap.remove(url);
				}
			}
			// The URL is removed from both levels, so a following lookup for it finds nothing.
			if(mSoftBitmapCache.containsKey(url))
			{
				mSoftBitmapCache.remove(url);
			}
	}

}
