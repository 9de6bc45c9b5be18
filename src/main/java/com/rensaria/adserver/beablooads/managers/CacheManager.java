/*
 * Keeps downloaded images in a size-bounded DiskLruCache under a subfolder of the app's cache
 * directory, and uses external storage when it is available. put decodes a stream to a Bitmap and
 * writes it back out as JPEG at quality 70 under the lowercased key. getBitmap and containsKey
 * look up that same lowercased key, so keys that differ only in case share one entry. The cache is
 * opened once in the constructor; if that fails the field stays null, containsKey, clearCache and
 * getCacheFolder check for null, and put and getBitmap catch the resulting exception and log it.
 */
package com.rensaria.adserver.beablooads.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.rensaria.adserver.beablooads.helpers.Helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheManager {

	public static final int IO_BUFFER_SIZE = 8 * 1024;	
	private static final String DISK_CACHE_SUBDIR = "RensariaMobileAdSDK";
	/**
	 * The total size of stored files is held to 2 MiB; beyond that DiskLruCache evicts the least
	 * recently used entries.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 2; // tamaño en bytes
    /**
     * DiskLruCache discards existing entries when the cache is opened with a different app
     * version.
     */
    private static final int APP_VERSION = 1;
    /**
     * Each entry holds one file, at index 0, which writeBitmapToFile writes and getBitmap reads.
     */
    private static final int VALUE_COUNT = 1;
	private static final String TAG = "CacheManager.class";
		

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;


	public CacheManager(Context context) {
		try {
			mDiskCache = DiskLruCache.open(getDiskCacheDir(context,DISK_CACHE_SUBDIR), APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
		} catch (IOException e) {
			Helper.printWarningLog(TAG, "Cannot open cache file");
		}
	}
	
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
			throws IOException, FileNotFoundException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0),
					IO_BUFFER_SIZE);
			// Returns the compress result; the stream is closed either way, and committing or
			// aborting the editor is left to put.
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	private File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use
        // external cache dir
        // otherwise use internal cache dir
        String cachePath = "";
        // External cache is tried when storage is mounted or built in; if that yields no
        // directory, the empty-path check below falls back to internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isExternalStorageRemovable()) {
        	File externalCacheDir = getExternalCacheDir(context);
        	if (externalCacheDir != null) {
        		cachePath = externalCacheDir.getPath();
        	}
        }
        if ("".equals(cachePath)){
        	cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }
	
	/*****************************/
	/**** Logic cache manager ****/
	/*****************************/


	public void put(String key, InputStream in){
		DiskLruCache.Editor editor = null;
		Bitmap s = null;
		try {
			// edit returns null while another edit of the same entry is open, and then nothing is
			// written.
			editor = mDiskCache.edit(key.toLowerCase());
			if (editor == null) {
				return;
			}
			 s = BitmapFactory.decodeStream(in);
			if (s != null && writeBitmapToFile(s, editor)) {
				mDiskCache.flush();
				// Commit makes the entry visible to get; on a failed decode or write, abort
				// discards the partial file instead.
				editor.commit();
				Helper.printWarningLog("cache_test_DISK_", "image put on disk cache " + key);
			} else {
				editor.abort();
				Helper.printWarningLog("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
			}
		} catch (IOException e) {
			Helper.printWarningLog("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		} catch (Exception e) {
			Helper.printWarningLog(TAG, "Error save on cache");
		}finally{
			try {
				// The caller's stream is closed here whether or not the write succeeded.
				in.close();
			} catch (IOException e) {
				Helper.printWarningLog(TAG, "Error closing stream");
			}
			
			if (s != null){
				// The decoded bitmap is only needed for re-encoding, so it is recycled once the
				// write is done.
				s.recycle();
				System.gc();
			}
		}
		
	}
	
	public InputStream getBitmap(String key){
		
		InputStream in = null;		
		DiskLruCache.Snapshot snapshot;
		try {
			// The stream is opened on the snapshot's file at index 0, and closing it is left to
			// the caller.
			snapshot = mDiskCache.get(key.toLowerCase());
			if (snapshot == null) {
				return null;
			}

			in = snapshot.getInputStream(0);
		} catch (IOException e) {
			Helper.printWarningLog(TAG, "Error taking image from cache");
		} catch (Exception e) {
			Helper.printWarningLog(TAG, "Error getting image");
		}
		
		return in;
	}
	
	public boolean containsKey(String key){
		DiskLruCache.Snapshot snap = null;
		if (mDiskCache == null) {
			return false;
		}
		try {
			// DiskLruCache counts a lookup as a use, so this check also moves the entry to most
			// recently used.
			snap = mDiskCache.get(key.toLowerCase());
			boolean result;
			if (snap != null) {
				result = true;
			}else {
				result = false;
			}
			return result;
		} catch (IOException e) {
			Helper.printWarningLog(TAG, "Error getting image from cache, we want to got it by key");
		} finally {
			if (snap != null) {
				// The snapshot holds open file streams, so it is closed on every path, including a
				// hit.
				snap.close();
			}
		}
		return false;
	}

	
	public void clearCache(){
		Helper.printWarningLog("cache_test_DISK_", "disk cache CLEARED");
		if (mDiskCache == null) {
			return;
		}
			try {
				File directory = mDiskCache.getDirectory();
				// delete removes every file in the cache directory and closes the cache.
				mDiskCache.delete();
				// delete() closes the cache: open it again, empty
				mDiskCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
			} catch (IOException e) {
				Helper.printWarningLog(TAG, "Thera have been a problem deleting cache");
			}
	}
	
	
	public File getCacheFolder(){
		return mDiskCache != null ? mDiskCache.getDirectory() : null;
	}
	
	public boolean isExternalStorageRemovable() {
        // Before API 9 the storage is treated as removable, so only a mounted state leads to the
        // external directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        } else {
        	return true;
        }
    }
	
	public File getExternalCacheDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return context.getExternalCacheDir();
        }

     // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds the same layout that later APIs return: the external storage root, then
        // Android/data, the package name and cache.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }
}
