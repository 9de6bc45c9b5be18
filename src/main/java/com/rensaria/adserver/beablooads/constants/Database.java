package com.rensaria.adserver.beablooads.constants;

/**
 * The Interface Database.
 */
public interface Database {
	
	/** Database version. */
	public static final int DB_VERSION = 4;
	
	/** Database name. */
	public static final String DB_NOMBRE = "RensariaMobileSDKDB";
	
	/**
	 * The Interface Queries.
	 */
	public interface Queries {

		/** Creating tables . */
		public static String[] creates_tables =
			{
			 "CREATE TABLE bb_ads_offline ("+
			        TableAds.CONTENT_ID	+" long DEFAULT NULL,"+
			        TableAds.ORGANIZATION_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.LOCATION_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.ZONE_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.CLICK_URL	+" TEXT DEFAULT NULL,"+
			        TableAds.PRIORITY		+" INTEGER DEFAULT NULL,"+
			        TableAds.IMAGE_URL		+" TEXT DEFAULT NULL,"+
			        TableAds.WIDTH		+" INTEGER DEFAULT NULL,"+
			        TableAds.HEIGHT		+" INTEGER DEFAULT NULL,"+
					TableAds.POSITION     +" INTEGER DEFAULT 0,"+
					TableAds.LAST_UPDATE  +" long DEFAULT 0,"+
			        "PRIMARY KEY ("+TableAds.CONTENT_ID+", "+TableAds.ORGANIZATION_ID+", "+TableAds.LOCATION_ID+", "+TableAds.ZONE_ID+")"+
			        ")",
			  
			 "CREATE TABLE bb_events ("+
			        TableEvents.CONTENT_ID	+" long DEFAULT NULL,"+
			        TableEvents.ORGANIZATION_ID	+" TEXT DEFAULT NULL,"+
			        TableEvents.LOCATION_ID	+" TEXT DEFAULT NULL,"+
			        TableEvents.ZONE_ID	+" TEXT DEFAULT NULL,"+
			        TableEvents.TIME		+" long DEFAULT 0,"+
			        TableEvents.EVENT		+" INTEGER DEFAULT 0"+
			        ")",
			        
			        
			 "CREATE TABLE bb_adviews ("+	        
			    TableAdviews.ORGANIZATION_ID	+" TEXT DEFAULT NULL,"+
				TableAdviews.LOCATION_ID		+" TEXT DEFAULT NULL,"+
				TableAdviews.ZONE_ID			+" TEXT DEFAULT NULL,"+
				TableAdviews.LAST_SYNC	    +" long DEFAULT 0,"+
				TableAdviews.SERVER_CONF	    +" long DEFAULT 0,"+
				TableAdviews.CODE				+" int DEFAULT 0,"+
				TableAdviews.WORK_MODE		+" int DEFAULT 3,"+
				TableAdviews.SEC_BETWEEN		+" int DEFAULT 30,"+
				TableAdviews.REFRESH_TIME	+" int DEFAULT 30,"+
				"PRIMARY KEY ("+TableAdviews.ORGANIZATION_ID+", "+
				TableAdviews.LOCATION_ID+", "+TableAdviews.ZONE_ID+")"+
			   ")"
			        
			
			};
		
		
		
		/** Upgrading from v1 to v2. */
		public static String upgrade_v1_to_v2 = "ALTER TABLE bb_ads ADD COLUMN position INTEGER DEFAULT 0";
		
		/** Upgrading from v2 to v3. */
		public static String[] upgrade_v2_to_v3 =
		    {
			  "DROP TABLE IF EXISTS bb_ads",	
			  
			  "CREATE TABLE bb_ads_offline ("+
			        TableAds.CONTENT_ID	+" long DEFAULT NULL,"+
			        TableAds.ORGANIZATION_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.LOCATION_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.ZONE_ID	+" TEXT DEFAULT NULL,"+
			        TableAds.CLICK_URL	+" TEXT DEFAULT NULL,"+
			        TableAds.PRIORITY		+" INTEGER DEFAULT NULL,"+
			        TableAds.IMAGE_URL		+" TEXT DEFAULT NULL,"+
			        TableAds.WIDTH		+" INTEGER DEFAULT NULL,"+
			        TableAds.HEIGHT		+" INTEGER DEFAULT NULL,"+
					TableAds.POSITION     +" INTEGER DEFAULT 0,"+
			        "PRIMARY KEY ("+TableAds.CONTENT_ID+", "+
			        TableAds.ORGANIZATION_ID+", "+
			        				TableAds.LOCATION_ID+", "+
			        				TableAds.ZONE_ID+")"+
			        ")",	  
			  
			  "ALTER TABLE bb_events ADD COLUMN organizationId TEXT DEFAULT NULL",
			  "ALTER TABLE bb_events ADD COLUMN locationId TEXT DEFAULT NULL"
		    };
		
		
		/** Upgrading from v3 to v4. */
		public static String[] upgrade_v3_to_v4 =
		    {			  
			  "ALTER TABLE bb_ads_offline ADD COLUMN lastUpdate long DEFAULT 0",			  
			  
			  "CREATE TABLE bb_adviews ("+	        
			    TableAdviews.ORGANIZATION_ID	+" TEXT DEFAULT NULL,"+
				TableAdviews.LOCATION_ID		+" TEXT DEFAULT NULL,"+
				TableAdviews.ZONE_ID			+" TEXT DEFAULT NULL,"+
				TableAdviews.LAST_SYNC	    +" long DEFAULT 0,"+
				TableAdviews.SERVER_CONF	    +" long DEFAULT 0,"+
				TableAdviews.CODE				+" int DEFAULT 0,"+
				TableAdviews.WORK_MODE		+" int DEFAULT 3,"+
				TableAdviews.SEC_BETWEEN		+" int DEFAULT 30,"+
				TableAdviews.REFRESH_TIME	+" int DEFAULT 30,"+
				"PRIMARY KEY ("+TableAdviews.ORGANIZATION_ID+", "+
				TableAdviews.LOCATION_ID+", "+TableAdviews.ZONE_ID+")"+
			   ")"
		    };
		
		
		/**
		 * The Interface Tables.
		 */
		public interface Tables {
			
			/** Table events. */
			public static final String TABLE_EVENTS = "bb_events";
			
			/** Table ads. */
			public static final String TABLE_ADS = "bb_ads_offline";
			
			/** Table adviews. */
			public static final String TABLE_ADVIEWS = "bb_adviews";
			
		}
		

		/**
		 * Events.
		 */
		public interface TableEvents {
			
			/** The content id. */
			public static final String CONTENT_ID = "contentId";
			
			/** The event type. */
			public static final String EVENT = "event";
			
			/** The time. */
			public static final String TIME = "time";
			
			/** The organization id. */
			public static final String ORGANIZATION_ID = "organizationId";
			
			/** The location id. */
			public static final String LOCATION_ID = "locationId";
			
			/** The zone id. */
			public static final String ZONE_ID = "zoneId";
		}
		

		/**
		 * Ads.
		 */
		public interface TableAds {
			
			/** The content id. */
			public static final String CONTENT_ID = "contentId";
			
			/** The organization id. */
			public static final String ORGANIZATION_ID = "organizationId";
			
			/** The location id. */
			public static final String LOCATION_ID = "locationId";
			
			/** The zone id. */
			public static final String ZONE_ID = "zoneId";
			
			/** The click url. */
			public static final String CLICK_URL = "clickUrl";
			
			/** The priority. */
			public static final String PRIORITY = "priority";
			
			/** The image url. */
			public static final String IMAGE_URL = "imageUrl";
			
			/** The width. */
			public static final String WIDTH = "width";
			
			/** The height. */
			public static final String HEIGHT = "height";
			
			/** The position. */
			public static final String POSITION = "position";
			
			/** The lastUpdate. */
			public static final String LAST_UPDATE = "lastUpdate";
			
		}
		
		
		/**
		 * Adview.
		 */
		public interface TableAdviews {
			
			/** The organization id. */
			public static final String ORGANIZATION_ID = "organizationId";
			
			/** The location id. */
			public static final String LOCATION_ID = "locationId";
			
			/** The zone id. */
			public static final String ZONE_ID = "zoneId";
			
			/** The lastSyncDate. */
			public static final String LAST_SYNC = "lastSyncDate";
			
			/** The serverConfiguration. */
			public static final String SERVER_CONF = "serverConfiguration";
			
			/** The code. */
			public static final String CODE = "code";
			
			/** The workMode. */
			public static final String WORK_MODE = "workMode";
			
			/** The secondsBetween. */
			public static final String SEC_BETWEEN = "secondsBetween";
			
			/** The refreshTime. */
			public static final String REFRESH_TIME = "refreshTime";
		}		
		
	}
}
