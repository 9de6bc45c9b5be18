/*
 * Stores downloaded ad images as files in a fixed subfolder of the app's internal files directory
 * and reads or deletes them by name. Each file is named by the caller, and the delete helpers
 * build the name as an ad's content id plus a thumbnail suffix. saveImageToDisk streams a URL
 * straight to that file and reports failure as a negative code; getDiskDir creates the folder on
 * demand before any path is returned.
 */
package com.rensaria.adserver.beablooads.managers;

import android.content.Context;

import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.models.Ad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
*  Manages the saving of the images to Disk
*/
public class FileManager{

	private static final String DISK_SUBDIR = "offline/RensariaMobileAdSDK";
    
	private final String TAG = "FileManager.class";
	
	/**
	 * Used only to locate the app's internal files directory.
	 */
	Context context;

	public FileManager(Context ctx) {
		context = ctx;
	}

	/** 
	 * InputStream is used to download the file
	 * FileOutputStream writes the downloaded bytes to the disk through a temp byte array
	 * In the end both of them are closed and garbage collection is requested.
	 */
	public int saveImageToDisk(String url, String filename) {
		// Returns 0 on success, -1 when the target file cannot be opened, -2 for a malformed URL
		// and -3 for any other I/O failure.
		InputStream is = null; 
		FileOutputStream fos = null;
		int errorResult = 0;

		File file = getDiskDir(filename);
		
		try { 
			// The file is opened, and any existing copy truncated, before the URL is parsed, so a
			// failed download can leave an empty or partial file.
			fos = new FileOutputStream(file); // Saving the downloaded file
			URL oUrl = new URL(url); 
			is = oUrl.openConnection().getInputStream(); 
			byte[] buffer = new byte[8192];
			int byteCount = is.read(buffer); 
			
			// read returns -1 at end of stream; each chunk of up to 8192 bytes is written as read.
			while(byteCount != -1) { 
				fos.write(buffer, 0, byteCount); 
				byteCount = is.read(buffer); 
			} 
		}
		catch(FileNotFoundException ex) { 	
			// FileNotFoundException and MalformedURLException both extend IOException, so they
			// have to be caught before it for -1 and -2 to be reported.
			errorResult = -1;
		} 
		catch( MalformedURLException ex ) { 	
			errorResult = -2;
		} 
		catch( IOException ex ) { 	
			errorResult = -3;
		} 
		finally {
			try {
				if(fos != null) {
					fos.close();
				}
				if(is != null) {
					is.close();
				}
				System.gc();
			}
			catch(IOException ex) {}			
		}
		return errorResult; 
	}
	
	/**
	 * Returns null when the file is missing; otherwise the caller owns the stream and must close
	 * it.
	 */
	public InputStream getImageFromDisk(String fileName) {
		
		File file = getDiskDir(fileName);
		InputStream is = null;
		
		try {
			is = new FileInputStream(file);
		}
		catch (FileNotFoundException ex) {
			Helper.printInfoLog(TAG, "File does not exists");
		}
		
		return is;
	}
	
	public void deleteOfflineAdImages(Ad offlineAd, String thumbSuffix) {
		deleteAllOfflineImages(offlineAd.getContentId() + thumbSuffix);

	}
	
	/**
	 * Deletes the files named exactly as a specific string
	 *
	 * @param pictureName
     */
	public void deleteAllOfflineImages(String pictureName){

		File dir = new File(getDirectoryName());

		try {
			if (dir != null) {
				// listFiles returns null when the directory cannot be listed; the resulting
				// exception is swallowed and nothing is deleted.
				for (File name : dir.listFiles()) {
					if (name != null && name.getName().equals(pictureName)) {
						name.delete();
					}
				}
			}
		}catch (Exception e){}
	}
	
	public void deleteOfflineImages(ArrayList<Ad> adstoRemove, String thumbSuffix) {
		
		for (int i = 0; i < adstoRemove.size(); ++i) {
			try {
				File file = getDiskDir(adstoRemove.get(i).getContentId() + thumbSuffix);
				file.delete();
			}
			catch (Exception ex) {
				Helper.printInfoLog(TAG, "Error removing file");
			}
		}
	}

	/**
	 * Creates the directory as a side effect, even when the path is only used for reading or
	 * deleting.
	 */
	private File getDiskDir(String filename) {

		File dir = new File(getDirectoryName());
		File file;

		if (!dir.exists()) {
			dir.mkdirs();
		}

		file = new File(getDirectoryName() + File.separator + filename);

		return file;
	}

	private String getDirectoryName() {
		return context.getFilesDir() + File.separator + DISK_SUBDIR;
	}
}
