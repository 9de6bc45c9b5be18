/*
 * Talks to the beacon server over HTTP(S) and keeps an auth token in shared preferences. Public
 * calls build an endpoint from the environment URL in PrefsManager plus the organization id and
 * put their fields into a JSON object. They pass it to sendToServerWithAuth, which makes sure a
 * stored, unexpired token exists, fetching one with Basic credentials if needed, before
 * sendToServer encodes and sends the body. Replies feed DataManager and the file manager:
 * getBeacons replaces stored beacons, then removes and downloads asset files, and getConf turns a
 * reply into an SDKConf. A null reply stands for offline, a non-200 status or a failure.
 */
package com.rensaria.beacons.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import com.rensaria.beacons.context.DeviceContext;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.helpers.Helper;
import com.rensaria.beacons.models.RensariaBeacon;
import com.rensaria.beacons.models.BeaconContent;
import com.rensaria.beacons.models.SDKConf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class WSManager {

	private final String TAG = "WSManager.class";
	
	Context context;
	
	private final int NUM_ATTEMPS = 3;
	
	// KEY FOR JSESSION COOKIE
	private final String KEY_COOKIE_JSESSIONID = "JSESSIONID";	
	private Cookie cookie_jsessionid = null;
	
	
	/**
	 * Opened once per instance on the "rensaria_prefs" file; the token is read and written here
	 * under a single key.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	public WSManager(Context _context) {
		context = _context;
		sharedPreferences = context.getSharedPreferences("rensaria_prefs",  Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	/**
	 * Runs the network call on the caller's thread, and the reply is applied only when it arrives
	 * with HTTP 200, so otherwise the stored beacons stay as they were. deviceContext must not be
	 * null, because its getters are called directly.
	 */
	public void getBeacons(String organizationId, String apiKey, double latitude, double longitude, JSONObject wakeUpBeacon, JSONObject segmentation, final DeviceContext deviceContext, boolean testMode) {
		String urlServer = Factory.getPrefsManager(context).getRensariaEnvironmentUrl();
		String url = "[%URL_SERVER%][%ORGANIZATION_ID%]/getBeacons".replace("[%URL_SERVER%]", urlServer);
		url = url.replace("[%ORGANIZATION_ID%]", organizationId);
		
		JSONObject params = new JSONObject();
		try {
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			params.put("testMode", testMode ? "true" : "false");
			if (segmentation != null) {
				params.put("segmentation", segmentation);
			}
			if (wakeUpBeacon != null) {
				params.put("wakeupBeacon", wakeUpBeacon);
			}
			if(deviceContext.getAdvertisingId() != null) {
				params.put("advertisingId", deviceContext.getAdvertisingId());
			}
			if(deviceContext.getMac() != null) {
				params.put("mac", deviceContext.getMac());
			}
			if(deviceContext.getIdForVendor() != null) {
				params.put("idForVendor", deviceContext.getIdForVendor());
			}
			
			JSONObject result = sendToServerWithAuth(organizationId, apiKey, url, params.toString(), false);
			if (result != null) {
				processGetBeacons(result);
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Old contents and beacons are read before saveBeacons overwrites them, because both the
	 * detection dates and the asset cleanup need the previous state; nothing after the save runs
	 * if the save fails.
	 */
	private void processGetBeacons(JSONObject result) {
		//old content to detect changes and download new assets
		ArrayList<BeaconContent> bContents = Factory.getDataManager(context).getContents();
		
		//get old beacons to save last detection date after call new beacons
		ArrayList<RensariaBeacon> bBeacons = Factory.getDataManager(context).getRensariaBeacons();
		
		//save the new beacons
		if (Factory.getDataManager(context).saveBeacons(result)) {
			
			//update beacon last detection date
			Factory.getDataManager(context).updateBeaconsLastDetection(bBeacons);
			
			//delete old assets
			deleteOldAssets(bContents);
			
			//download new assets
			downloadNewAssets();
		}
	}
	
	/**
	 * Returns null when offline, on a non-200 reply, or when the reply is not marked as a server
	 * configuration.
	 */
	public SDKConf getConf(String organizationId, String apiKey, boolean testMode) {
		String urlServer = Factory.getPrefsManager(context).getRensariaEnvironmentUrl();
		String url = "[%URL_SERVER%][%ORGANIZATION_ID%]/sdkConf".replace("[%URL_SERVER%]", urlServer);
		url = url.replace("[%ORGANIZATION_ID%]", organizationId);

		JSONObject params = new JSONObject();
		SDKConf conf = null;
		try {
			params.put("testMode", testMode ? "true" : "false");
			
			JSONObject result = sendToServerWithAuth(organizationId, apiKey, url, params.toString(), false);
			if (result != null) {
				conf = processConfiguration(result);
			}
		} catch (JSONException e) {}
		return conf;
	}
	
	private SDKConf processConfiguration(JSONObject result) {
		SDKConf conf = null;
		try {
			// A missing or non-integer serverConfiguration throws and yields null, and any value
			// other than 1 also yields null.
			int serverConfiguration = result.getInt("serverConfiguration");
			if (serverConfiguration == 1) {
				conf = new SDKConf(result);
			}
		} catch (JSONException e) {
			Helper.printWarningLog(this.getClass().getName(), "Incorrect JSON: " + (e != null ? e.getMessage() : ""));
			conf = null;
		}
		return conf;
	}
	
	/**
	 * True only when sendToServer returned an object, which it does for HTTP 200 even with an
	 * empty body. Null params skip the request and give false. The request is a POST carrying the
	 * auth token.
	 */
	public boolean sendLogData(String organizationParentId, String apiKey, JSONObject params) {
		boolean result = false;
		JSONObject jsonResult = null;
		try {
			String urlServer = Factory.getPrefsManager(context).getRensariaEnvironmentUrl();
			String url = "[%URL_SERVER%][%ORGANIZATION_ID%]/logBeaconData".replace("[%URL_SERVER%]", urlServer);
			url = url.replace("[%ORGANIZATION_ID%]", organizationParentId);
			
			if (params != null) {
				jsonResult = sendToServerWithAuth(organizationParentId, apiKey, url, params.toString(), true);
			}
			result = jsonResult != null ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Same contract as sendLogData, posted to the logDeviceContext endpoint.
	 */
	public boolean sendDeviceContext(String organizationParentId, String apiKey, JSONObject params) {
		boolean result = false;
		JSONObject jsonResult = null;
		try {
			String urlServer = Factory.getPrefsManager(context).getRensariaEnvironmentUrl();
			String url = "[%URL_SERVER%][%ORGANIZATION_ID%]/logDeviceContext".replace("[%URL_SERVER%]", urlServer);
			url = url.replace("[%ORGANIZATION_ID%]", organizationParentId);
			
			if (params != null) {
				jsonResult = sendToServerWithAuth(organizationParentId, apiKey, url, params.toString(), true);
			}
			result = jsonResult != null ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Starts a new thread and returns at once, and the reply is dropped. The segmentation is
	 * posted to the caller's full URL as segmentation= followed by the encoded JSON, without the
	 * auth header.
	 */
	public void sendMagicSign(final String url, final JSONObject segmentation) {
		Thread th = new Thread(new Runnable() {	
			@Override
			public void run() {
				sendToServer(url, "segmentation=", (segmentation != null ? segmentation.toString() : null), true, false);
			}
		});
		th.start();
	}
	
	/**
	 * Gives false when the asset already exists, since nothing is downloaded, and also on URL or
	 * I/O errors. It gives true only when saveAsset reports a value of zero or more.
	 */
	public boolean downloadAsset(String url, String name, int type) {
		boolean result = false;
		try {
			if (!Factory.getFileManager(context).existAsset(name, type)) {				
				URL urlInternet = new URL(url);
				int asset = Factory.getFileManager(context).saveAsset(urlInternet.openConnection().getInputStream(), name, type);
				if (asset >= 0) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private void deleteOldAssets(ArrayList<BeaconContent> bContents) {
		if (bContents != null) {			
			for (int i = 0; i < bContents.size(); i++) {
				if (Factory.getDataManager(context).mustDeleteAsset(bContents.get(i))) {					
					// The contentId-beaconId name matches the one downloadNewAssets builds, so the
					// file removed is the one downloaded for that content.
					String name = bContents.get(i).getContentId() + "-" + bContents.get(i).getBeaconId();
					int type = bContents.get(i).getType();
					Factory.getFileManager(context).deleteAsset(name, type);
				}
			} 				
			// Empties the caller's list once its files have been handled.
			bContents.clear();
		}
	}
	
	/**
	 * Each cursor row must supply assetURL, type, contentId and beaconId. downloadAsset catches
	 * its own URL and I/O errors, so one failed download does not stop the loop, while any other
	 * exception ends it; finally always closes the cursor.
	 */
	public boolean downloadNewAssets() {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = Factory.getDataManager(context).getContentsToDownload();
			if(cursor.moveToFirst()) {
				do {					
					String url = cursor.getString(cursor.getColumnIndex("assetURL"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String name = cursor.getString(cursor.getColumnIndex("contentId")) + "-" + cursor.getString(cursor.getColumnIndex("beaconId"));
					downloadAsset(url, name, type);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return result;
	}
	
	/**TOKEN*/
	private boolean checkAuthToken() {
		// An unset token reads back as empty and fails here without being parsed.
		String authToken = getAuthToken();
		if (!"".equals(authToken)) {
			if (!isAuthTokenExpired(authToken)) {
				return true;
			}
		}
		return false;
	}
	
	/**TOKEN*/
	private boolean isAuthTokenExpired(String authToken) {
		boolean isExpired = true;
		try {
			// The token is read as dot-separated parts, and the middle one is decoded as URL-safe
			// Base64 JSON. exp is in seconds, so exp 100 becomes 100000 ms before being compared
			// with now, and equality counts as expired. Any failure, such as a token without a dot
			// or without exp, also counts as expired.
			String[] split = authToken.split("\\.");
			byte[] data = Base64.decode(split[1], Base64.URL_SAFE);		
			String jsonStr = new String(data, "UTF-8");
			JSONObject json = new JSONObject(jsonStr);				
			long expDate = json.getLong("exp") * 1000; // convert to ms
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (expDate <= currentTime) {
				isExpired = true;
			} else {
				isExpired = false;
			}	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			isExpired = true;
		} catch (Exception e) {
			e.printStackTrace();
			isExpired = true;
		}
		return isExpired;
	}
	
	/**TOKEN*/
	private void setAuthToken(String authToken) {
		// Null or empty values are ignored and leave any stored token in place; clearing goes
		// through resetAuthToken. commit writes synchronously.
		if (authToken != null && !"".equals(authToken)) {
			editor.putString("rensaria_beacons_auth", authToken);
			editor.commit();
		}
	}
	
	/**TOKEN*/
	private String getAuthToken() {
		return sharedPreferences.getString("rensaria_beacons_auth", "");
	}
	
	/**TOKEN*/
	public void resetAuthToken() {
		editor.putString("rensaria_beacons_auth", "");
		editor.commit();
	}
	
	/**TOKEN*/
	private JSONObject sendToServerWithAuth(String organizationId, String apiKey, String url, String params, boolean postRequest) {
		JSONObject json = null;
		boolean tokenAuthOk = checkAuthToken();
		if (!tokenAuthOk) {
			getAuthTokenFromServer(organizationId, apiKey);
			tokenAuthOk = checkAuthToken();
		}
		if (tokenAuthOk) {
			json = sendToServer(url, "json=", params, postRequest, true);
		}
		return json;
	}

	private void getAuthTokenFromServer(String organization, String api_key) {
		setAuthToken("");

		if (Helper.isOnline(context)) {
			String urlServer = Factory.getPrefsManager(context).getRensariaEnvironmentUrl();
			String url = "[%URL_SERVER%]auth".replace("[%URL_SERVER%]", urlServer);

			try {
				HttpsURLConnection huc;
				huc = (HttpsURLConnection) new URL(url).openConnection();
				huc.setSSLSocketFactory(getSSLSocketFactory());
				// Credentials go out as HTTP Basic: organization:apiKey in UTF-8, Base64 without
				// line breaks, so "a:b" becomes "Basic YTpi".
				String credentials = organization + ":" + api_key;
				byte[] encoded = Base64.encode(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
				String base64Data = new String(encoded); 
				credentials = "Basic " + base64Data;			
				huc.setRequestProperty("Authorization", credentials);

				if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String header = huc.getHeaderField("auth");
					// Only a header value with exactly three dot-separated parts is stored, which
					// is the shape isAuthTokenExpired parses.
					if (header != null && header.split("\\.").length == 3) {
						setAuthToken(header);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when offline, on any exception or on a non-200 status; a 200 reply with an
	 * empty body yields an empty JSONObject.
	 */
	private JSONObject sendToServer(String myUrl, String nameParams, String params, boolean postRequest, boolean withAuthToken) {
		JSONObject json = null;
		String str = "";
		if (Helper.isOnline(context)) {
			try {
				SSLSocketFactory factory = getSSLSocketFactory();
				
				String datapack = "";
				if (params != null) {
					// The payload is Base64-encoded without line breaks and then URL-encoded,
					// since Base64 can contain +, / and =; for example {} becomes e30= and then
					// e30%3D.
					byte[] encoded = Base64.encode(params.getBytes("UTF-8"), Base64.NO_WRAP);
					datapack = URLEncoder.encode(new String(encoded), "UTF-8");
				}

				URL url = null;
				// GET requests carry the payload in the query as json=..., so nameParams is
				// ignored; POST requests send nameParams followed by the payload as the body.
				if (!postRequest && params != null) {
					myUrl += ("?json="+datapack);
					url = new URL(myUrl);
				} else {
					url = new URL(myUrl);
				}
				
				URLConnection conn = null;
				// The cast to HttpsURLConnection needs an https URL, so the protocol decides
				// whether the socket factory is set; other schemes take the HttpURLConnection
				// cast.
				boolean isHTTPS = "https".equals(url.getProtocol());
				if (isHTTPS) {
					conn = url.openConnection();
					((HttpsURLConnection)conn).setSSLSocketFactory(factory);
					if (postRequest) {
						((HttpsURLConnection)conn).setRequestMethod("POST");
					}
				} else {
					conn = url.openConnection();
					if (postRequest) {
						((HttpURLConnection)conn).setRequestMethod("POST");
					}
				}
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				
				if (withAuthToken) {
					// The token is read from preferences at send time, so a token stored just
					// before by sendToServerWithAuth is the one used.
					conn.setRequestProperty("auth", getAuthToken());
				}
				
				if (postRequest) {
					conn.setDoInput(true);
			        conn.setDoOutput(true);
				
					if (params != null) {					
						OutputStream os = conn.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(nameParams+datapack);
						
						writer.flush();
						writer.close();
						os.close();
					}
				}

                int statusCode = HttpURLConnection.HTTP_OK;
				if (isHTTPS) {
					statusCode = ((HttpsURLConnection)conn).getResponseCode();
				} else {
					statusCode = ((HttpURLConnection)conn).getResponseCode();
				}
				
	            if (statusCode == HttpURLConnection.HTTP_OK) {
	                // Lines are joined without separators, which JSON parsing does not need.
	                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                String line = "";
	                while ((line = br.readLine()) != null) {
	                    str += line;
	                }
	                if (str != null && !"".equals(str)) {
	                	json = new JSONObject(str);                		
	                } else {
	                    json = new JSONObject();                		
	                }
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	private SSLSocketFactory getSSLSocketFactory() {
		SSLSocketFactory factory = null;
		// Default trust managers and hostname verification
		try {
			// Null key and trust managers make SSLContext use the platform defaults; if TLS setup
			// throws, the method returns null.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			factory = sc.getSocketFactory();
			
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}  
		return factory;
	}
	
	
	/**
	 * Builds key=value pairs joined by &, with each side URL-encoded in UTF-8 and in the HashMap's
	 * iteration order; for example {a=1} gives a=1, and an empty map gives an empty string.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
	
}
