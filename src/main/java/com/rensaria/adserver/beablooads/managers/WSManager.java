/*
 * Talks to the ad web service over HTTP POST and turns its JSON replies into a zone configuration,
 * a list of ads or a success flag for event logging. Each public call builds a JSON body, hands it
 * to sendToServer and parses the reply with processConf or processAds. A null reply means failure
 * and ends as null, an empty list or false. Two pieces of session state are shared across calls.
 * One is a JSESSIONID cookie kept in memory from the first response that carries one. The other is
 * a session id that processAds saves in shared preferences and later request bodies send back.
 */
package com.rensaria.adserver.beablooads.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rensaria.adserver.beablooads.constants.General;
import com.rensaria.adserver.beablooads.constants.WS;
import com.rensaria.adserver.beablooads.context.AdContext;
import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.models.Ad;
import com.rensaria.adserver.beablooads.models.TrackEvent;
import com.rensaria.adserver.beablooads.models.ZoneConf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for communication with the web service
 *
 */
public class WSManager implements WS {
	private final String TAG = "WSManager.class";
	Context context;
	
	//Control sessions
	private final String KEY_COOKIE_JSESSIONID = "JSESSIONID";	
	/**
	 * Stays null until a response brings a cookie named JSESSIONID; once set it is never replaced
	 * and is added to the cookie store of every later request.
	 */
	private Cookie cookie_jsessionid = null;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public WSManager(Context context){
		this.context = context;
		// The same preferences file holds the session id that setSessionId writes and getSessionId
		// reads.
		sharedPreferences = this.context.getSharedPreferences("rensaria_prefs", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	public ZoneConf getZoneConf(String apiKey){
		ZoneConf zoneConfiguration = null;
		JSONObject conf;
		
		// A null body sends a POST with no entity. A non-200 reply or a network error makes
		// sendToServer return null, so this returns null; processConf also gives null when the
		// serverConfiguration flag does not match.
		conf = sendToServer("https://ads.adserver.example/engine2/api/AdService/getZoneConf/"+apiKey, null);

		if(conf != null){
			zoneConfiguration = processConf(conf);
		}
		
		return zoneConfiguration;
	}


	/**
	 * @param organization, zoneId, locationId -> To check in the backOffice
	 * @param context -> Custom context data sent with the request
	 * @return First ad from server, or null if there is none
	 */
	public Ad getOnlineAd(String organization, String zoneId, String locationId, AdContext context){
		ArrayList<Ad> ads;
		Ad ad = null;
		JSONObject params = new JSONObject();
		JSONObject conf = new JSONObject();

		// If a JSONException is thrown here, conf stays the empty object created above, so
		// processAds finds no contents array and the result is an empty list and a null ad.
		try {
			params = getCommonRequest(organization, locationId);
			params.put("apiKey", zoneId);
			params.put("context",context.toJson());
			conf = sendToServer("https://ads.adserver.example/engine2/api/AdService/mobile/getAd", params);
		} catch (JSONException e) { }
		
		if(conf != null){
			ads = processAds(conf);
		}else{
			ads = new ArrayList<Ad>();
		}
		
		// processAds keeps the server's order, so this is the first entry of contents that parsed.
		if(ads.size() > 0)
			ad = ads.get(0);
		
		return ad;
	}

	public ArrayList<Ad> getOfflineAds(String organization, String zoneId, String locationId, AdContext context, int maxAds){
		ArrayList<Ad> ads;
		JSONObject params = new JSONObject();
		JSONObject conf = new JSONObject();

		try {
			params = getCommonRequest(organization, locationId);
			params.put("apiKey", zoneId);
			// How many ads come back depends only on the reply; the list is not trimmed to maxAds
			// here.
			params.put("maxAds", maxAds);
			params.put("context",context.toJson());
			conf = sendToServer("https://ads.adserver.example/engine2/api/AdService/mobile/getAds", params);
		} catch (JSONException e) { }

		if(conf != null){
			ads = processAds(conf);
		}else{
			ads = new ArrayList<Ad>();
		}
		
		return ads;
	}



	public boolean sendTrackEvents(String organization, String locationId, ArrayList<TrackEvent> trackEvents, AdContext context){
		boolean result = false;
		JSONObject params;
		JSONObject conf;
		JSONArray updates = new JSONArray();
		// Every event is serialised first; this body uses capitalised keys (Time, Organization,
		// LocationId, Updates), unlike getCommonRequest.
		for(int i = 0; i<trackEvents.size(); i++){
			updates.put(trackEvents.get(i).toJson());
		}
		try {
			params = new JSONObject();

			// Milliseconds divided by 1000 gives whole seconds, e.g. 12345678 ms becomes 12345.
			params.put("Time",Calendar.getInstance().getTimeInMillis()/1000);
			params.put("Organization", organization);
			params.put("LocationId", locationId);
			
			String sessionId = getSessionId();
			// The key is left out when nothing is stored, because getSessionId then returns an
			// empty string.
			if (!"".equals(sessionId)){
				params.put("sessionId",getSessionId());
			}
			

			params.put("Updates", updates);			
			params.put("context",context.toJson());

			conf = sendToServer("https://ads.adserver.example/engine2/api/AdService/mobile/logEvents", params);

			// A 200 reply holding a JSON object, or the bare word true, counts as success;
			// anything else reaches the throw and the last catch turns it into false.
			if(conf != null){
				result = true;
			}else{
				throw new Exception();
			}
		} catch (JSONException e) {
			result = false;
		}catch (NullPointerException e) {
			result = false;
		}catch(Exception e){
			result = false;
		}


		return result;
	}


	/**
	 * Builds the lowercase-key base body for the ad requests: time in seconds, organization,
	 * locationId and, when one is stored, sessionId.
	 */
	private JSONObject getCommonRequest(String organization,String locationId){
		JSONObject params = new JSONObject();
		
		try {
			params.put("time",Calendar.getInstance().getTimeInMillis()/1000);
			params.put("organization", organization);
			params.put("locationId", locationId);
			
			String sessionId = getSessionId(); 
			if (!"".equals(sessionId)){
				params.put("sessionId",getSessionId());
			}
		} catch (JSONException e) { }
		
		return params;
	}
	
	private ArrayList<Ad> processAds(JSONObject conf){
		ArrayList<Ad> adsArray = new ArrayList<Ad>();
		JSONObject content;
		JSONArray contents;
		JSONObject asset;
		JSONArray assets;
		String printIds = "";

		try {
			contents = conf.getJSONArray("contents");

			for(int i = 0; i<contents.length(); i++){
				content = contents.getJSONObject(i);
				// Each content may carry a sessionId; a non-empty one overwrites the stored value,
				// so the last such content in the array wins.
				checkSessionId(content);
				

				// The loop index i is passed as the fourth argument. A missing key throws and ends
				// the whole loop, but ads parsed before the bad entry are still returned.
				Ad ad = new Ad(content.getLong("contentId"), content.getString("click_url"), content.getInt("priority"),i, content.getLong("lastUpdate"));
				
				//Get the asset whose height is closest to the ad view height
				int newSize,currentSize = Integer.MAX_VALUE;
				int viewHeight = Helper.getAdViewHeight(context);
				assets = content.getJSONArray("assets");
				// Keeps the asset with the smallest height difference: with view height 50 and
				// asset heights 90, 48 and 60, the differences are 40, 2 and 10, so the 48 asset
				// is set. The strict test keeps the earlier asset on a tie, and an empty assets
				// array leaves the ad without asset data.
				for(int j = 0; j<assets.length(); j++){
					asset = assets.getJSONObject(j);
					newSize = asset.getInt("height");
					newSize = Math.abs(newSize - viewHeight);

					if(newSize<currentSize){
						currentSize = newSize;
						ad.setAssetData(asset.getString("assetURL"), asset.getInt("width"), asset.getInt("height"));
					}	
				}

				adsArray.add(ad);
				printIds += " - "+ ad.getContentId();
			}
		} catch (JSONException e) {
			Helper.printWarningLog(getClass().getName(), "Incorrect JSON: "+ ((e!=null)?e.getMessage():""));
		}
		
		try{
			
			// Logging only; any exception here is swallowed, so it cannot change the returned
			// list.
			if(Helper.printDevLogs() && adsArray.size()>0){
				Log.e(getClass().getName(), "--- ADS: "+printIds + "  SIZE: "+ adsArray.get(0).getWidth() + " x "+adsArray.get(0).getHeight() );
			}else if(adsArray.size() == 0){
				Log.e(getClass().getName(),"There is no ads: "+ conf.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return adsArray;
	}

	private ZoneConf processConf(JSONObject conf){
		ZoneConf zoneConfiguration = null;
		
		try {
			// When the flag does not match, null is returned even though the server answered.
			if(conf.getInt("serverConfiguration") == General.SERVER_CONFIGURATION_AVAILABLE){	
				zoneConfiguration = new ZoneConf(
						conf.getString("code"),
						conf.getInt("workMode"),
						conf.getInt("secondsBetween"),
						conf.getInt("refreshTime"));
			}
		} catch (JSONException e) {			
			Helper.printWarningLog(getClass().getName(), "Incorrect JSON: "+ ((e!=null)?e.getMessage():""));
		}

		return zoneConfiguration;
	}

	private JSONObject sendToServer(String urlParam, JSONObject jsonParam){
		JSONObject jsonResponse = null;
		List<BasicNameValuePair> params;
		DefaultHttpClient httpClient;
		HttpPost httpPost;
		HttpResponse httpResponse;
		HttpParams httpParameters = new BasicHttpParams();		
		// Both values are milliseconds, so connecting and each read can wait up to 30 seconds.
		int timeoutConnection = 30000, timeoutSocket = 30000;
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// A new client is made on every call; the session cookie is the only HTTP state carried
		// from one call to the next.
		httpClient = new DefaultHttpClient(httpParameters);
		
		if(cookie_jsessionid != null){ 
			CookieStore cookieStore = httpClient.getCookieStore();
			cookieStore.addCookie(cookie_jsessionid);
			httpClient.setCookieStore(cookieStore);
		}
		
		try {
			
			if(Helper.printDevLogs()) Log.e(getClass().getName(), "Request URL: "+urlParam);
			
			httpPost = new HttpPost(urlParam);
			
			// The JSON goes form-encoded as a single field named json, not as a raw JSON body.
			if(jsonParam != null){
				//Create JSON
				params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("json", jsonParam.toString()));
				httpPost.setEntity(new UrlEncodedFormEntity(params));
			}
			
			httpResponse = httpClient.execute(httpPost);
			
			// Runs only until cookie_jsessionid is set; if several cookies share the name, the
			// last one in the store is kept.
			if( cookie_jsessionid == null && (httpClient.getCookieStore() != null) && (httpClient.getCookieStore().getCookies() != null)){
				for(int i = 0; i< httpClient.getCookieStore().getCookies().size(); i++){
					if(KEY_COOKIE_JSESSIONID.equals(httpClient.getCookieStore().getCookies().get(i).getName()))
						cookie_jsessionid = httpClient.getCookieStore().getCookies().get(i);
				}
				
			}
			
			// Non-200 replies leave jsonResponse null. A body that is not a JSON object but reads
			// true in any letter case becomes an empty object, so callers that only test for null
			// see success; any other body that fails to parse gives null.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String jsonString = EntityUtils.toString(httpResponse.getEntity());
				try{
					jsonResponse = new JSONObject(jsonString);
				}catch(Exception e){
					if("TRUE".equals(jsonString.toUpperCase()))
						jsonResponse = new JSONObject();
				}
					
					
			}
			
		} catch (ClientProtocolException e) {
			Helper.printInfoLog(TAG, "There have a client protocol exception");
		} catch (IOException e) {
			Helper.printInfoLog(TAG, "There have been any problem with server communication");
		}catch(Exception e){
			Helper.printWarningLog(TAG, e.getMessage() != null ? e.getMessage() : "Error in sendToServer");
		}
				
		return jsonResponse;
	}
	
	private void checkSessionId(JSONObject ad){
		try {
			setSessionId(ad.getString("sessionId"));
		} catch (JSONException e) {}
	}
	
	private void setSessionId(String sessionId){
		// Null or empty ids are ignored, so a content without an id never clears the stored one;
		// commit writes at once.
		if(sessionId!= null && !"".equals(sessionId)){
		editor.putString("rensaria_session_id", sessionId);
		editor.commit();
		}
	}
	
	private String getSessionId(){		
		return sharedPreferences.getString("rensaria_session_id", "");
	}
}
