/*
 * Caches downloaded bitmaps as PNG files in a fixed directory on external storage. Each file is
 * named from the last path segment of its URL, passed through DoChar.reencrypt and given an
 * ".image" suffix. Each construction runs removeCache, which deletes the least recently modified
 * files when the cached images exceed 10 MB or free space falls below 10 MB. getImage decodes a
 * file and refreshes its modification time, so that eviction follows last use. saveBmpToSd checks
 * free space and then hands off to writeBmpToSd.
 */
package com.zalribex.pic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.zalribex.shakeTool.DoChar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {

	/**
	 * Counted in megabytes: the image bytes are limited to 10 × MB, and removeCache also compares
	 * it with the free space.
	 */
	private static final int CACHE_SIZE = 10;
	private static final String IMAGE_SUFFIX = ".image";

	/**
	 * Bytes per megabyte, used both for the directory total and for converting free space.
	 */
	private int MB = 1024 * 1024;
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;

	private static final String CACHDIR = "shakeFree";

	public ImageFileCache() {
		// 清理文件缓存
		removeCache(getDirectory());
	}

	/**
	 * 从缓存中获取图片
	 * 
	 */
	public Bitmap getImage(final String url) {
		// 取得图片
		// 将URL转换成加密后的文件名，拼出缓存文件的路径
		String path = getDirectory() + "/" + new DoChar().reencrypt(convertUrlToFileName(url)) + IMAGE_SUFFIX;
		File file = new File(path);

		try {
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(path);
				// A file that exists but cannot be decoded is deleted, because writeBmpToSd never
				// overwrites an existing file and would otherwise leave it broken for good.
				if (bmp == null) {
					file.delete();
				} else {
					// Touching the file marks it as recently used, so the oldest-first sort in
					// removeCache deletes it last.
					updateFileTime(path);
					return bmp;
				}
			}
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}

		return null;
	}

	/**
	 * 计算存储目录下的文件大小， 当文件总大小大于规定的CACHE_SIZE或者sdcard剩余空间小于
	 * FREE_SD_SPACE_NEEDED_TO_CACHE的规定 那么删除40%最近没有被使用的文件
	 * 
	 */
	private boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// listFiles gives null when the directory is missing, so there is nothing to clean and the
		// method reports success.
		if (files == null) {
			return true;
		}
		// 判断sdcard上的空间
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		// Only files with the image suffix count toward the total. For example, three files of 4
		// MB each give 12,582,912 bytes, which is more than 10,485,760, so cleanup runs.
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().contains(IMAGE_SUFFIX)) {
				dirSize += files[i].length();
			}
		}

		if (dirSize > MB * CACHE_SIZE || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			// The count is taken over all entries, e.g. 12 entries give (int)(4.8 + 1) = 5.
			// Entries without the suffix in those first slots are skipped but still use up a slot.
			int removeFactor = (int) ((0.4 * files.length) + 1);

			// The sort is ascending by last-modified time, so the oldest files come first and are
			// the ones deleted.
			Arrays.sort(files, new FileLastModifSort());

			for (int i = 0; i < removeFactor && i < files.length; i++) {
				if (files[i].getName().contains(IMAGE_SUFFIX)) {
					files[i].delete();
				}
			}
		}

		// Returns false when 10 MB or less is still free after cleanup. The constructor ignores
		// this result.
		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * 修改文件的最后修改时间
	 * 
	 * @param path
	 */
	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	/**
	 * 计算sdcard上的剩余空间(MB)
	 */
	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The sum is computed in double so that blocks × block size cannot overflow int. For
		// example, 1,000,000 blocks of 4096 bytes give 3906 MB after truncation.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * 将一个URL转换成一个合适的文件名进行存储
	 * 
	 * @param url
	 */
	private String convertUrlToFileName(String url) {

		String[] strs = url.split("/");
		return strs[strs.length - 1];
	}

	/**
	 * 获得缓存目录
	 */
	private String getDirectory() {
		return getSDPath();
	}

	/**
	 * 将Bitmap以PNG格式存储在sd卡中
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void writeBmpToSd(String url, Bitmap bitmap) {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// 存放文件的文件夹
				String fileDirectory = getSDPath();
				File dir = new File(fileDirectory);
				if (!dir.exists()) {
					// The cache directory is created on the first write.
					dir.mkdirs();
				}
				String fileName = convertUrlToFileName(url);
				DoChar doChar = new DoChar();
				fileName = doChar.reencrypt(fileName);
				File file = new File(fileDirectory + "/" + fileName + IMAGE_SUFFIX);
				// An existing file is left alone, so a second save for the same URL does not
				// replace the stored image.
				if (!file.exists()) {
					try {
						file.createNewFile();
						OutputStream outStream = new FileOutputStream(file);
						try {
							// PNG is lossless, so the quality value of 100 has no effect on the
							// output.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							outStream.flush();
						} finally {
							outStream.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
	}

	/**
	 * 取得文件夹路径
	 */
	public String getSDPath() {
		// 取路径
		File sdcardDir = Environment.getExternalStorageDirectory();
		// 获得rooDir
		String path = sdcardDir.getParent() + "/" + sdcardDir.getName();
		// 在获得的根目录上加上一个CACHDIR目录
		String fileDirectory = path + "/" + CACHDIR;

		return fileDirectory;
	}

	/**
	 * 将bitmap输出到sd卡
	 * 
	 * @param bitmap
	 * @param url
	 */
	public void saveBmpToSd(Bitmap bitmap, String url) {
		if (bitmap == null) {
			return;
		}
		// 判断sdcard上的空间
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			return;
		}
		writeBmpToSd(url, bitmap);
	}

	/**
	 * 删除sd卡特定的文件
	 */
	public boolean deleteImage(final String url) {
		// 将URL转换成加密后的文件名，拼出缓存文件的路径
		String path = getDirectory() + "/" + new DoChar().reencrypt(convertUrlToFileName(url)) + IMAGE_SUFFIX;
		File file = new File(path);
		if (file.exists()) {
			// Builds the same path as getImage. Returns false when no file exists.
			return file.delete();
		} else {
			return false;
		}
	}

	/**
	 * 根据文件的最后修改时间进行排序
	 * 
	 */
	private class FileLastModifSort implements Comparator<File> {
		/**
		 * Orders files by last-modified time, older first. Equal times compare as 0, so their
		 * relative order after sorting is not fixed.
		 */
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
