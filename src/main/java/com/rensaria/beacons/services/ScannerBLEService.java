package com.rensaria.beacons.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.rensaria.beacons.activities.ContentActivity;
import com.rensaria.beacons.context.DeviceContext;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.helpers.Helper;
import com.rensaria.beacons.managers.BeaconScannerManager;
import com.rensaria.beacons.managers.TrackerManager;
import com.rensaria.beacons.models.RensariaBeacon;
import com.rensaria.beacons.models.BeaconHW;
import com.rensaria.beacons.models.IBeacon;
import com.rensaria.beacons.models.SDKConf;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerBLEService extends Service implements BeaconScannerManager.OnBeaconsCallback {

	/** Constants **/
	private final String TAG = "ScannerBLEService.class";

	private Timer timerScanBeacons, timerRefreshTime, timerCheckDisapear;
	/**
	 * scanState is written and read by the scan timer thread, the refresh thread and wake-up
	 * threads, hence volatile.
	 */
	private int SCAN_STATE_SCANNING = 1, SCAN_STATE_STOPPING = 2, SCAN_STATE_STOPPED = 3;
	private volatile int scanState;

	/** Data **/
	private DeviceContext deviceContext;
	private BeaconScannerManager beaconScannerManager;
	private TrackerManager trackerManager;
	private SDKConf currentConf, userConf;
	private boolean killed;

	private String organizationParentId = "", apiKey = "";
	private boolean testMode = false;

	/**
	 * Stays 0,0 until a cached or fresh location is found.
	 */
	private double latitude = 0, longitude = 0;
	private LocationManager locationManager;
	private volatile boolean newPosition = false;

	private int iconNotification = 0, nameApp = 0;

	/** Params in the notifications user message **/
	private final static String PARAM_BEACON_HW = "rensaria_beacon_hw";
	private final static String ACTION_BEACON_IN_RANGE = "com.rensaria.beacons.BEACON_IN_RANGE", ACTION_BEACON_OUT_OF_RANGE = "com.rensaria.beacons.BEACON_OUT_OF_RANGE", ACTION_BEACON_UPDATED = "com.rensaria.beacons.BEACON_UPDATED";
	private final static String ACTION_STARTED = "com.rensaria.beacons.SDK_STARTED", ACTION_STARTED_ERROR = "com.rensaria.beacons.SDK_STARTED_ERROR";

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Clear the Rensaria factory to start fresh with the intent params
		Factory.clear();

		// Get the last organization params used
		organizationParentId = Factory.getPrefsManager(this).getOrganizationId();
		apiKey = Factory.getPrefsManager(this).getApiKey();
		testMode = Factory.getPrefsManager(this).isTestMode();

		// Get the user configuration info
		userConf = Factory.getDataManager(this).getSDKConf(false, organizationParentId);
		Factory.getWSManager(this).resetAuthToken();
		if (userConf == null) {
			userConf = new SDKConf();
		}

		// Saved even when freshly created, so checkConfiguration can reload the user conf by the
		// same organization id when the server returns none.
		Factory.getDataManager(this).saveSDKConf(organizationParentId, false, userConf);

		killed = false;
		scanState = SCAN_STATE_STOPPED;

		// Get the location manager to know the location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Get the tracker manager to manage all the tracking
		trackerManager = Factory.getTrackerManager(this);

		// Create the beacon manager
		beaconScannerManager = new BeaconScannerManager(null);
		beaconScannerManager.initScannerDetection(this);
		beaconScannerManager.setOnBeaconsCallback(this);

		// Load the configuration
		loadConfiguration(this);
		String sendMessage = "";
		// Sticky only when a configuration is loaded. Otherwise the service stops itself and asks
		// not to be recreated.
		int result = Service.START_STICKY;
		if (currentConf != null) {
			start();
			sendMessage = ACTION_STARTED;
		} else {
			result = Service.START_NOT_STICKY;
			stopSelf();
			sendMessage = ACTION_STARTED_ERROR;
		}

		// Send the finished or error message
		sendMessageToUser(sendMessage);

		return result;
	}

	/**
	 * Android instantiates services through a public no-argument constructor.
	 */
	public ScannerBLEService() {
	}

	public void killService() {
		killed = true;
	}

	public void start() {
		// Device context prepared for sending to the server via WS
		deviceContext = new DeviceContext(this);
		// Initialize the user location from cache
		getCachedUserLocation();
		// Send the device context for first time
		sendDeviceContext();
		// Get the notification icon, it takes the resource id stored in the
		// configuration, if it is not defined, it takes the app icon
		getNotificationIcon();
		// Start the timers
		startTimers();
	}

	private void getNotificationIcon() {
		try {

			String nameIcon = Factory.getPrefsManager(this).getNotificationIconName();
			String package_name = getApplicationContext().getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(package_name, 0);
			nameApp = info.applicationInfo.labelRes;
			iconNotification = 0;
			// Search the icon in user defined
			iconNotification = ("".equals(nameIcon) || "".equals(package_name)) ? 0 : getApplicationContext().getResources().getIdentifier(nameIcon, "drawable", package_name);
			// If not set, set the default icon
			iconNotification = (iconNotification == 0) && (info != null) ? info.applicationInfo.icon : iconNotification;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Initializes the user location from the last location known by the
	 * passive provider.
	 */
	private void getCachedUserLocation() {
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (lastLocation != null) {
			longitude = lastLocation.getLongitude();
			latitude = lastLocation.getLatitude();
		}
	}

	/**
	 * Loads the current configuration. If there is no configuration saved, it
	 * uses the user configuration.
	 */
	private void loadConfiguration(Context context) {
		// It loads the server or user configuration depends in the last one
		boolean useServerConf = Factory.getPrefsManager(this).isUsingServerConf();
		currentConf = Factory.getDataManager(context).getSDKConf(useServerConf, organizationParentId);

		// Falls back to the user conf and clears the server flag, so later loads also read the
		// user conf until a server conf arrives.
		if (currentConf == null) {
			// If there is no configuration yet, it uses the user configuration,
			// and changes the reference to the user configuration,
			Factory.getPrefsManager(this).setUsingServerConf(false);
			currentConf = userConf;
		}

	}

	/**
	 * Sends the device context to the server in a new Thread.
	 */
	private void sendDeviceContext() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					deviceContext.addParam("testMode", testMode ? "true" : "false");
					JSONObject json = Helper.hashMapToJson(deviceContext.getHashMap());
					JSONObject segmentation = Factory.getDataManager(ScannerBLEService.this).getSegmentationJson();
					if (segmentation != null) {
						json.put("segmentation", segmentation);
					}
					Factory.getWSManager(ScannerBLEService.this).sendDeviceContext(organizationParentId, apiKey, json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Start the timers to scan and get the content.
	 */
	private void startTimers() {

		if (trackerManager != null) {
			trackerManager.startTracker(organizationParentId, apiKey, currentConf.getDataPushInterval(), deviceContext, Factory.getPrefsManager(this).isTestMode());
		}

		// this timer periodically refreshes the location, configuration and
		// beacons
		if (timerRefreshTime == null) {
			// Created only when null, so calling startTimers again without stopTimers does not add
			// a second refresh schedule.
			timerRefreshTime = new Timer();
			timerRefreshTime.schedule(new TimerTask() {
				@Override
				public void run() {
					refresh(ScannerBLEService.this);
				}
			}, 0, currentConf.getContentRefreshInterval() * 1000); // From sec
																	// to mill
		}

		// this timer periodically checks the beacons that have not been
		// detected in a while in the BeaconScannerManager
		startCheckDisapearTimer(10);
	}

	/**
	 * Checks the current location and makes the call to the server for content.
	 * It waits up to 20 seconds for a new location before the call.
	 * 
	 * @param activity
	 */
	private void refresh(Context activity) {

		// Cleared before requesting updates so a fix from the previous cycle does not end this
		// cycle's wait.
		newPosition = false;

		startLocationManager(activity);

		// Wait until the user moves or get the location
		long mil = System.currentTimeMillis() + 20000;
		// Runs on the refresh timer thread for up to 20000 ms, until the listener reports a fix.
		// newPosition is volatile so this loop sees the write made on the main thread.
		while (System.currentTimeMillis() < mil && !newPosition) {
		}

		// Request the Beacons via WS
		if (!killed) {
			updateSDKData();
		}

	}

	volatile boolean isUpdating = false;

	/**
	 * Updates the SDK configuration and the beacons. It calls the WS, stops the
	 * scan (if started), updates the configuration and starts again the scan.
	 */
	private void updateSDKData() {
		// isUpdating keeps a refresh and a wake-up request from stopping and restarting the scan
		// at the same time. doWakeUp waits for it to drop before setting it.
		if (!isUpdating) {
			isUpdating = true;
			// Stop scanning to get the beacon configurations
			if (scanState == SCAN_STATE_SCANNING) {
				stopScan();
			}

			// Request the SDK configuration
			SDKConf conf = Factory.getWSManager(this).getConf(organizationParentId, apiKey, testMode);

			// It checks if the configuration changed
			boolean mustRestart = checkConfiguration(conf);

			// Request the beacon's configuration
			JSONObject segmentation = Factory.getDataManager(this).getSegmentationJson();
			// Uses whatever position the wait above produced: a fresh fix, the cached one, or 0,0.
			Factory.getWSManager(this).getBeacons(organizationParentId, apiKey, latitude, longitude, null, segmentation, deviceContext, testMode);

			// If the intervals changed, it must restart the timers, otherwise
			// it starts immediately a scan
			if (mustRestart) {
				stopTimers();
				startTimers();
			} else {
				startScan();
			}

			isUpdating = false;
		}
	}

	/**
	 * If the WakeUp mode is active and a wake up beacon is detected, if detect
	 * this beacon and it is not a Rensaria beacon, it makes a request to the WS
	 * with the wake up params, to get the beacon immediately with the updated
	 * info. The request in made in a new Thread not to get blocked the current
	 * execution.
	 */
	private void doWakeUp(final BeaconHW beacon) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Wait until no other update is running
				while (isUpdating) {
				}

				try {
					isUpdating = true;
					if (scanState == SCAN_STATE_SCANNING) {
						stopScan();
					}

					// Get the wake up beacon
					JSONObject wakeUpBeacon = getWakeUpBeacon(beacon);

					// If we detect a wake up beacon, it calls via WS
					if (wakeUpBeacon != null) {
						// Request the beacon's configuration
						JSONObject segmentation = Factory.getDataManager(ScannerBLEService.this).getSegmentationJson();
						Factory.getWSManager(ScannerBLEService.this).getBeacons(organizationParentId, apiKey, latitude, longitude, wakeUpBeacon, segmentation, deviceContext, testMode);
					}

					startScan();
					isUpdating = false;
				} catch (Exception e) {
					e.printStackTrace();
					// The scan restarts even after a failure, so a failed wake-up request does not
					// leave scanning stopped. finally always clears isUpdating.
					startScan();
				} finally {
					isUpdating = false;
				}

			}
		}).start();
	}

	/**
	 * Starts the scan of beacons
	 */
	private void startScan() {

		// Waits until scan() has left its window and written STOPPED. If stopScan ran first, this
		// ends as soon as the loop in scan() sees STOPPING; otherwise it can wait out the
		// remaining part of the 5 s window.
		while (scanState != SCAN_STATE_STOPPED) {
			// Wait for the state is stopped
		}

		if (timerScanBeacons != null) {
			timerScanBeacons.cancel();
			timerScanBeacons = null;
		}

		if (timerScanBeacons == null) {
			timerScanBeacons = new Timer();
			timerScanBeacons.schedule(new TimerTask() {
				@Override
				public void run() {
					scan();
				}
			}, 0, currentConf.getBluetoothScanInterval() * 1000); // From sec to
																	// mill
		}
	}

	/**
	 * Starts to scan the beacons. When the time ends or scan is stopped by
	 * other thread, it exits of the scanning method.
	 */
	private void scan() {
		scanState = SCAN_STATE_SCANNING;
		beaconScannerManager.startScannerDetection();
		long tsLong = System.currentTimeMillis() + 5000;
		// Each scan tick listens for at most 5000 ms, or less if stopScan moves the state to
		// STOPPING. With a 10 s scan interval, the radio scans for about 5 s and then idles until
		// the next tick.
		while ((scanState == SCAN_STATE_SCANNING) && (System.currentTimeMillis() < tsLong)) {
		}
		beaconScannerManager.stopScannerDetection();
		// Setting STOPPED under the same lock as stopScan keeps stopScan from checking SCANNING
		// and then overwriting a fresh STOPPED with STOPPING, which would leave startScan waiting
		// forever.
		synchronized (this) {
			scanState = SCAN_STATE_STOPPED;
		}
	}

	/**
	 * Stops the scan of beacons
	 */
	private synchronized void stopScan() {
		// Only SCANNING becomes STOPPING. A STOPPED state is left alone so a later startScan is
		// not blocked.
		if (scanState == SCAN_STATE_SCANNING) {
			scanState = SCAN_STATE_STOPPING;
		}
		if (timerScanBeacons != null) {
			timerScanBeacons.cancel();
			timerScanBeacons = null;
		}
	}

	/**
	 * It checks if the configurations changed about the intervals for check
	 * beacons (in SCAN -> calls other method that calls this one) and get
	 * content (in REFRESH). If NULL, it means the WS did not respond or the
	 * company does not has remote configuration, then uses the agent one. It
	 * saves the configuration for later use (if needed).
	 * 
	 * @param newConf
	 * @return intervalsChanged
	 */
	private boolean checkConfiguration(SDKConf newConf) {
		boolean intervalsChanged = false;
		// Records whether the server conf is in use, so loadConfiguration picks the same source on
		// the next start.
		Factory.getPrefsManager(this).setUsingServerConf((newConf != null) ? true : false);
		if (newConf == null) {
			userConf = Factory.getDataManager(this).getSDKConf(false, organizationParentId);
			// Compares against the old currentConf before replacing it. This needs currentConf to
			// be non-null, which loadConfiguration provides before the timers start.
			intervalsChanged = currentConf.intervalsHaveChanged(userConf);
			currentConf = userConf;
		} else {
			// If the configurations are different, it must restart the timers
			Factory.getDataManager(this).saveSDKConf(organizationParentId, true, newConf);
			intervalsChanged = currentConf.intervalsHaveChanged(newConf);
			currentConf = newConf;
		}

		return intervalsChanged;
	}

	// Location listener
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {

				latitude = location.getLatitude();
				longitude = location.getLongitude();
				newPosition = true;

			}

			// Remove the updates to not be calling this method every time the
			// location changes
			Handler handler = new Handler(Looper.getMainLooper());
			// The first fix from either provider removes the listener from both, so each refresh
			// takes one location. Removal is posted to the main looper, the same thread that
			// registered it.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						locationManager.removeUpdates(locationListener);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, 0);
		}
	};

	/**
	 * Requests the user location by GPS_PROVIDER and NETWORK_PROVIDER on the
	 * main looper.
	 * 
	 * @param context
	 */
	private void startLocationManager(Context context) {

		// requestLocationUpdates without a Looper argument needs a thread that has one. The timer
		// threads have none, so the request is posted to the main looper. Both providers use
		// minTime and minDistance of 0 to get the earliest fix.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				} catch (IllegalArgumentException ex) {
					Log.w(getClass().getName(), "The device has no GPS_PROVIER to get the user location");
				}

				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				} catch (IllegalArgumentException ex) {
					Log.w(getClass().getName(), "The device has no NETWORK_PROVIDER to get the user location");
				}
			}
		}, 0);
	}

	/**
	 * Stops the current timers (if not started it does not have any effect).
	 */
	private void stopTimers() {
		if (trackerManager != null) {
			trackerManager.stopTracker();
		}

		if (timerRefreshTime != null) {
			timerRefreshTime.cancel();
			timerRefreshTime = null;
		}

		if (timerCheckDisapear != null) {
			timerCheckDisapear.cancel();
			timerCheckDisapear = null;
		}

	}

	/**
	 * If the configuration has the WakeUpMode active and a WakeUpUUID set, it
	 * prepares a json with the params of an iBeacon to send into the
	 * 'getBeacons'
	 * 
	 * @param newBeacon
	 * @return the json with the beacon params, or null
	 */
	private JSONObject getWakeUpBeacon(BeaconHW newBeacon) {
		JSONObject beacon = null;

		// If WakeUpMode is true, we request to the WS for this beacon and his
		// scope data
		if (currentConf.isWakeUpMode() && !"".equals(currentConf.getWakeUpUUID())) {

			// Only iBeacons are used for wake up
			IBeacon iBeacon = null;
			if (newBeacon instanceof IBeacon) {
				iBeacon = (IBeacon) newBeacon;
			}

			// If the beacon found is an iBeacon, we prepare the request params
			if (iBeacon != null) {
				beacon = new JSONObject();
				try {
					beacon.put("UUID", iBeacon.getUUID().toString());
					beacon.put("major", iBeacon.getMajor());
					beacon.put("minor", iBeacon.getMinor());
				} catch (JSONException e) {
					beacon = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return beacon;
	}

	/***
	 * OnBeaconCallback implements It validates that the discovered beacon is a
	 * rensaria beacon "Rensaria Smart SDK", and notifies its content when the
	 * beaconScannerManager detects a new beacon.
	 * 
	 */
	@Override
	public void onBeaconEnterInRange(BeaconHW beacon) {
		RensariaBeacon bbeacon = isRensariaBeacon(beacon);
		if (bbeacon != null) {
			// First it send to the tracker to inform of the new discovered
			// beacon, and later, if it is inmediate it shows the content
			trackerManager.trackBeacon(bbeacon, beacon);
			notifyBeacon(beacon, bbeacon);
			sendMessageToUserHW(ACTION_BEACON_IN_RANGE, beacon);
		} else {
			// Validates if the discovered beacon is a "wake up" beacon and the
			// WakeUpMode is 'true' to do the request via WS
			if (currentConf.isWakeUpMode() && currentConf.isWakeUpBeacon(beacon)) {
				doWakeUp(beacon);
			}
		}
	}

	@Override
	public void onBeaconExitOfRange(BeaconHW beacon) {
		RensariaBeacon bbeacon = isRensariaBeacon(beacon);
		if (bbeacon != null) {
			sendMessageToUserHW(ACTION_BEACON_OUT_OF_RANGE, beacon);
		}
	}

	@Override
	public void onBeaconInRangeUpdated(BeaconHW beacon) {
		RensariaBeacon bbeacon = isRensariaBeacon(beacon);
		if (bbeacon != null) {
			notifyBeacon(beacon, bbeacon);
			sendMessageToUserHW(ACTION_BEACON_UPDATED, beacon);
		}
	}

	/***
	 * Notifies the content assigned to a Beacon. Checks if the beacon is
	 * inmediate-interaction. If it is inmediate-interaction, then shows the
	 * content depends on the EventsBehavior in the configurations
	 * 
	 * @param newBeacon
	 * @param bbeacon
	 */
	private void notifyBeacon(BeaconHW newBeacon, RensariaBeacon bbeacon) {
		// Content is pushed only for an immediate-range beacon that canShow allows under
		// contentPushInterval and that has a non-empty asset URL.
		if (bbeacon.isInmediate(newBeacon) && bbeacon.canShow(currentConf.getContentPushInterval()) && !"".equals(bbeacon.getContent().getAssetURL())) {

			// Validates the asset exist
			if (Factory.getFileManager(this).existAsset(bbeacon.getContent().getContentId() + "-" + bbeacon.getBeaconId(), bbeacon.getContent().getType())) {

				// A value of 1 broadcasts to the host app. Any other value shows a notification.
				if (currentConf.getEventsBehaivor() == 1) {
					// sends by message to the central intent of the user app
					sendMessageToUser("com.rensaria.beacons.BEACON_DETECTED", bbeacon);
				} else {
					// shows a notification that opens our activity
					showNotification(bbeacon);
				}

				// Set only when content is actually pushed, so the canShow interval counts from
				// the last shown content.
				bbeacon.setLastDetection(System.currentTimeMillis());
				// Updates the last display time in the DB
				Factory.getDataManager(this).updateLastShow(bbeacon);

			}

			// we check if the discovered beacon has a valid magic sign assigned
			// to and we do the request
			if (bbeacon.hasMagicSign(newBeacon)) {
				Factory.getWSManager(this).sendMagicSign(bbeacon.getMagicSignUrl(), Factory.getDataManager(this).getSegmentationJson());
			}

		}
	}

	/**
	 * Sends a message to the user app via broadcast
	 * 
	 * @param action
	 */
	private void sendMessageToUser(String action) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(action);
		sendBroadcast(broadcastMsg);
	}

	/**
	 * Sends a message to the user app via broadcast
	 * 
	 * @param action
	 * @param bbeacon
	 */
	private void sendMessageToUser(String action, RensariaBeacon bbeacon) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(action);
		broadcastMsg.putExtra("rensaria_beacon_detected", bbeacon);
		sendBroadcast(broadcastMsg);
	}

	/***
	 * Sends a message to the user app via broadcast with the detected beacon
	 * info.
	 * 
	 * @param action
	 * @param beacon
	 */
	private void sendMessageToUserHW(String action, BeaconHW beacon) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(action);
		broadcastMsg.putExtra(PARAM_BEACON_HW, beacon);
		sendBroadcast(broadcastMsg);
	}

	/***
	 * Returns the Rensaria beacon stored for a detected beacon, or null if it
	 * does not exist in our system
	 * 
	 * @param beacon
	 * @return
	 */
	private RensariaBeacon isRensariaBeacon(BeaconHW beacon) {
		RensariaBeacon bbeacon = null;
		// A null beacon yields null, treated as not a Rensaria beacon.
		if (beacon != null) {
			bbeacon = Factory.getDataManager(this).getRensariaBeacon(beacon);
		}
		return bbeacon;
	}

	/***
	 * Stops the scan and the timers
	 * 
	 */
	@Override
	public void onDestroy() {
		// Set first so a refresh still in its location wait skips the update afterwards.
		killed = true;
		super.onDestroy();
		// The scan is stopped before the timers so no new scan tick starts during teardown.
		stopScan();
		stopTimers();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	// ---------- Notifications and screens to the user ---------- //

	/**
	 * Starts an activity to show the beacon content
	 * 
	 * @param bbeacon
	 */
	private void showContent(RensariaBeacon bbeacon) {
		Intent contentIntent = new Intent(this, ContentActivity.class);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent.putExtra("rensaria_beacon", bbeacon);
		startActivity(contentIntent);
	}

	/**
	 * Shows a notification in the top bar
	 * 
	 * @param bbeacon
	 */
	private void showNotification(RensariaBeacon bbeacon) {
		// Content Intent
		Intent intent = new Intent(this, ContentActivity.class);
		// A PendingIntent match ignores extras but compares the action. A per-beacon action keeps
		// request code 0 from collapsing all beacons into one PendingIntent. FLAG_UPDATE_CURRENT
		// refreshes the beacon extra.
		intent.setAction(bbeacon.getBeaconId() + "");
		intent.putExtra("rensaria_beacon", bbeacon);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Builder
		Notification.Builder notification = new Notification.Builder(this).setSmallIcon(iconNotification > 0 ? iconNotification : android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle(getString(nameApp)).setContentText(bbeacon.getContent().getNotificationText()) // message
																												// notification
				.setAutoCancel(true) // Dismiss from the notif. area when
										// clicked
				.setDefaults(Notification.DEFAULT_SOUND) // Define the default
															// sound
				.setContentIntent(contentIntent); // need 'PendingIntent'
													// instance

		// Show Notification
		NotificationManager notificationsManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// using rensaria unique ID to have only ONE content notification by
		// beacon
		notificationsManager.notify((int) bbeacon.getBeaconId(), notification.build());

	}

	// ---------- Check beacon disappear Timer ---------- //

	/**
	 * Starts a timer that each <checkTimeSec> checks the beacons that has not
	 * been detected for a while to make their <beaconDidDisappear> once they
	 * have not been detected.
	 * 
	 * @param checkTimeSec
	 */
	private void startCheckDisapearTimer(int checkTimeSec) {
		if (timerCheckDisapear == null) {
			timerCheckDisapear = new Timer();
			timerCheckDisapear.schedule(new TimerTask() {
				@Override
				public void run() {
					if (beaconScannerManager != null) {
						beaconScannerManager.checkDisapearedBeacons();
					}
				}
			}, 0, checkTimeSec * 1000); // From sec to mill
		}
	}

}
