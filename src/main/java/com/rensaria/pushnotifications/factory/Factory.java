/*
 * Creates one web service manager, one preferences manager and one data manager for the push
 * notification code, then reuses them. Each is built with the context of its first request, and
 * later calls return that same instance whatever context they pass.
 */
package com.rensaria.pushnotifications.factory;

import android.content.Context;

import com.rensaria.pushnotifications.managers.DataManager;
import com.rensaria.pushnotifications.managers.PreferencesManager;
import com.rensaria.pushnotifications.managers.WSManager;

public class Factory {

	private static WSManager wsManager = null;
	private static PreferencesManager preferencesManager = null;
	private static DataManager dataManager = null;
	
	public static WSManager getWSManager(Context context) {
		if(wsManager == null)
			wsManager = new WSManager(context);
		
		return wsManager;
	}
	
	public static PreferencesManager getPreferencesManager(Context context) {
		if(preferencesManager == null)
			preferencesManager = new PreferencesManager(context);
		
		return preferencesManager;
	}
	
	public static DataManager getDataManager(Context context) {
		if(dataManager == null)
			dataManager = new DataManager(context);
		
		return dataManager;
	}
}
