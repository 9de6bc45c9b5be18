/*
 * Each start launches a worker thread that reads the organization id and API key from preferences,
 * sends the push token, uploads tracked events, fetches the server configuration, and finally
 * stops the service. A fetched configuration is stored, and when its data push interval differs
 * from the stored one the server-communication alarm is rescheduled with the new interval. The
 * service cannot be bound.
 */
package com.rensaria.pushnotifications.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.managers.AlarmsManager;
import com.rensaria.pushnotifications.managers.NotificationsManager;
import com.rensaria.pushnotifications.managers.TrackerManager;
import com.rensaria.pushnotifications.models.Conf;
import com.rensaria.pushnotifications.utils.Utils;

public class ServerCommunicationService extends Service {

	@Override
	public IBinder onBind (Intent intent) {
		
		return null;
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		super.onStartCommand (intent, flags, startId);
		
		this.communicationWithServer ();
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}
	
	
	private void communicationWithServer () {

		Utils.printWarningLog (getClass ().getName (), "*** alarma ***");
		
		// Network work runs on its own thread because onStartCommand is called on the main thread.
		new Thread (new Runnable() {
			
			@Override
			public void run() {
				
				final String 
					organizationId = Factory.getPreferencesManager (ServerCommunicationService.this).getOrganizationId (),
					apiKey = Factory.getPreferencesManager (ServerCommunicationService.this).getApiKey ();
				
				ServerCommunicationService.this.sendPushNotificationToken (organizationId, apiKey);
				ServerCommunicationService.this.sendLogData (organizationId, apiKey);
				ServerCommunicationService.this.getServerConfiguration (organizationId, apiKey);
				
				// Called only after all three steps finish, so the service stays alive for the
				// whole round.
				ServerCommunicationService.this.stopSelf ();
			}
		}).start ();
	}
	
	
	// sendPushNotificationToken ()
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	private void sendPushNotificationToken (String organizationId, String apiKey) {

		NotificationsManager.sendTokenToRensariaServer (this);
	}
	
	
	// sendLogData ()
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	private void sendLogData (String organizationId, String apikey) {

		TrackerManager.sendTrackEvents (this, organizationId, apikey);
	}
	
	
	// getServerConfiguration ()
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	private void getServerConfiguration (String organizationId, String apiKey) {
		
		// Read before saving so the comparison below is against the previous value; a null result
		// counts as changed.
		Conf oldConf = Factory.getDataManager (this).getConf (true, organizationId);
		
		Conf serverConf = Factory.getWSManager (this).getConf (organizationId, apiKey);
		// A failed fetch leaves both the stored configuration and the alarm untouched.
		if (serverConf != null) {
			
			Factory.getDataManager (this).saveConf (organizationId, true, serverConf);
			
			// If the data push interval has changed, restart the ServerCommunicationService alarm with the new interval
			if (! serverConf.hasSameDataPushInterval (oldConf)) {
				
				// Stops an active alarm first, then starts it again with the new interval.
				if (AlarmsManager.isServerCommunicationAlarmActive (this))
					AlarmsManager.stopAlarm_ServerCommunication (this);
				
				AlarmsManager.startAlarm_ServerCommunication (this, serverConf.getDataPushInterval ());
			}
		}
	}
	
	
	@Override
	public void onDestroy () {
		
		super.onDestroy ();
	}
}
