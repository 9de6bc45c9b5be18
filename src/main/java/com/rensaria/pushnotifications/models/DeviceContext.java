/*
 * Collects device traits into one JSON object: brand and model, OS release, language, country,
 * time zone, a hash of the Wi-Fi MAC and its first three groups, manufacturer, a test-mode flag,
 * and a nested segmentation object of caller-set string pairs. The advertising id is looked up on
 * a background thread and added later, so a snapshot taken soon after construction may lack it.
 * Access after construction synchronizes on the instance, and toJson hands out a parsed copy.
 */
package com.rensaria.pushnotifications.models;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.rensaria.pushnotifications.utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceContext {
	
	/**
	 * Test mode is stored as a string, yet getTestMode can read it as a boolean because
	 * JSONObject.getBoolean accepts the strings true and false.
	 */
	private final String TRUE = "true", FALSE = "false";
	
	private final String ANDROID_OS = "Android";
	
	
	// Keys
	private final String
	
		DEVICE					= "device",
		OS							= "os",
		LANGUAGE				= "language",
		COUNTRY					= "country",
		TIME_ZONE				= "timeZone",
		TIME_ZONE_OFFSET	= "timeZoneOffset",
		MAC							= "mac",
		OUI							= "OUI",
		ADVERTISING_ID	= "advertisingId",
		ID_FOR_VENDOR		= "idForVendor",
		SEGMENTATION		= "segmentation",
		TEST_MODE				= "testMode";
			
	
	/**
	 * Shared between callers and the advertising-id thread; every write after construction holds
	 * this instance's lock.
	 */
	JSONObject map;
	
	
	public DeviceContext (final Context context) {
		
		this.map = new JSONObject ();
		
		// The advertising id lookup blocks, so it runs off the calling thread
		Thread advertisingIdLookup = new Thread (new Runnable () {
			@Override
			public void run () {
				
				try {
					String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo (context).getId ();
					synchronized (DeviceContext.this) {
						// Locks the same monitor as the synchronized methods, so this late write
						// cannot interleave with them.
						map.put (ADVERTISING_ID, advertisingId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					
					Utils.printWarningLog (getClass ().getName (), "AdvertisingId not available");
				}
				catch (NoClassDefFoundError e) {
					
					Utils.printWarningLog (getClass ().getName (), "*** The App does not include the API google-play-services.jar ***");
				}
			}
		});
		
		TimeZone timeZone = TimeZone.getDefault ();
		
		WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
		// Only a hash of the MAC is stored; with no MAC the entry is an empty string.
		String macAddress = wifiInfo.getMacAddress (), macAddressMD5 = macAddress != null ? Utils.toMD5 (macAddress) : "";
		
		try {
			map.put (DEVICE, Build.BRAND + " - " + Build.MODEL);
			map.put (OS, ANDROID_OS + " " + Build.VERSION.RELEASE);
			map.put (LANGUAGE, Locale.getDefault ().getLanguage ());
			map.put (COUNTRY, context.getResources ().getConfiguration ().locale.getCountry ());
			map.put (TIME_ZONE, timeZone.getID ());
			// Raw offset in milliseconds as a string, with no daylight-saving adjustment.
			map.put (TIME_ZONE_OFFSET, timeZone.getRawOffset () + "");
			map.put (MAC, macAddressMD5);
			if (macAddress != null) {
				
				// A six-group colon-separated address yields its first three groups joined by
				// colons; with fewer than three groups no OUI entry is written.
				String[] macAddressSplit = macAddress.split (":");
				if (macAddressSplit.length > 2)
					map.put (OUI, macAddressSplit [0] + ":" + macAddressSplit [1] + ":" + macAddressSplit [2]);
			}
			
			map.put (ID_FOR_VENDOR, Build.MANUFACTURER);
			map.put (TEST_MODE, FALSE);
		
		} catch (JSONException e) {
	
			e.printStackTrace ();
		}
		// Started only after the map is filled, so the lookup thread sees every field set above.
		advertisingIdLookup.start ();
	}
	
	
	public DeviceContext (String fromJsonString) {
		
		try {
			this.map = new JSONObject (fromJsonString);
	
		} catch (JSONException e) {
	
			e.printStackTrace ();
		}
	}
	
	
	public synchronized void setTestMode (boolean value) {
		
		try {
			map.put (TEST_MODE, value ? TRUE : FALSE);
	
		} catch (JSONException e) {
	
			e.printStackTrace ();
		}
	}
	
	
	public synchronized boolean getTestMode () {
		
		boolean result = false;
		try {
			result = this.map.getBoolean (TEST_MODE);
		}
		catch (JSONException e) {
			
			e.printStackTrace ();
		}
		
		return result;
	}
	
	
	/**
	 * Creates the segmentation object on first use, then returns the live map itself rather than a
	 * copy.
	 */
	public synchronized JSONObject addSegmentationParam (String key, String value) {
		
		JSONObject segmentation;
		
		try {
			segmentation = map.getJSONObject (SEGMENTATION);
		} catch (JSONException e1) {
			segmentation = new JSONObject ();
		}
		
		try {
			segmentation.put (key, value);
			map.put (SEGMENTATION, segmentation);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		
		return map;
	}
	
	
	public synchronized String getSegmentationParam (String key) {
		
		String result = null;
		try {
			// Returns null when there is no segmentation object or the key is absent.
			result = map.getJSONObject (SEGMENTATION).getString (key);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		return result;
	}
	
	
	public synchronized JSONObject toJson () {
		
		try {
			// Round-trips through text to give the caller an independent copy; if that fails the
			// live map is returned.
			return new JSONObject (this.map.toString ());
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		return this.map;
	}
}
