/*
 * Lazily creates and caches one shared instance of each of five managers in static fields, so
 * every caller asking for the same manager gets the same object until clear() runs. The Context is
 * used only by the call that creates an instance; later calls return the cached object and ignore
 * the Context they pass.
 */
package com.rensaria.beacons.factory;

import android.content.Context;

import com.rensaria.beacons.managers.DataManager;
import com.rensaria.beacons.managers.FileManager;
import com.rensaria.beacons.managers.PreferencesManager;
import com.rensaria.beacons.managers.TrackerManager;
import com.rensaria.beacons.managers.WSManager;

public class Factory {

	private static WSManager wsManager = null;
	private static PreferencesManager prefsManager = null;
	private static DataManager dataManager = null;
	private static FileManager fileManager = null;
	private static TrackerManager trackerManager = null;
	
	public static WSManager getWSManager(Context context) {
		if(wsManager == null)
			wsManager = new WSManager(context);
		
		return wsManager;
	}
	
	public static PreferencesManager getPrefsManager(Context context) {
		if(prefsManager == null)
			prefsManager = new PreferencesManager(context);
		
		return prefsManager;
	}
	
	public static DataManager getDataManager(Context context) {
		if(dataManager == null)
			dataManager = new DataManager(context);
		
		return dataManager;
	}
	
	public static FileManager getFileManager(Context context) {
		if(fileManager == null)
			fileManager = new FileManager(context);
		
		return fileManager;
	}
	
	public static TrackerManager getTrackerManager(Context context) {
		if(trackerManager == null)
			trackerManager = new TrackerManager(context);
		
		return trackerManager;
	}
	
	/**
	 * Drops all five cached instances, so the next getter call for each builds a new one from the
	 * Context it is given.
	 */
	public static void clear() {
		wsManager = null;
		dataManager = null;
		prefsManager = null;
		fileManager = null;
		trackerManager = null;
	}
}
