/*
 * Supplies ads to an ad view and keeps a local set of offline ads current. startAds loads the
 * stored offline ads, may download a fresh set on a background thread, then starts two timers: one
 * refreshes offline ads and zone configuration every adRefreshTime seconds, the other rotates the
 * shown ad every adRotationTime seconds. Each rotation either fetches an online ad with a cached
 * image or cycles through the offline list with images from disk, and hands the result to the
 * listener on the UI thread. The offline list, index, error queue and downloadingOffline flag are
 * shared by the timer threads and the spawned threads.
 */
package com.rensaria.adserver.beablooads.managers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rensaria.adserver.beablooads.context.AdContext;
import com.rensaria.adserver.beablooads.factory.Factory;
import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.models.Ad;
import com.rensaria.adserver.beablooads.models.ZoneConf;
import com.rensaria.adserver.beablooads.views.AdView.AdMode;
import com.rensaria.adserver.beablooads.views.AdView.AdRotationCriteria;
import com.rensaria.adserver.beablooads.views.AdView.OnContentManagerInitialized;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ContentManager {

	private final String TAG = "ContentManager.class";
	
	private Timer timerRefreshOfflineAds;
	private Timer timerRotation;
	/**
	 * Suffix added to every content id to form cache and disk image keys, so the same content id
	 * under different organization, location and key combinations gets separate images.
	 */
	private String imgSufix = "";
	
	WSManager wsManager;
	CacheManager cacheManager;
	DataManager dataManager;
	FileManager fileManager; 
	/**
	 * Replaced as a whole by prepareOfflineAds and checkOfflineAdsError, which reload it from
	 * storage.
	 */
	ArrayList<Ad> offlineAds; 
	/**
	 * Ads whose image save returned a negative result; checkOfflineAdsError retries them.
	 */
	ArrayList<Ad> offlineAdsError; 
	/**
	 * Position of the next offline ad to show; reset to 0 whenever the list no longer reaches it.
	 */
	private int indexOfflineAd; 
	
	OnAdReceived onAdReceived;
	OnContentManagerInitialized onContentManagerInitialized;
	OnConfigurationReceived onConfigurationReceived;

	/**
	 * True when startAds already downloaded offline ads, so that the first refresh skips a second
	 * download.
	 */
	boolean isFirstOfflineAdsDownloaded;
	/**
	 * While true, swapAd does not start error retries.
	 */
	boolean downloadingOffline;
	
	/**
	 * Only obtains the managers and stores the callback; nothing is loaded or scheduled until
	 * startAds.
	 */
	public ContentManager(Context context, AdContext adContext,  OnContentManagerInitialized onContentManagerInitialized){		
		
		this.wsManager = Factory.getWSManager(context);
		this.cacheManager = Factory.getCacheManager(context);
		this.dataManager = Factory.getDataManager(context);
		this.fileManager = Factory.getFileManager(context);
		this.offlineAds = new ArrayList<Ad>();
		offlineAdsError = new ArrayList<Ad>();
		indexOfflineAd = 0;
		
		this.onContentManagerInitialized = onContentManagerInitialized;
	}

	/**
	 * For organizationId "o1", locationId "l2" and apiKey "k3" the suffix becomes "-o1-l2-k3".
	 * Stored ads are read on the calling thread; the download, timer setup and the initialized
	 * callback all run on the new thread.
	 */
	public void startAds(final Context context, final String organizationId, final String apiKey, final String locationId, final AdContext adContext, final AdRotationCriteria criteria, final int adRotationTime, final int maxOfflineAds, final AdMode adMode, final int adRefreshTime) throws TimerAlreadyStarted{
		
			
		downloadingOffline = false;
		imgSufix = "-"+ organizationId + "-" + locationId + "-" + apiKey;
		offlineAds = dataManager.getOfflineAds(organizationId, locationId, apiKey);
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				
				// Downloads at start only when nothing is stored and the device is online.
				if (offlineAds.size()== 0 && Helper.isOnline(context)){
					prepareOfflineAds(organizationId, apiKey, locationId, adContext, maxOfflineAds);
					isFirstOfflineAdsDownloaded  = true;
				} else {
					isFirstOfflineAdsDownloaded  = false;
				}
				 
				initTimers(context, organizationId, apiKey, locationId, adContext, criteria, adRotationTime, maxOfflineAds, adMode, adRefreshTime);
				if (onContentManagerInitialized != null){
					onContentManagerInitialized.onContentManagerInitialized(true);
				}		
											
			}
		}).start();
		
				
	}
	
	
	/**
	 * Nulling the timers lets a later initTimers call create new ones.
	 */
	public void stopAds(){
		if (timerRefreshOfflineAds != null){
			timerRefreshOfflineAds.cancel();
			timerRefreshOfflineAds = null;
		}
		if (timerRotation != null){
			timerRotation.cancel();
			timerRotation = null;
		}
	}
	
	
	/********************/
	/**** Exceptions ****/
	/********************/
	
	public static class TimerAlreadyStarted extends Exception{
		public TimerAlreadyStarted(String detailMessage) {
			super(detailMessage);
		}
	}
	
	/*************************/
	/**** Timer Functions ****/
	/*************************/

	private void initTimers(final Context context, final String organizationId, final String apiKey, final String locationId, final AdContext adContext, final AdRotationCriteria criteria, final int adRotationTime, final int maxOfflineAds, final AdMode adMode, final int adRefreshTime) {
		// An existing timer is kept, so repeated starts do not add a second refresh schedule.
		if (timerRefreshOfflineAds == null){				
			
			// Outside offline mode this blocks error retries in swapAd until a prepareOfflineAds
			// run or a retry sets the flag back to false.
			if (adMode!=AdMode.MODE_OFFLINE) {
				downloadingOffline = true;
			}
			
			long delay = calculateDelayToStartRefreshProcedure(organizationId, apiKey, locationId,adRefreshTime);
			
			timerRefreshOfflineAds = new Timer();
			// Delay and period are in seconds and converted to milliseconds here.
			timerRefreshOfflineAds.schedule(new TimerTask() {									
				
				@Override
				public void run() {			
					refreshProcedure(context, organizationId, apiKey, locationId, adContext, maxOfflineAds, adMode);
				}
			}, delay * 1000, adRefreshTime * 1000);
			
		}
		
		if (timerRotation == null){
						
			timerRotation = new Timer();
			// Rotation starts at once, so the first ad is requested immediately.
			timerRotation.schedule(new TimerTask() {
				
				@Override
				public void run() {
					swapAd(context, organizationId, apiKey, locationId, adContext, criteria, maxOfflineAds, adMode);
				}
			}, 0, adRotationTime * 1000);

		}
	}
	
	/**
	 * Waits out what remains of the refresh interval since the last sync. With adRefreshTime 600
	 * and a sync 200 seconds ago the delay is 400; with a sync 700 seconds ago it is 0.
	 */
	private long calculateDelayToStartRefreshProcedure(final String organizationId, final String apiKey, final String locationId, final int adRefreshTime) {
		
		long timeActual = Calendar.getInstance().getTimeInMillis();
		long timeAdSync = dataManager.getAdViewLastSyncDate(organizationId, locationId,apiKey);
		long result = (timeActual-timeAdSync)/1000;
		
		long delay;
		if (result > adRefreshTime) {
			delay = 0;
		}else{
			delay = (adRefreshTime - result);
		}
		
	
		if (Helper.printDevLogs()){
			Log.e(getClass().getName(), "---- delay: "+delay);
		}
		return delay;
	}

	
	
	/**
	 * Runs on the refresh timer thread and does nothing offline. Updating the last sync date here
	 * is what calculateDelayToStartRefreshProcedure measures on the next start.
	 */
	private void refreshProcedure(Context context, String organizationId, String apiKey, String locationId, AdContext adContext, int maxOfflineAds, AdMode adMode) {
		
		if (Helper.printDevLogs()){
			Log.e(getClass().getName(), "---- refreshProcedure: ");
		}
		
		if (Helper.isOnline(context)){	
							
			if (adMode!=AdMode.MODE_OFFLINE) {
				
				if (!isFirstOfflineAdsDownloaded){
					prepareOfflineAds(organizationId, apiKey, locationId, adContext, maxOfflineAds);	
				}

			}
			
								
			// Cleared so that every later refresh downloads offline ads again.
			isFirstOfflineAdsDownloaded = false;
			
			ZoneConf serverConf = wsManager.getZoneConf(apiKey);
			dataManager.updateAdViewZoneConf(organizationId, locationId, apiKey, serverConf);
			dataManager.updateAdViewLastSyncDate(organizationId, locationId, apiKey);
			if (onConfigurationReceived!=null){
				// Called on the timer thread, not the UI thread.
				onConfigurationReceived.onConfigurationReceived(serverConf);
			}
		}
		
	}
	
	
	/**
	 * Runs on the rotation timer thread. A failed image fetch or an empty offline list leaves ad
	 * null, so the listener still gets called, with null values.
	 */
	private void swapAd(final Context context, final String organizationId, final String apiKey, final String locationId, final AdContext adContext, final AdRotationCriteria criteria, final int maxOfflineAds, AdMode adMode) {
			
		InputStream is = null;
		Ad ad = null;
		
		
		// Failed image downloads are retried in the background before choosing the ad.
		if (Helper.isOnline(context) && !downloadingOffline) {
			checkOfflineAdsError(organizationId, apiKey, locationId, adContext, maxOfflineAds);
		}
		
		
		// Online ads are used only in online mode with connectivity; every other case falls back
		// to the offline list.
		if(Helper.isOnline(context) && adMode == AdMode.MODE_ONLINE){
			
			ad = wsManager.getOnlineAd(organizationId, apiKey, locationId, adContext);
			if (ad != null){
				
				is = cacheManager.getBitmap(ad.getContentId()+imgSufix);

				if (is == null) {
					URL url;
					try {
						url = new URL(ad.getImageUrl());
						cacheManager.put(ad.getContentId()+imgSufix, url.openConnection().getInputStream());
						is = cacheManager.getBitmap(ad.getContentId()+imgSufix);
					} catch (MalformedURLException e) {
						Helper.printInfoLog(TAG, "We have received malformed url image from server");
						ad = null;
					} catch (IOException e) {
						Helper.printInfoLog(TAG, "We have received an error loading image from server");
						ad = null;
					}
				}
			}
		} else {
			
			
			
				// With an empty list or maxOfflineAds of 0 the ad stays null.
				if (offlineAds != null && offlineAds.size() > 0 && maxOfflineAds > 0){					
					
					if (Helper.printDevLogs()){
						Log.e(TAG, "** indexOffline: "+indexOfflineAd);
					}
					
					
					// An index outside the list leaves ad null instead of throwing.
					try{
						ad = offlineAds.get(indexOfflineAd);
					}catch (Exception e) {
						
					}
					
					switch (criteria) {
					case LIF:
						
						break;

					case ROUND_ROBIN:
						
						break;
						
					}
					
					indexOfflineAd++; 
					
					
					// The cycle length is the smaller of the list size and maxOfflineAds: with 5
					// ads and a maximum of 3 the order is 0, 1, 2, 0.
					if (indexOfflineAd >= offlineAds.size() || indexOfflineAd >= maxOfflineAds){
						indexOfflineAd = 0;
					}
					
					if (ad != null){
						is = fileManager.getImageFromDisk(ad.getContentId()+imgSufix);
					}
					
				} 
		
			
		}
		
		final InputStream streamToSend;
		// A stream is passed only together with an ad.
		if (ad == null){
			streamToSend = null;
		} else {
			streamToSend = is;
		}
		
		final Ad adToSend = ad;
		
		
				
		((Activity) context).runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				
				if (onAdReceived != null){
					onAdReceived.onAdReceived(adToSend, streamToSend);
				}
			}
		});
		
	}
	
	
	public void setOnAdReceivedListener(OnAdReceived onAdReceived) {
		this.onAdReceived = onAdReceived;
	} 
	
	public void setOnConfigurationReceived(
			OnConfigurationReceived onConfigurationReceived) {
		this.onConfigurationReceived = onConfigurationReceived;
	}
	
	/**
	 * Receives the chosen ad and its image stream, both possibly null.
	 */
	public static interface OnAdReceived{
		public void onAdReceived(final Ad ad, final InputStream is);
	}
	
	/**
	 * Receives each zone configuration fetched by the refresh timer.
	 */
	public static interface OnConfigurationReceived{
		void onConfigurationReceived(final ZoneConf zoneConf);
	}
	
	
	/*****************************/
	/**** Logic cache manager ****/
	/*****************************/
	
	private String getImageName(String imageUrl) {
		
		// For "img/banner.v2.png" this returns "banner": the last path segment up to its first
		// dot.
		String []imageUrlSplit = imageUrl.split("/");	
		
		String imageName = imageUrlSplit[imageUrlSplit.length-1];
		String []extensions = imageName.split("\\.");

		return extensions[0];
	}
	
	
	
	/**
	 * Synchronized because the start thread, the refresh timer and the retry thread can all call
	 * it. The server list is downloaded, stored ads missing from it are deleted, and the field is
	 * then reloaded from storage. Ads are therefore listed only after being saved.
	 */
	private synchronized void prepareOfflineAds(final String organizationId, final String apiKey, final String locationId, final AdContext adContext, final int maxOfflineAds){
			
		
		downloadingOffline = true;
	
		ArrayList<Ad> oldOfflineAds = dataManager.getOfflineAds(organizationId, locationId, apiKey);
		offlineAds = wsManager.getOfflineAds(organizationId, apiKey, locationId, adContext, maxOfflineAds);
		
		// The server list may be shorter than the current index.
		if (indexOfflineAd >= offlineAds.size()){
			indexOfflineAd = 0;
		}
		
		try{
			
			if (offlineAds.size()>0){
				
				for (int i = 0; i < offlineAds.size() ; i++) {
					
					// Only ads that storage reports as needed are downloaded; the rest are logged
					// as already present.
					if(dataManager.mustDownloadOfflineAd(offlineAds.get(i), organizationId, locationId, apiKey)){
						
						if (Helper.printDevLogs()){
							Log.e(getClass().getName(), "descargamos offline: "+offlineAds.get(i).getContentId());
						}
						
						getOfflineAd(offlineAds.get(i), organizationId, locationId, apiKey);

					} else {
						if (Helper.printDevLogs()){
							Log.e(getClass().getName(), "ya la tenemos offline: "+offlineAds.get(i).getContentId());
						}
					}		
				}
				
				
				//borramos las antiguas que ya no vienen en la lista recibida del servidor.
				for (int i = 0; i < oldOfflineAds.size(); i++) {
					
					boolean isForDelete = true;
					for (int j = 0; j < offlineAds.size(); j++) {
						if(oldOfflineAds.get(i).getContentId() == offlineAds.get(j).getContentId()){
							isForDelete = false;
							break;
						}
					}
					
					if (isForDelete){
						if (Helper.printDevLogs()){
							Log.e(getClass().getName(), "BORRAMOS: "+oldOfflineAds.get(i).getContentId());
						}
						dataManager.deleteOfflineAd(oldOfflineAds.get(i), organizationId, locationId, apiKey);
						// Both the stored record and its images are removed.
						fileManager.deleteOfflineAdImages(oldOfflineAds.get(i), imgSufix);
					}
				}
				
			}
		}catch (Exception e) {
			if (Helper.printDevLogs()){
				Helper.printErrorLog(TAG, e.getMessage()!=null?e.getMessage():"ERROR PrepareOfflineAds");
			}
		}
		
		oldOfflineAds.clear();
		offlineAds = dataManager.getOfflineAds(organizationId, locationId, apiKey);
		
		if (indexOfflineAd >= offlineAds.size()){
			indexOfflineAd = 0;
		}
		
		downloadingOffline = false;
				
	}
	
	
	/**
	 * Runs on its own thread, so swapAd never waits for downloads.
	 */
	private void checkOfflineAdsError(final String organizationId, final String apiKey, final String locationId, final AdContext adContext, final int maxOfflineAds) {
		
		new Thread(new Runnable() {			
			
			@Override
			public void run() {
				
				if (offlineAdsError != null && offlineAdsError.size() > 0 ){
					try {
						
						downloadingOffline = true;
						// Walks backwards while removing; failures that getOfflineAd appends land
						// past the current index and wait for the next call.
						for (int i = offlineAdsError.size()-1; i >= 0; i--) {
							Ad ad = offlineAdsError.get(i);
							offlineAdsError.remove(i);
							getOfflineAd(ad, organizationId, locationId, apiKey);
						}
					}catch (Exception e) {
						
					}
					offlineAds = dataManager.getOfflineAds(organizationId, locationId, apiKey);
					
					if (indexOfflineAd >= offlineAds.size()){
						indexOfflineAd = 0;
					}
					
					downloadingOffline = false;
					
				}else if(offlineAds.size() == 0){
					prepareOfflineAds(organizationId, apiKey, locationId, adContext, maxOfflineAds);						
				}

			}
		}).start();			
	}
	
	
	/**
	 * Saves the image under the content id plus suffix. A negative result queues the ad for retry
	 * and skips saving its record. An exception returns -1 without queuing it.
	 */
	private int getOfflineAd(Ad ad, String organizationId, String locationId, String apiKey ) {
		
		
		int result = 0;
		try{
			
			String imageName = String.valueOf(ad.getContentId());
			
			result = fileManager.saveImageToDisk(ad.getImageUrl(), imageName+imgSufix);
			
			if( result < 0){
				offlineAdsError.add(ad);
			} else {			
				dataManager.saveAd(ad, organizationId, locationId, apiKey); 
			}
			
		} catch (Exception e) {
			result = -1;
		} 
		
		return result;
	}
	
	
	
	
}
