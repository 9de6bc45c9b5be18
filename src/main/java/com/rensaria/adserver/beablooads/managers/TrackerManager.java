/*
 * Queues ad impression and click events in the local database and sends them to the server on a
 * repeating timer. trackEvent only stores an event; the timer task later reads queued events up to
 * a cutoff, posts them through WSManager, and deletes the same range only when the send succeeds.
 * startTracker must run for anything to be sent, and stopTracker cancels the timer so it can be
 * started again.
 */
package com.rensaria.adserver.beablooads.managers;

import android.content.Context;

import com.rensaria.adserver.beablooads.context.AdContext;
import com.rensaria.adserver.beablooads.factory.Factory;
import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.models.TrackEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to manage the track events
 * It sends all queued track events to the server and deletes them from the local db.
 */
public class TrackerManager {

	Context context;

	DataManager dataManager; // Database
	WSManager wsManager;

	private Timer timerTrackEvents;

	public TrackerManager(Context ctx) {
		context = ctx;

		
		dataManager = Factory.getDataManager(ctx);
		wsManager = Factory.getWSManager(ctx);
	}

	public enum AdEvent {
		IMPRESSION,
		CLICK
	}
	
	
	public void startTracker(final String organizationId, final String apiKey, final String locationId, int submitSeconds, final AdContext adContext) {
		
		// Only one timer runs: while one exists, further calls are ignored, including their new
		// parameters.
		if (timerTrackEvents == null) {
			timerTrackEvents = new Timer();
			timerTrackEvents.schedule(new TimerTask(){
	
				@Override
				public void run() {
					pushTrackEvents(organizationId, apiKey, locationId, adContext);
				}
				
			}, 0, submitSeconds * 1000);
		}
	}
	
	public void stopTracker() {
		if (timerTrackEvents != null) {
			// A cancelled Timer cannot be rescheduled, so the field is cleared to let startTracker
			// build a new one.
			timerTrackEvents.cancel();
			timerTrackEvents = null;
		}
	}
	
	// ---------- METHODS

	public void trackEvent(String organizationId, String locationId, String zoneInfoKey, long adContentId, AdEvent type) {
		// Only stores the event locally; it is sent on the next timer run.
		TrackEvent eventToTrack = new TrackEvent(zoneInfoKey, adContentId, type);
		
		dataManager.saveTrackEvent(eventToTrack, organizationId, locationId);
		
		
	}
	
	private void pushTrackEvents(String organizationId, String zoneInfoKey, String locationId, AdContext adContext){
		if (Helper.isOnline(context)) {
			// The cutoff is set one second back and reused for both the read and the delete, so
			// events stored with a later time are neither sent nor removed in this run.
			long dateNow = Calendar.getInstance().getTimeInMillis() / 1000 - 1; 
			
			ArrayList<TrackEvent> eventsToTrack = dataManager.getAllTrackEvents(dateNow, zoneInfoKey, organizationId, locationId);
	
			if (eventsToTrack.size() > 0) {
				if (wsManager.sendTrackEvents(organizationId, locationId, eventsToTrack, adContext)) {
					// Events are deleted only after a successful send; on failure they stay queued
					// for the next run.
					dataManager.deleteTrackEvents(dateNow, zoneInfoKey, organizationId, locationId);
				}
			}
		}
	}
	
}
