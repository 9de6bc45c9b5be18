/*
 * Buffers beacon and campaign events through DataManager and pushes them to the server on a
 * repeating Timer. startTracker stores the organization id and API key that later saves and sends
 * read, then runs pushTrackEvents on the timer's background thread until stopTracker cancels it.
 * Each push collects stored events, wraps them with device identifiers, sends them through
 * WSManager, and deletes them only when the send reports success.
 */
package com.rensaria.beacons.managers;

import android.content.Context;

import com.rensaria.beacons.context.DeviceContext;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.helpers.Helper;
import com.rensaria.beacons.models.RensariaBeacon;
import com.rensaria.beacons.models.BeaconHW;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerManager {

	Context context;
	DataManager dataManager;
	WSManager wsManager;
	
	private Timer timerTrackEvents;
	
	String organizationParentId;
	String apiKey;
	
	public TrackerManager(Context _context) {
		context = _context;
		dataManager = Factory.getDataManager(context);
		wsManager = Factory.getWSManager(context);
	}
	
	/**
	 * The first run fires at once and then every dataSubmitSeconds seconds; Timer rejects a period
	 * of zero or less, so the value must be positive. A second call while running only replaces
	 * the organization and key, and keeps the first schedule, test mode and device context.
	 */
	public void startTracker(String _organizationParentId, String _apiKey, int dataSubmitSeconds, final DeviceContext deviceContext, final boolean testMode) {
		organizationParentId = _organizationParentId;
		apiKey = _apiKey;
		if (timerTrackEvents == null) {
			timerTrackEvents = new Timer();
		    timerTrackEvents.schedule(
		        new TimerTask() {
		            @Override
		            public void run() {
		                pushTrackEvents(testMode, deviceContext);
		            }
		        },
		        0, 
		        dataSubmitSeconds * 1000
		    );
		}
	}
	
	public void stopTracker() {
		if (timerTrackEvents != null) {
			timerTrackEvents.cancel();
			// A cancelled Timer cannot take new tasks, so the field is cleared to let a later
			// startTracker build a new one.
			timerTrackEvents = null;
		}
	}
	
	//save beacon tracking event for send to server each X seconds
	public void trackBeacon(RensariaBeacon bbeacon, BeaconHW beaconHW) {
		dataManager.saveBeaconEvent(organizationParentId, 0, bbeacon, beaconHW);
	}
	
	//save campaign tracking event for send to server each X seconds
	public void trackCampaign(String organizationParentId, int eventType, RensariaBeacon bbeacon) {
		dataManager.saveCampaignEvent(organizationParentId, eventType, bbeacon);
	}
	
	//save campaign tracking event for send to server each X seconds
	public void trackCampaign(int eventType, RensariaBeacon bbeacon) {
		// Uses the organization stored by startTracker, which is null until that method has run.
		dataManager.saveCampaignEvent(organizationParentId, eventType, bbeacon);
	}
	
	private void pushTrackEvents(boolean testMode, DeviceContext deviceContext) {
		if (Helper.isOnline(context)) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			JSONArray hpack = dataManager.getAllTrackEvents(organizationParentId, currentTime - 1000);
			// A batch goes out only when it holds at least two entries; a single stored entry
			// waits for a later tick.
			if (hpack != null && hpack.length() > 1) {		
				try {
					JSONObject params = new JSONObject();
					// Whole seconds as a string, so a currentTime of 1234567 ms is sent as "1234".
					params.put("time", "" + (currentTime / 1000));
					params.put("testMode", testMode ? "true" : "false");
					params.put("events", hpack);
					if(deviceContext.getAdvertisingId() != null) {
						params.put("advertisingId", deviceContext.getAdvertisingId());
					}
					if(deviceContext.getMac() != null) {
						params.put("mac", deviceContext.getMac());
					}
					if(deviceContext.getIdForVendor() != null) {
						params.put("idForVendor", deviceContext.getIdForVendor());
					}
					boolean result = wsManager.sendLogData(organizationParentId, apiKey, params);
					// When the send fails, the events stay stored and are picked up again on the
					// next tick.
					if (result) {
						dataManager.deleteAllTrackEventsUntilTime(organizationParentId, currentTime / 1000 - 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}		
	}
}
