/*
 * Collects device, network and locale attributes into one thread-safe string map that callers read
 * by key or copy whole. The constructor fills the map right away, except for the advertising id,
 * which a background thread adds later. A read just after construction may therefore find that key
 * missing. The named getters and setters and addParam all write to the same map, so calling
 * addParam with one of the private key strings overwrites that attribute.
 */
package com.rensaria.beacons.context;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.rensaria.beacons.helpers.Helper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceContext {

	private final String TAG = "BeaconContext.class";
	private final String TRUE = "true";
	private final String FALSE = "false";
	private final String ANDROID_OS = "Android";
	private final String DEVICE = "device";
	private final String OS = "os";
	private final String MAC = "mac";
	private final String OUI = "OUI";
	private final String ADVERTISING_ID = "advertisingId";
	private final String ID_FOR_VENDOR = "idForVendor";
	private final String SDK_VERSION = "SDKVersion";
	private final String COUNTRY = "deviceCountry";
	private final String TIME_ZONE = "timeZone";
	private final String TIME_ZONE_OFFSET = "timeZoneOffset";
	private final String SPONSORED_BY = "sponsoredBy";
	private final String LANGUAGE = "language";
	
	/**
	 * Synchronized wrapper because the advertising-id thread and callers may write at the same
	 * time; single get and put calls need no extra locking, but iterating the map does.
	 */
	Map<String, String> map;
	
	public DeviceContext(final Context context){
		map = Collections.synchronizedMap(new HashMap<String, String>());
		
		// The lookup runs off the calling thread; on any failure it only logs a warning and leaves
		// the advertising id key unset. NoClassDefFoundError needs its own catch because it is an
		// Error, not an Exception.
		new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
            		setAdvertisingId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
            	}
            	catch(Exception e) {
            		Helper.printWarningLog(TAG, "AdvertisingId not available");
            	}
            	catch (NoClassDefFoundError e) {
            		Helper.printWarningLog(TAG, "*** The App does not include the API google-play-services.jar ***");
            	}
            }
        }).start();
		
		setDevice(Build.BRAND + " - " + Build.MODEL);
		setOs(ANDROID_OS + " " + Build.VERSION.RELEASE);
		WifiManager wManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wManager.getConnectionInfo();
		setMac(wInfo.getMacAddress());
		setIdForVendor(Build.MANUFACTURER);
		map.put(SDK_VERSION, "0.0.12");
		map.put(COUNTRY, context.getResources().getConfiguration().locale.getCountry());
		TimeZone tz = TimeZone.getDefault();
		map.put(TIME_ZONE, tz.getID());
		// Raw offset in milliseconds as a decimal string, ignoring daylight saving; a zone one
		// hour ahead of UTC gives "3600000".
		map.put(TIME_ZONE_OFFSET, tz.getRawOffset() + "");
		setLanguage(Locale.getDefault().getLanguage());
	}
	
	public HashMap<String, String> getHashMap(){
		synchronized (map) {
			// The copy constructor iterates the wrapper, which must happen while holding its lock;
			// callers may change the returned map without touching this context.
			return new HashMap<String, String>(map);
		}
	}
	
	public void addParam(String key, String value){
		map.put(key, value);
	}
	
	public String getParam(String key){
		return map.get(key);
	}
	
	private String getDevice() {
		return map.get(DEVICE);
	}
	
	private void setDevice(String device) {
		map.put(DEVICE, device);
	}
	
	private String getOS() {
		return map.get(OS);
	}
	
	private void setOs(String os) {
		map.put(OS, os);
	}
	
	/**
	 * A null address leaves both keys unset. Otherwise the map gets the Helper.toMD5 hash of the
	 * address, and the OUI is built from the first three colon-separated groups:
	 * "AA:BB:CC:DD:EE:FF" gives "AA:BB:CC". With fewer than three groups only the hash is stored.
	 */
	private void setMac(String mac){
		if(mac != null) {
			String macMD5 = Helper.toMD5(mac);
			map.put(MAC, macMD5);
			String[] aux = mac.split(":");
			if(aux.length > 2) {
				map.put(OUI, aux[0] + ":" + aux[1] + ":" + aux[2]);
			}
		}		
	}
	
	private void setAdvertisingId(String advertisingId) {
		map.put(ADVERTISING_ID, advertisingId);
	}
	
	private void setIdForVendor(String idForVendor) {
		map.put(ID_FOR_VENDOR, idForVendor);
	}

	public String getMac() {
		return map.get(MAC);
	}

	public String getAdvertisingId() {
		return map.get(ADVERTISING_ID);
	}

	public String getIdForVendor() {
		return map.get(ID_FOR_VENDOR);
	}
	
	public String getLanguage() {
		return map.get(LANGUAGE);
	}
	
	public void setLanguage(String language) {
		map.put(LANGUAGE, language);
	}
		
	public String getSponsoredBy() {
		return map.get(SPONSORED_BY);
	}

	public void setSponsoredBy(String sponsoredBy) {
		map.put(SPONSORED_BY, sponsoredBy);
	}
	
}
