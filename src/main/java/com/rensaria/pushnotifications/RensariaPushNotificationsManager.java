/*
 * Stores push-service configuration (credentials, server environment, icon name, test mode and
 * segmentation parameters) through the preferences manager that Factory returns for the held
 * context, and reads it back. The constructor writes the three credentials at once. init registers
 * with NotificationsManager and starts a server-communication alarm, passing 30. Test mode and
 * segmentation parameters change through a read-modify-write of the stored DeviceContext. The
 * environment is stored as a server URL and turned back into a code by comparing strings.
 */
package com.rensaria.pushnotifications;

import android.content.Context;

import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.managers.AlarmsManager;
import com.rensaria.pushnotifications.managers.NotificationsManager;
import com.rensaria.pushnotifications.models.DeviceContext;

public class RensariaPushNotificationsManager {
	
	/**
	 * Set once by the constructor and used by every accessor; init uses its own parameter instead.
	 */
	Context context;
	public static final int ENV_WORLDWIDE = 1;
	public static final int ENV_CHINA = 2;

    /**
     * Private, so callers can select the staging servers only by passing the raw values 100 or
     * 101.
     */
    private static final int ENV_DEV_WORLDWIDE = 100;
    private static final int ENV_DEV_CHINA  = 101;

    public static final int EVENT_IMPRESSION = 1;
    public static final int EVENT_CLICK = 2;
    
    /**
     * Credentials are persisted here, before init is called.
     */
    public RensariaPushNotificationsManager(Context context, String authEntity, String organizationId, String apiKey) {
        this.context = context;
        setAuthEntity(authEntity);
        setOrganizationId(organizationId);
        setApiKey(apiKey);
    }
    
    public void init(Context context) {
    	NotificationsManager.registerIfNeeded(context);
    	AlarmsManager.startAlarm_ServerCommunication(context, 30);
    }
    
    public void setAuthEntity(String authEntity) {
    	Factory.getPreferencesManager(context).setAuthEntity(authEntity);
    }
    
    public void setOrganizationId(String organizationId) {
    	Factory.getPreferencesManager(context).setOrganizationId(organizationId);
    }
    
    public void setApiKey(String apikey) {
    	Factory.getPreferencesManager(context).setApiKey(apikey);
    }

    /**
     * Every code other than 2, 100 or 101 keeps the global production URL, ENV_WORLDWIDE included;
     * for example, 7 selects the global server.
     */
    public void setRensariaEnvironment(int environment) {
        String serverUrl = "https://www.pushservice-global.example";

        if (environment == ENV_CHINA)
        	serverUrl = "https://www.pushservice-cn.example";
        else if (environment == ENV_DEV_WORLDWIDE)
            serverUrl = "https://staging.pushservice-global.example";
        else if (environment == ENV_DEV_CHINA) {
            serverUrl = "https://staging.pushservice-cn.example";
        }
        
    	Factory.getPreferencesManager(context).setServerEnvironment(serverUrl);
    }
    
    public void setNotificationIcon(String drawableName) {
    	Factory.getPreferencesManager(context).setNotificationIconName(drawableName);
    }
    
    public void setTestMode(boolean testMode) {
    	// Loads the stored DeviceContext, changes it, and saves it back with setDeviceContext.
    	DeviceContext deviceContext = Factory.getPreferencesManager(context).getDeviceContext(context);
        deviceContext.setTestMode(testMode);
        Factory.getPreferencesManager(context).setDeviceContext(deviceContext);
    }
    
    public void addSegmentationParam(String key, String value) {
    	// Same load, change and save sequence as setTestMode, here for one key/value pair.
    	DeviceContext deviceContext = Factory.getPreferencesManager(context).getDeviceContext(context);
        deviceContext.addSegmentationParam(key, value);
        Factory.getPreferencesManager(context).setDeviceContext(deviceContext);
    }  

    public String getAuthEntity() {
		return Factory.getPreferencesManager(context).getAuthEntity();
	}
    
    public String getOrganizationId() {
		return Factory.getPreferencesManager(context).getOrganizationId();
	}

	public String getApiKey() {
		return Factory.getPreferencesManager(context).getApiKey();
	}

	/**
	 * Reverses setRensariaEnvironment; any stored URL matching none of the three strings yields
	 * ENV_WORLDWIDE, so storing code 7 reads back as 1. The stored value must be non-null, since
	 * equals is called on it.
	 */
	public int getRensariaEnvironment() {
		String envStr = Factory.getPreferencesManager(context).getServerEnvironment();
		
		int serverCode = ENV_WORLDWIDE;
		if (envStr.equals("https://www.pushservice-cn.example"))
			serverCode = ENV_CHINA;
        else if (envStr.equals("https://staging.pushservice-global.example"))
            serverCode = ENV_DEV_WORLDWIDE;
        else if (envStr.equals("https://staging.pushservice-cn.example"))
            serverCode = ENV_DEV_CHINA;
		
		return serverCode;
	}

	public String getNotificationIconName() {
		return Factory.getPreferencesManager(context).getNotificationIconName();
	}

	public boolean isTestMode() {
		DeviceContext deviceContext = Factory.getPreferencesManager(context).getDeviceContext(context);
        return deviceContext.getTestMode();
	}
	
	public String getSegmentationParam(String key) {
		DeviceContext deviceContext = Factory.getPreferencesManager(context).getDeviceContext(context);
		return deviceContext.getSegmentationParam(key);
	}
}
