/*
 * Hands out one shared instance of each of four ad-server managers, and builds each one on the
 * first call that asks for it. The manager's constructor gets the context passed on that first
 * call. Later calls ignore their context argument and return the same object for the life of the
 * process.
 */
package com.rensaria.adserver.beablooads.factory;

import android.content.Context;

import com.rensaria.adserver.beablooads.managers.CacheManager;
import com.rensaria.adserver.beablooads.managers.DataManager;
import com.rensaria.adserver.beablooads.managers.FileManager;
import com.rensaria.adserver.beablooads.managers.WSManager;

public class Factory {

	private static WSManager wsManager = null;
	private static DataManager dataManager = null;
	private static CacheManager cacheManager = null;
	private static FileManager fileManager = null;
	
	public static WSManager getWSManager(Context context) {
		if(wsManager == null)
			wsManager = new WSManager(context);
		
		return wsManager;
	}
	
	public static DataManager getDataManager(Context context) {
		if(dataManager == null)
			dataManager = new DataManager(context);
		
		return dataManager;
	}
	
	public static CacheManager getCacheManager(Context context) {
		if(cacheManager == null)
			cacheManager = new CacheManager(context);
		
		return cacheManager;
	}
	
	public static FileManager getFileManager(Context context) {
		if(fileManager == null)
			fileManager = new FileManager(context);
		
		return fileManager;
	}
}
