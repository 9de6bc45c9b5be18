package com.rensaria.adserver.beablooads.context;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.rensaria.adserver.beablooads.helpers.Helper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context class.
 */
public class AdContext {
	
	private final String TAG = "AdContext.class";
	
	private final String TRUE = "true";
	private final String FALSE = "false";
	
	//
	// Android context params
	//
	
	/** The Constant ANDROID_OS. */
	private final String ANDROID_OS = "Android";
	/** The Constant DEVICE. */
	private final String DEVICE = "device";
	/** The Constant OS. */
	private final String OS = "os";
	/** The Constant MAC. */
	private final String MAC = "mac";
	/** The Constant ADVERTISING_ID. */
	private final String ADVERTISING_ID = "advertisingId";
	/** The Constant ID_FOR_VENDOR. */
	private final String ID_FOR_VENDOR = "idForVendor";
	/** The Constant TEST_MODE. */
	private final String TEST_MODE = "testMode";
	/** The Constant SPONSORED_BY. */
	private final String SPONSORED_BY = "sponsoredBy";
	/** The Constant LANGUAGE. */
	private final String LANGUAGE = "language";	
	
	

	/** Hashmap. */
	Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Instantiates a new context.
	 */
	public AdContext(final Context context) {
		
		// The advertising ID lookup blocks, so it runs on its own thread. Until it finishes, or if
		// it fails, toJson has no advertisingId key.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch;
				// it arises when the host app ships without Google Play services.
				try{			
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					setAdvertisingId(adInfo.getId());
				}catch(Exception e){
					Helper.printWarningLog(TAG, "AdvertisingId not available");
				}catch (NoClassDefFoundError e) {Helper.printWarningLog(TAG, "*** The App does not include the API google-play-services.jar ***");}				
			}
		}).start();
		
		// Values look like "BRAND - MODEL" and, below, "Android 4.4".
		setDevice(Build.BRAND + " - " + Build.MODEL);
		setOs(ANDROID_OS + " " + Build.VERSION.RELEASE);
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The MAC is stored as returned, possibly null; JSONObject.put with a null value removes
		// the key, so toJson then omits it.
		setMac(wimanager.getConnectionInfo().getMacAddress());
		setIdForVendor(Build.MANUFACTURER);
		setLanguage(Locale.getDefault().getLanguage());
		
		setTestMode(false);
	}

	/**
	 * Gets the device.
	 * @return the device
	 */
	private String getDevice() {
		return map.get(DEVICE);
	}

	/**
	 * Sets the device.
	 * @param device
	 *            the new device
	 */
	private void setDevice(final String device) {
		map.put(DEVICE, device);
	}

	/**
	 * Gets the oS.
	 * @return the oS
	 */
	private String getOS() {
		return map.get(OS);
	}

	/**
	 * Sets the os.
	 * @param os
	 *            the new os
	 */
	private void setOs(final String os) {
		map.put(OS, os);
	}

	/**
	 * Gets the mac.
	 * @return the mac
	 */
	private String getMac() {
		return map.get(MAC);
	}

	/**
	 * Sets the mac.
	 * @param Mac
	 *            the new mac
	 */
	private void setMac(final String Mac) {
		map.put(MAC, Mac);
	}

	/**
	 * Gets the advertising id.
	 * @return the advertisingId
	 */
	private String getAdvertisingId() {
		return map.get(ADVERTISING_ID);
	}

	/**
	 * Sets the advertising id.
	 * @param AdId
	 *            the new advertisingId
	 */
	private void setAdvertisingId(final String AdId) {
		map.put(ADVERTISING_ID, AdId);
	}

	/**
	 * Gets the id for vendor.
	 * @return the idForVendor
	 */
	private String getIdForVendor() {
		return map.get(ID_FOR_VENDOR);
	}

	/**
	 * Sets the id for vendor.
	 * @param IdVendor
	 *            the new idForVendor
	 */
	private void setIdForVendor(final String IdVendor) {
		map.put(ID_FOR_VENDOR, IdVendor);
	}
	
	public String getLanguage() {
		return map.get(LANGUAGE);
	}
	
	public void setLanguage(final String language) {
		map.put(LANGUAGE, language);
	}
	
	/**
	 * Gets the sponsored by.
	 * @return the sponsoredBy
	 */
	public String getSponsoredBy() {
		return map.get(SPONSORED_BY);
	}

	/**
	 * Sets the sponsored by.
	 * @param sponsored
	 *            the new sponsoredBy
	 */
	public void setSponsoredBy(final String sponsored) {
		map.put(SPONSORED_BY, sponsored);
	}
	
	/**
	 * Sets the test mode.
	 * @param testMode
	 *            the new test mode
	 */
	public void setTestMode(final boolean testMode) {
		// The map holds only strings, so test mode is stored as "true" or "false". isTestMode
		// treats any other value as false, including one written through addParam.
		if (testMode)
			map.put(TEST_MODE, TRUE);
		else
			map.put(TEST_MODE, FALSE);
	}

	
	/**
	 * Checks if is test mode.
	 * @return true, if checks if is test mode
	 */
	public boolean isTestMode() {
		return TRUE.equals(map.get(TEST_MODE));
	}

	/**
	 * Custom params share the map with the collected keys, so a key such as "os" or "testMode"
	 * overwrites the built-in value, and every entry is sent by toJson.
	 */
	public void addParam(String key, String value){
		map.put(key, value);
	}
	
	public String getParam(String key){
		return map.get(key);
	}
	
	/**
	 * Converts the context Object to json.
	 * @return the JSON object
	 */
	public JSONObject toJson() {

		JSONObject j = new JSONObject();
		// A synchronized map must be locked by hand while iterating. Without the lock, the
		// advertising ID thread could write mid-loop and throw ConcurrentModificationException.
		synchronized (map) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				try {
					j.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					Helper.printWarningLog(TAG, "Incorrect json");
				}
			}
		}
		return j;
	}
}
