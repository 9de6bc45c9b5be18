package com.rensaria.adserver.beablooads.constants;

/**
 * The Interface WS.
 */
public interface WS {

	/** The Constant PREFS_NAME. */
	public static final String PREFS_NAME = "rensaria_prefs";
	
	/** The Constant PUSH_LOG_EVENTS_PERIOD. */
	public static final int PUSH_LOG_EVENTS_PERIOD = 10;

	
	/** The Constant URL_SERVER_PRODUCCTION. */
	public static final String URL_SERVER_PRODUCCTION = "https://www.adserver.example/engine2/api/AdService/";
	
	/** The Constant URL_SERVER_DEVELOPMENT. */
	public static final String URL_SERVER_DEVELOPMENT = "https://code.adserver.example/engine2/api/AdService/";
	
	/** The Constant URL_SERVER. */
	public static final String URL_SERVER = URL_SERVER_PRODUCCTION;
	
	/** The Constant URL_GET_ADS. */
	public static final String URL_GET_ADS = URL_SERVER + "mobile/getAds";
	
	/** The Constant URL_GET_ZONE_CONF. */
	public static final String URL_GET_ZONE_CONF = URL_SERVER + "getZoneConf";
	
	/** The Constant URL_GET_AD. */
	public static final String URL_GET_AD = URL_SERVER + "mobile/getAd";
	
	/** The Constant URL_SUBMIT_DATA. */
	public static final String URL_SUBMIT_DATA = URL_SERVER + "mobile/logEvents";
	
	/** The Constant CONTENTS. */
	public static final String CONTENTS = "contents";
	
	/** The Constant MAX_ADS. */
	public static final String MAX_ADS = "maxAds";
	
	/** The Constant URL_SERVER_PARAMS. */
	public static final String URL_SERVER_PARAMS = "?json=";
	
	
	public static final String CONTEXT = "context";
	
	// Response constants
	/** The Constant RESULT. */
	public static final String RESULT = "result";
	

	/** Preferences. */
	public interface Preferences {
		
		/** The session id. */
		public static final String SESSION_ID = "rensaria_session_id";
	
	}
	
	
	/** Ws common objetc params. */
	public interface Common {
		
		/** The organization id. */
		public static final String ORGANIZATION = "organization";
		
		/** The location id. */
		public static final String LOCATION_ID = "locationId";		
		
		/** The APIKEY. */
		public static final String API_KEY = "apiKey";

		/** The session id. */
		public static final String SESSION_ID = "sessionId";
		
	
		/** The time. */
		public static final String TIME = "time";
	}
	
	
	
	
	/** The log events WS params. */
	public interface LogEvents {
		
		/** The organization id. */
		public static final String ORGANIZATION = "Organization";
		
		/** The location id. */
		public static final String LOCATION_ID = "LocationId";		
		
		/** The session. */
		public static final String SESSION_ID = "sessionId";
		
		/** The content. */
		public static final String CONTENT = "Content";
		
		/** The updates. */
		public static final String UPDATES = "Updates";

		/** The time. */
		public static final String TIME = "Time";
		
		
		/** The Interface ObjEvent. */
		public static interface ObjEvent {		
			
			/** The event. */
			public static final String EVENT = "Event";
			
			/** The apiKey. */
			public static final String API_KEY = "ApiKey";
			
			/** The contentId. */
			public static final String CONTENT_ID = "ContentID";
			
			/** The time. */
			public static final String TIME = "Time";
		}
	}
	
	
	/** The Interface objConf. */
	public interface ObjConf {
		
		/** The serverConfiguration. */
		public static final String SERVER_CONF = "serverConfiguration";
		
		/** The code. */
		public static final String CODE = "code";
		
		public static final String WORK_MODE = "workMode";
		
		public static final String REFRESH_TIME = "refreshTime";
		
		public static final String SECONDS_BETWEEN = "secondsBetween";
	}	
	
	
	/** The Interface objContent. */
	public interface ObjContent {
					
		/** The contentId. */
		public static final String CONTENT_ID = "contentId";		
		
		public static final String LAST_UPDATE = "lastUpdate";
		
		/** The clickUrl. */
		public static final String CLICK_URL = "click_url";
		
		public static final String PRIORITY = "priority";
		
		/** The assets. */
		public static final String ASSETS = "assets";
	}
	
	
	
	/** The Interface objAssets. */
	public interface ObjAsset {		
		
		/** The assetURL. */
		public static final String ASSET_URL = "assetURL";
		
		/** The width. */
		public static final String WIDTH = "width";
		
		/** The height. */
		public static final String HEIGHT = "height";		
	}
}
