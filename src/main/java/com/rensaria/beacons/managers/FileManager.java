/*
 * Stores downloaded content files under the app's private files directory, in an images or videos
 * subfolder chosen by content type 1 or 2. saveAsset copies a stream to that path, existAsset and
 * getAssetPath locate it, and deleteAsset removes it, all building the same path from the unique
 * name and type.
 */
package com.rensaria.beacons.managers;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class FileManager {

	private final String TAG = "FileManager.class";
	Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	public boolean existAsset(String uniqueName, int contentType) {
		String assetPath = getAssetPath(uniqueName, contentType);
		File f = new File(assetPath);
		return f.exists();
	}

	public int saveAsset(InputStream inputStream, String uniqueName, int contentType) {
		FileOutputStream outputStream = null;
		// 0 means success; -1 the file could not be opened, -2 a malformed URL, -3 any other I/O
		// error during the copy.
		int result = 0; //Ok result

		//Save in disk the image for the given content
		File file = getDiskDir(uniqueName, contentType);
		try {
			// Create new file to write the downloaded file
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int b = inputStream.read(buffer); b != -1; b = inputStream.read(buffer)){
				outputStream.write(buffer, 0, b);
			}
		} catch (FileNotFoundException fnf)	{
			result = -1; //Problema escribiendo el fichero
		} catch (MalformedURLException mal)	{
			result = -2; //Problema con la URL
		} catch (IOException io) {
			result = -3; //Problema IO
		} finally {
			try {
				if (outputStream != null) outputStream.close();
				// The caller's input stream is closed here too, so it cannot be read again
				// afterwards.
				if (inputStream != null) inputStream.close();
				System.gc();
			} catch (IOException io) {
				//Problems closing output stream or input stream
			}

		}
		return result;
	}

	public void deleteAsset(String uniqueName, int contentType) {
		try {
			File file = getDiskDir(uniqueName, contentType);
			// File.delete returns false rather than throwing for a missing file, and any exception
			// is ignored.
			file.delete();
		} catch (Exception e) {
		}
	}

	public String getAssetPath(String uniqueName, int contentType) {
		String path = getDirectoryName(contentType) +  File.separator + uniqueName;
		return path;
	}

	private File getDiskDir(String uniqueName, int contentType) {
		// Unlike getAssetPath, this creates the directory when it does not exist yet.
		File dirFile = new File(getDirectoryName(contentType));

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		return new File(getDirectoryName(contentType) + File.separator + uniqueName);
	}

	private String getDirectoryName(int type) {
		String subPath = "";
		// Any other type uses the assets folder itself.
		if (type == 1) {
			subPath = "images";
		} else if (type == 2) {
			subPath = "videos";
		}

		return context.getFilesDir() + File.separator + "RensariaBeaconsSDK/assets/" + subPath;
	}
}
