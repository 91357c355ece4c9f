/*
 * Trims the app's external cache directory on a new background thread for each call. Anything
 * whose path contains ".thumbnails" is always skipped. Subdirectories are always emptied and
 * removed. Top-level files are removed only when asked to and, for trimCache, only when their
 * total size is over the shared limit. The cache root itself is never deleted.
 */
package com.velveza.cache.management;

import android.content.Context;

import java.io.File;

public class CacheManager {
    private static final String TAG = "com.velveza.cache.management.CacheManager";

	/**
	 * 1024 * 1024 = 1,048,576 bytes; this value is static and shared, so a change applies to every
	 * later trimCache.
	 */
	public static long mLimitSize = 1024 * 1024; // 1M

	public static void setThumbnailLimitSize(long aSize) {
		mLimitSize = aSize;
	}

	public static void trimCache(final Context context, final boolean aClearThumb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File lFiles;
				try {
					// getExternalCacheDir can return null when external storage is unavailable;
					// the resulting exception is caught and the trim is skipped.
					lFiles = new File(context.getExternalCacheDir().getPath());
					if (lFiles.isDirectory()) {
						long lTotalSize = 0;
						long lMaxSize = mLimitSize;
						for (File lFile : lFiles.listFiles()) {
							if (lFile.getPath().contains(".thumbnails")) continue;
							if (lFile.isDirectory()) {
								deleteDir(context, lFile);
							} else {
								// Only top-level files are counted, e.g. 600 KB + 500 KB =
								// 1,126,400 bytes, which is over 1,048,576, so the root is
								// cleared.
								if (aClearThumb) lTotalSize += lFile.length();
							}
						}
						// Clearing the root removes its remaining top-level files, but the root
						// folder stays because deleteDir keeps it.
						if (aClearThumb && lTotalSize > lMaxSize) deleteDir(context, lFiles);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}).start();
	}

	public static void forceTrimCache(final Context context, final boolean aClearThumb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File lFiles;
				try {
					lFiles = new File(context.getExternalCacheDir().getPath());
					if (lFiles.isDirectory()) {
						for (File lFile : lFiles.listFiles()) {
							if (lFile.getPath().contains(".thumbnails")) continue;
							if (lFile.isDirectory()) {
								deleteDir(context, lFile);
							}
						}
						// Unlike trimCache, this clears top-level files without any size check.
						if (aClearThumb) deleteDir(context, lFiles);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}).start();
	}

	private static void deleteDir(Context context, File folder) {
		if (folder != null && folder.isDirectory()) {
			for (File lFile : folder.listFiles()) {
				if (lFile.getPath().contains(".thumbnails")) continue;
				if (lFile.isDirectory()) {
					deleteDir(context, lFile);
				} else {
					lFile.delete();
				}
			}
		}
		// Thumbnail folders and the cache root survive; for any other folder, File.delete fails if
		// it still holds a skipped thumbnail entry.
		if (folder.getPath().contains(".thumbnails")) return;
		if (!folder.getPath().equalsIgnoreCase(context.getExternalCacheDir().getPath())) folder.delete();
	}

}
