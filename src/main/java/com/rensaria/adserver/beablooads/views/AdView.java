package com.rensaria.adserver.beablooads.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensaria.adserver.beablooads.activities.AdActivity;
import com.rensaria.adserver.beablooads.context.AdContext;
import com.rensaria.adserver.beablooads.factory.Factory;
import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.managers.ContentManager;
import com.rensaria.adserver.beablooads.managers.TrackerManager;
import com.rensaria.adserver.beablooads.models.Ad;
import com.rensaria.adserver.beablooads.models.ZoneConf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Element view that contains the external ad. Its a class that inherits from
 * RelativeLayout, so it is a view that you can insert in your layout design
 * 
 */
public class AdView extends RelativeLayout {

	private final String TAG = "AdView.class";

	/**
	 * Default value of refresh time
	 */
	public static final int REFRESH_TIME_DEFAULT = 30;

	/**
	 * Default value of rotation duration
	 */
	public static final int ROTATION_DURATION_DEFAULT = 30;

	/**
	 * Default value of max offline ads
	 */
	public static final int MAX_OFFLINE_ADS_DEFAULT = 5;

	/**
	 * Minimum time between ad rotations
	 */
	public static final int MIN_ROTATION_DURATION = 10;

	/**
	 * Maximum number of attempts to load the bounded image in the view
	 */
	private final int MAX_LOADING_ATTEMPS = 5;

	/**
	 * AdModes to establish which kind of user experience we want to introduce
	 * in the ad performance.
	 */
	public enum AdMode {
		/**
		 * When there is no Internet connection, banners will hide.
		 */
		MODE_ONLINE(1),
		/**
		 * When there is no Internet connection, banner will be shown anyway.
		 * Only the last one will be displayed
		 */
		MODE_OFFLINE(2),
		/**
		 * When internet connection is established again, user touches will be
		 * synced with webservices.
		 */
		MODE_SYNC(3);

		private final int value;

		AdMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Sizes defined to show the ad
	 */
	public enum AdSize {
		/**
		 * Banner will be expanded to all the screen horizontally
		 */
		SMART_BANNER
	}

	/**
	 * Criteria to get the next ad to show in the view
	 */
	public enum AdRotationCriteria {

		ROUND_ROBIN, LIF // Less Interaction First
	}

	/**
	 * Transition animations on the rotation of ads. Only implements {@link #FADE_IN}.
	 */
	public enum AdTransitionAnimation {
		FADE_IN,
		FADE_OUT;
	}

	/**************************************************************************/
	/****************************************************** AD ATTRIBUTES *****/
	/**************************************************************************/
	private String adOrganizationKey = "";
	private String adZoneKey = "";
	private String adLocationId = "";
	private AdMode adMode = AdMode.MODE_SYNC;
	private AdSize adSize = AdSize.SMART_BANNER;
	private AdRotationCriteria adRotationCriteria = AdRotationCriteria.ROUND_ROBIN;
	private AdTransitionAnimation adTransitionAnimation = AdTransitionAnimation.FADE_IN;
	private int adRotationDuration = ROTATION_DURATION_DEFAULT;
	private int adMaxOffline = MAX_OFFLINE_ADS_DEFAULT;
	private int adRefreshTime = REFRESH_TIME_DEFAULT;
	@Deprecated
	private int adDataSubmitSeconds = 10;
	private ZoneConf userZoneConf;
	private AdContext adContext;


	/**************************************************************************/
	/*************************************************************** MANAGERS */
	/**************************************************************************/
	/**
	 * The content manager is responsible of making all the web services calls to configurate
	 * and request the ads content
	 */
	private ContentManager contentManager;

	/**
	 * Tracker manager to control impressions and touches of the ad
	 */
	private TrackerManager trackerManager;


	/**************************************************************************/
	/*************************************************** MISCELLANEOUS FIELDS */
	/**************************************************************************/
	/**
	 * Data for the current ad shown
	 */
	private Ad currentAd;
	/**
	 * {@link ImageView} where ads are loaded
	 */
	private ImageView ad;

	/**
	 * {@link Bitmap} image to load on ad
	 */
	private Bitmap bitmap;

	/**
	 * Set of banners to control which are loaded/running at each moment
	 */
	private static Set<String> liveAds = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * This property indicates if whether banner has been started or has to be started
	 */
	private boolean isAlive = false;

	/**
	 * Chronological control of user touches
	 */
	private static int ACTION_START = 1;
	private static int ACTION_STOP = 2;
	/**
	 * 0 means neither startAds nor stopAds has been called yet.
	 */
	private int lastUserAction = 0;

	/**
	 * This prevents to continue init without finishing all modules (like ContentManager) initializations first
	 */
	private volatile boolean initialized = false;

	/**
	 * Window thread control. Will be false when stopping of ads is finished.
	 */
	private boolean isStopping = false;

	/**
	 * User click event listener
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (currentAd != null) {
				trackerManager.trackEvent(adOrganizationKey, adLocationId,
						adZoneKey, currentAd.getContentId(), TrackerManager.AdEvent.CLICK);

				// The built-in AdActivity opens only when no custom URL is set, the device is
				// online and the click URL is non-empty. The click is tracked and the touch
				// listener is told in every case.
				if (customClickThroughUrl == false) {
					if (Helper.isOnline(getContext())) {
						if (!"".equals(currentAd.getClickUrl())) {
							Intent intent = new Intent(getContext(), AdActivity.class);
							intent.putExtra("rensaria_url", currentAd.getClickUrl());
							getContext().startActivity(intent);	
						}
					}
				}

				if (onAdTouchedListener != null) {
					// v is this AdView, since the listener is only registered on it.
					onAdTouchedListener.onAdTouched((AdView) v, currentAd.getClickUrl());
				}
			}
		}
	};

	/**
	 * Listener of ad loads and ad load errors
	 */
	private OnAdLoadListeners onAdLoadListeners;

	/**
	 * Listener of ad touched
	 */
	private OnAdTouchedListener onAdTouchedListener;

	/**
	 * Controls if user wants or not, URL is custom, and sdk can't automatically load the click through url
	 */
	private boolean customClickThroughUrl;

	private LoadAsyncContent loadAsyncTask;

	/**
	 * Width of the view
	 */
	int width;

	/**
	 * Height of the view
	 */
	int height;

	/**************************************************************************/
	/*************************************************** CONTROL LISTENERS ****/
	/**************************************************************************/

	/**
	 * Interface definition for a callback to be invoked when a new ad has been
	 * loaded.
	 */
	public interface OnAdLoadListeners {

		/**
		 * Interface definition for a callback to be invoked when a new ad has been
		 * loaded.
		 */
		public void onNewAdLoaded(AdView adView);

		/**
		 * Interface definition for a callback to be invoked when an ad error
		 * occurred
		 */
		public void onAdLoadError(AdView adView, int errorCode, String message);
	}

	/**
	 * Interface definition for a callback to be invoked when the user touches an ad
	 * 
	 */
	public interface OnAdTouchedListener {

		public void onAdTouched(AdView adView, String clickThroughUrl);
	}
	/**
	 * Interface implemented to check when {@link ContentManager} has been initialized
	 */
	public interface OnContentManagerInitialized {

		/**
		 * Called when ContentManager has been initialized
		 */
		public void onContentManagerInitialized(boolean hasBeenInitialized);
	}


	/**************************************************************************/
	/******************************************** CONSTRUCTORS & BUILDERS *****/
	/**************************************************************************/
	/**
	 * Default constructor
	 * and attributes of the view created in the volatile memory.
	 * 
	 * @param context
	 */
	public AdView(Context context) {
		super(context);
		init(null);
	}

	/**
	 * Default constructor to create a view from an XML resource file
	 * 
	 * @param context
	 * @param attrs
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Default constructor to create a view from an XML resource file
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Constructor to create a view in volatile memory using the given keys.
	 * 
	 * @param context
	 * @param adOrganizationKey
	 * @param adZoneKey
	 */
	public AdView(Context context, String adOrganizationKey, String adZoneKey) {
		super(context);
		this.adOrganizationKey = adOrganizationKey;
		this.adZoneKey = adZoneKey;
		init(null);
	}


	/**************************************************************************/
	/******************************************************* PUBLIC METHODS ***/
	/**************************************************************************/
	public void setOnAdLoadListeners(OnAdLoadListeners onAdLoadListeners) {
		this.onAdLoadListeners = onAdLoadListeners;
	}

	public void setOnAdTouchedListener(OnAdTouchedListener onAdTouchedListener) {
		this.onAdTouchedListener = onAdTouchedListener;
	}

	public String getAdOrganizationKey() {
		return adOrganizationKey;
	}

	public void setAdOrganizationKey(String adOrganizationKey) {
		this.adOrganizationKey = adOrganizationKey;
	}

	public String getAdZoneKey() {
		return adZoneKey;
	}

	public void setAdZoneKey(String adZoneKey) {
		this.adZoneKey = adZoneKey;
	}

	public String getAdLocationId() {
		return adLocationId;
	}

	public void setAdLocationId(String adLocationId) {
		this.adLocationId = adLocationId;
	}

	/**
	 * Determines if the user has stablished a custom click trough url, or not.
	 * @param custom
	 */
	public void setCustomThroughUrl(boolean custom) {
		this.customClickThroughUrl = custom;
	}

	public void startAds() {
		// Recorded before starting, so a stop thread still running sees that ads should start
		// again.
		this.lastUserAction = ACTION_START;
		this.startAds(true);
	}

	/**
	 * Starting ad loading process. This function will load ad content, track impressions, clicks and submitted data depending parameters
	 */
	public void startAds(boolean userAsk) {
		try {
			// Missing keys are logged, not thrown. Nothing starts until both are non-empty.
			if (adOrganizationKey == null || "".equals(adOrganizationKey)) {
				Helper.printErrorLog(TAG, "adOrganizationKey is required!!");
			}

			if (adZoneKey == null || "".equals(adZoneKey)) {
				Helper.printErrorLog(TAG, "adZoneKey is required!!");
			}

			if (adOrganizationKey != null && adZoneKey != null
					&& !"".equals(adOrganizationKey) && !"".equals(adZoneKey)) {

				// There is one key per organization, location and zone; for example "org1", "" and
				// "zoneA" give "org1||zoneA". liveAds is static, so two views with the same key
				// cannot run at once in the process. The second startAds only logs a warning until
				// the first view is stopped.
				String key = this.adOrganizationKey + "|" + this.adLocationId
						+ "|" + this.adZoneKey;

				if (liveAds.add(key)) {
					// Cleared on every start, so a following stop waits until the ContentManager
					// callback sets it again.
					initialized = false;

					Factory.getDataManager(getContext()).registerAdView(
							this.adOrganizationKey,
							this.adLocationId,
							this.adZoneKey);

					if (Helper.printDevLogs()) {
						Log.e(this.getClass().getName(),
								"Init Ad configuration ----> refreshTime: "
										+ this.getAdRefreshTime());
					}

					ZoneConf scf = Factory.getDataManager(getContext())
							.getServerZoneConf(this.adOrganizationKey,
									this.adLocationId, this.adZoneKey);

					// Server configuration takes priority. The values set through the setters
					// (userZoneConf) are used only when none is stored for this key.
					if (scf != null) {
						this.setZoneConf(scf);
					} else {
						this.setZoneConf(userZoneConf);
					}

					if (Helper.printDevLogs()) {
						Log.e(this.getClass().getName(),
								"FINAL Ad configuration ----> refreshTime: "
										+ this.getAdRefreshTime());
					}

					trackerManager.startTracker(this.adOrganizationKey,
							this.adZoneKey, this.adLocationId,
							this.adRefreshTime, adContext);

					contentManager.startAds(getContext(), this.adOrganizationKey,
							this.adZoneKey, this.adLocationId, adContext,
							this.adRotationCriteria, this.adRotationDuration, adMaxOffline, adMode, adRefreshTime);

					this.isAlive = true;
				} else {
					Helper.printWarningLog(TAG, "Banner is already started. You must stop ads first.");
				}
			}
		} catch (ContentManager.TimerAlreadyStarted e) {
			Helper.printWarningLog(TAG, "Banner is already started. You must stop ads first.");
		}
	}

	public void stopAds() {
		// Recorded before stopping, so the initialization callback issues the stop again if it
		// fires later.
		this.lastUserAction = ACTION_STOP;
		this.stopAds(true);
	}

	/**
	 * Stops ad rotation, click and impressions tracking, etc.
	 */
	private void stopAds(boolean userAsk) {
		 // Only one stop thread runs at a time. A stop requested while one is in progress is
		 // dropped.
		 if (!isStopping) {
			 isStopping = true;
			 // Stopping runs on its own thread. That thread spins until the ContentManager
			 // callback sets initialized to true, then cancels the pending image load, stops
			 // tracking and rotation, and frees this view's key in liveAds.
			 new Thread(new Runnable() {
				@Override
				public void run() {
					while (!initialized);

					isAlive = false;
					if (loadAsyncTask!=null) {
						loadAsyncTask.cancel(true);
					}

					trackerManager.stopTracker();
					contentManager.stopAds();

					String key = adOrganizationKey + "|" + adLocationId
							+ "|" + adZoneKey;
					if (liveAds.contains(key)) {
						liveAds.remove(key);
					}
					isStopping = false;
					Helper.printInfoLog(TAG, "Stop adView");

					// Once stopped, ads start again if the most recent public call was startAds.
					// This way a start that arrives during a stop is carried out after it.
					// startAds(false) leaves lastUserAction unchanged.
					if (lastUserAction == ACTION_START) {
						startAds(false);
					}
				}
			}).start();
		}
	}

	public AdMode getAdMode() {
		return adMode;
	}

	/**
	 * Set the behavior of the ad in the presence/absence of internet
	 * connection.
	 */
	public void setAdMode(AdMode adMode) {
		this.adMode = adMode;
		// Also stored in userZoneConf, which startAds and changeConfiguration use when no server
		// configuration exists.
		userZoneConf.setAdMode(adMode);
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdRotationCriteria getAdRotationCriteria() {
		return adRotationCriteria;
	}

	/**
	 * Specify the criteria according to which next ad will be selected from the
	 * avaiable ones
	 */
	public void setAdRotationCriteria(AdRotationCriteria adRotationCriteria) {
		this.adRotationCriteria = adRotationCriteria;
		userZoneConf.setAdRotationCriteria(adRotationCriteria);
	}

	public AdTransitionAnimation getAdTransitionAnimation() {
		return adTransitionAnimation;
	}

	public void setAdTransitionAnimation(AdTransitionAnimation adTransitionAnimation) {
		this.adTransitionAnimation = adTransitionAnimation;
	}

	/**
	 * Use this attribute to set the time an advertisement is shown in your
	 * banner Measured in seconds.
	 */
	public int getAdRotationDuration() {
		return adRotationDuration;
	}

	/**
	 * Use this attribute to set the time an advertisement is shown in your
	 * banner Measured in seconds.
	 */
	public void setAdRotationDuration(int adRotationDuration) {
		this.adRotationDuration = checkRotationDuration(adRotationDuration);
		userZoneConf.setSecondsBetween(this.adRotationDuration);
	}

	private int checkRotationDuration(int adRotationDuration) {
		// For example, 5 becomes 10 and 45 stays 45.
		return adRotationDuration < MIN_ROTATION_DURATION ? MIN_ROTATION_DURATION : adRotationDuration;
	}

	public int getAdRefreshTime() {
		return adRefreshTime;
	}

	/**
	 * Use this attribute to set the time the library will try to refresh ads
	 * content. Measured in seconds.
	 */
	public void setAdRefreshTime(int adRefreshTime) {
		this.adRefreshTime = checkRefreshTime(adRefreshTime);
		userZoneConf.setRefreshTime(this.adRefreshTime);
	}

	private int checkRefreshTime(int adRefreshTime) {
		// For example, 12 becomes 30 and 60 stays 60.
		return adRefreshTime < REFRESH_TIME_DEFAULT ? REFRESH_TIME_DEFAULT : adRefreshTime;
	}

	/**
	 * Use this attribute to set the time the library will try to refresh ads
	 * content. Measured in seconds.
	 */
	public void setDataSubmitTime(int dataSubmitTime) {
		// Sets the refresh time with the same lower bound of 30, but unlike setAdRefreshTime it
		// does not update userZoneConf.
		this.adRefreshTime = dataSubmitTime < REFRESH_TIME_DEFAULT ? REFRESH_TIME_DEFAULT : dataSubmitTime;
	}

	/**
	 * Retrieves the currently ad context.
	 * This is the accessor method for the ad context.
	 */
	public AdContext getAdContext() {
		return adContext;
	}

	/**
	 * Sets the maximum number of offline ads.
	 */
	public void setAdMaxOffline(int adMaxOffline) {
		this.adMaxOffline = adMaxOffline;
	}

	/**
	 * Returns the maximum number of offline ads.
	 */
	public int getAdMaxOffline() {
		return adMaxOffline;
	}

	/**
	 * Let the user choose if she wants background to be transparent or not.
	 * 
	 * @param isTransparent
	 */
	@SuppressWarnings("deprecation")
	public void setTransparentBg(boolean isTransparent) {
		if (isTransparent) {
			setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		}
		else {
			setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
		}
	}

	/**
	 * Outside listeners are ignored so click tracking stays in place. Touches are reported through
	 * setOnAdTouchedListener instead.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Do nothing
	}


	/**************************************************************************/
	/******************************************************* INITIALIZATION ***/
	/**************************************************************************/
	@SuppressWarnings("deprecation")
	private void init(AttributeSet attrs) {
		if (!this.isInEditMode()) {
			this.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));

			// Setting default or configurated parameters
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {
					android.R.attr.layout_width,
					android.R.attr.layout_height,
				});

			width = a.getLayoutDimension(0, LayoutParams.MATCH_PARENT);
			height = a.getLayoutDimension(1, Helper.getAdViewHeight(getContext()));

			a.recycle();

			// A WRAP_CONTENT height is replaced with the fixed ad height. Width defaults to
			// MATCH_PARENT when not given.
			if (height == LayoutParams.WRAP_CONTENT) {
				height = Helper.getAdViewHeight(getContext());
			}

			LayoutParams params = new LayoutParams(width, height);
			setLayoutParams(params);

			ad = new ImageView(getContext());
			// The image takes this view's layout params so it spans the whole banner.
			ad.setLayoutParams(this.getLayoutParams());
			addView(ad);

			// super is used because this class's setOnClickListener ignores every listener. This
			// keeps the internal click handler as the only one.
			super.setOnClickListener(onClickListener);
			customClickThroughUrl = false;

			userZoneConf = new ZoneConf();

			adContext = new AdContext(getContext());
			contentManager = new ContentManager(getContext(), adContext, new OnContentManagerInitialized() {
						@Override
						public void onContentManagerInitialized(boolean result) {
							Helper.printInfoLog(TAG, "Start adView");
							initialized = result;
							
							// A stopAds call made before initialization is issued again here. If a
							// stop thread is already waiting, isStopping makes this call do
							// nothing.
							if (lastUserAction == ACTION_STOP) {
								stopAds(false);
							}
						}
			});
			contentManager.setOnAdReceivedListener(new ContentManager.OnAdReceived() {
				@Override
				public void onAdReceived(Ad ad, InputStream content) {
					setAd(ad, content);
				}
			});
			contentManager.setOnConfigurationReceived(new ContentManager.OnConfigurationReceived() {

				@Override
				public void onConfigurationReceived(ZoneConf scf) {
					changeConfiguration(scf);
				}
			});

			trackerManager = new TrackerManager(getContext());
		}
	}

	/**
	 * Loads the received ad content asynchronously, or reports an error when there is no content.
	 */
	private void setAd(Ad adRecieved, InputStream content) {
		try {
			// A missing stream is reported to the listener as error -2.
			if (content == null) {
				throw new Exception();
			}

			currentAd = adRecieved;
			if (Helper.printDevLogs()) {
				Log.e(TAG, "*** Load ad: " + (currentAd != null ? currentAd.getContentId() : "null"));
			}
			// When the view is not alive the stream is closed unread, so no load task starts after
			// a stop.
			if (isAlive) {
				loadAsyncTask = new LoadAsyncContent();
				loadAsyncTask.execute(content);
			} else {
				content.close();
			}
		} catch (Exception e) {
			if (onAdLoadListeners != null) {
				onAdLoadListeners.onAdLoadError(this, -2, "There is no image to load");
			}
		}
	}

	private void changeConfiguration(ZoneConf scf) {
		boolean isConfChanged = false;

		// With no server configuration, the values set through the setters are compared instead.
		if (scf == null) {
			scf = userZoneConf;
		}

		if (getAdMode()!= scf.getAdMode()) {
			isConfChanged = true;
		}
		else {
			if (getAdRotationCriteria() != scf.getAdRotationCriteria()) {
				isConfChanged = true;
			}
			else {
				// Stored values are already clamped, so the server value is clamped before
				// comparing. Otherwise a raw refresh time of 12 would never equal the stored 30,
				// and every configuration would restart ads.
				if (getAdRefreshTime() != checkRefreshTime(scf.getRefreshTime())) {
					isConfChanged = true;
				}
				else  {
					if (getAdRotationDuration() != checkRotationDuration(scf.getSecondsBetween())) {
						isConfChanged = true;
					}
				}
			}
		}

		// Any differing field restarts ads, and startAds then applies the new values through
		// setZoneConf.
		if (isConfChanged) {
			// The stop finishes on another thread, so this direct start can still find the key in
			// liveAds and only log a warning. In that case the restart comes from the stop thread
			// when the last public call was startAds.
			stopAds(false);
			startAds(false);
		}
	}

	private void setZoneConf(ZoneConf scf) {
		this.adMode = scf.getAdMode();
		this.adRotationCriteria = scf.getAdRotationCriteria();
		this.adRefreshTime = checkRefreshTime(scf.getRefreshTime());
		this.adRotationDuration = checkRotationDuration(scf.getSecondsBetween());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent's measure spec, but height always comes from the field.
		// Children are then measured with both as exact sizes.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = this.height;

		setMeasuredDimension(width, height);
		getLayoutParams().width = width;
		ad.getLayoutParams().width = width;

		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (ad != null) {
			if (params != null) {
				// A WRAP_CONTENT height becomes the fixed ad height, as init does for XML
				// attributes.
				ad.getLayoutParams().height = params.height == LayoutParams.WRAP_CONTENT ? Helper.getAdViewHeight(getContext()) : params.height;
			}
		}
	}


	private class LoadAsyncContent extends AsyncTask<InputStream, String, Void> {

		@Override
		protected Void doInBackground(InputStream... buf) {
			int attempts = 0;
			boolean isRetrieved = false;

			try {
				int inSampleSize = Helper.calculateInSampleSize(
						height,
						width,
						currentAd.getHeight(),
						currentAd.getWidth());

				while (!isRetrieved && attempts < MAX_LOADING_ATTEMPS) {

					try {

						int imgWidth = 0;
						int imgHeight = 0;

						// A sample size of 0 is taken as the full ad size.
						if (inSampleSize == 0) 	imgWidth = currentAd.getWidth();
						else 					imgWidth = currentAd.getWidth() /inSampleSize;

						if (inSampleSize == 0) 	imgHeight = currentAd.getHeight();
						else 					imgHeight = currentAd.getHeight() /inSampleSize;

						// Checks that the free heap (maximum minus used) can hold the decoded
						// image at 4 bytes per pixel. For a 640x100 ad at sample size 2 that is
						// 320*50*4 = 64000 bytes. Each failed check raises the sample size by one,
						// for at most MAX_LOADING_ATTEMPS tries.
						if (Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) > imgWidth*imgHeight*4) {
							isRetrieved = true;
						}
						else  {
							isRetrieved = false;
						}

						if (!isRetrieved) {
							inSampleSize++;
						}

					} catch (Exception e) {
						Helper.printWarningLog(TAG, "The image will be decoded without memory protection");
					}

					attempts++;
				}

				// If memory never sufficed, bitmap keeps the last decoded image, and onPostExecute
				// sets that image again.
				if (isRetrieved) {
					bitmap = Helper.getBitmap(bitmap, buf[0], inSampleSize);

					buf[0].close();
					buf[0] = null;
					System.gc();

					if (inSampleSize > 1) {
						Helper.printWarningLog(TAG, "WARNING: The image has been loaded reduced x" + inSampleSize);
					}
				}
				else {
					Helper.printWarningLog(TAG, "Image not loaded - There is no enough memory "
							+ "(free: " + (Runtime.getRuntime().freeMemory()) + " bytes, "
									+ "needed: " + (currentAd.getHeight() * currentAd.getWidth() * 4) + ")");
					System.gc();
				}

			} catch (IOException e) {
				Helper.printWarningLog(TAG, "Error closing stream");
			} catch (Exception e) {
				Helper.printWarningLog(TAG, "Error loading stream");
			}

			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ad.setImageBitmap(bitmap);

			// ObjectAnimator exists only from Honeycomb, so older devices show the image without
			// the fade.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ObjectAnimator alpha = ObjectAnimator.ofFloat(ad, "alpha", 0f, 1f);
				alpha.setDuration(500);
				alpha.start();
			}

			if (currentAd != null) {
				// This integer check asks whether the ad, scaled to the view height, is wider than
				// the view. A 640x100 ad in a 360x100 view gives 640*100/100 = 640 > 360, so it is
				// cropped; otherwise it is fitted inside.
				if (currentAd.getWidth() * height / currentAd.getHeight() > width) {
					ad.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else {
					ad.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}

				if (getVisibility() != View.VISIBLE) {
					setVisibility(View.VISIBLE);
				}

				// The impression is tracked only after the image is set and the view made visible.
				trackerManager.trackEvent(adOrganizationKey, adLocationId,
						adZoneKey, currentAd.getContentId(), TrackerManager.AdEvent.IMPRESSION);

				if (onAdLoadListeners != null) {
					onAdLoadListeners.onNewAdLoaded(AdView.this);
				}

			} else {
				// Without a current ad the banner is hidden and error -1 is reported.
				setVisibility(View.GONE);
				if (onAdLoadListeners != null) {
					onAdLoadListeners.onAdLoadError(
							AdView.this,
							-1,
							"Error loading image... default image has been loaded");
				}
			}
		}
	}
}
