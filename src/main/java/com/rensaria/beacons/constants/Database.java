package com.rensaria.beacons.constants;

/**
 * The Interface Database.
 */
public interface Database {

	/**
	 * The Interface Queries.
	 */
	public interface Queries {

		/** Creating tables. */
		public static String[] creates_tables =
			{
			 "CREATE TABLE bb_beacons (" +
					"beaconId INTEGER PRIMARY KEY," +
					"organizationId TEXT DEFAULT NULL," +
					"uuid TEXT DEFAULT NULL," +
					"major INTEGER DEFAULT NULL," +
					"minor INTEGER DEFAULT NULL," +
					"proximity INTEGER DEFAULT 3," +
					"magicSignUrl TEXT DEFAULT ''," +
					"last_detection INTEGER DEFAULT 0" +
					")",

			 "CREATE TABLE bb_regions (" +
					"uuid TEXT DEFAULT NULL," +
					"major INTEGER DEFAULT NULL" +
					")",

			 "CREATE TABLE bb_contents (" +
					"contentId INTEGER," +
					"beaconId INTEGER," +
					"type INTEGER DEFAULT 1," +
					"title TEXT DEFAULT ''," +
					"description TEXT DEFAULT ''," +
					"notificationText TEXT DEFAULT ''," +
					"assetURL TEXT DEFAULT ''," +
					"clickThrough TEXT DEFAULT ''," +
					"lastUpdate INTEGER DEFAULT 0," +
					"PRIMARY KEY (contentId, beaconId)" +
					")",

			 "CREATE TABLE bb_sdk_conf (" +
					"organizationId TEXT," +
					"serverConfiguration INTEGER," +
					"contentRefreshInterval INTEGER," +
					"dataPushInterval INTEGER," +
					"contentPushInterval INTEGER," +
					"bluetoothScanInterval INTEGER," +
					"downloadOnlyWifi INTEGER," +
					"magicSignEnabled INTEGER," +
					"wakeUpMode INTEGER," +
					"wakeUpUUID TEXT," +
					"eventsBehavior INTEGER," +
					"UNIQUE (organizationId, serverConfiguration)" +
					")",

			 "CREATE TABLE bb_events (" +
					"eventId INTEGER PRIMARY KEY AUTOINCREMENT," +
					"time INTEGER," +
					"organizationParentId TEXT," +
					"organizationId TEXT," +
					"beaconId INTEGER," +
					"type INTEGER" +
					")",

			 "CREATE TABLE bb_events_radio_data (" +
					"eventId INTEGER," +
					"time INTEGER," +
					"rssi INTEGER," +
					"batteryLevel INTEGER," +
					"temperature REAL," +
					"timeSincePowerOn INTEGER," +
					"pdu INTEGER," +
					"urlEddystone TEXT" +
					")",

			 "CREATE TABLE bb_events_campaign_data (" +
					"eventId INTEGER," +
					"time INTEGER," +
					"type INTEGER," +
					"contentId INTEGER" +
					")",

			 "CREATE TABLE bb_segmentation (" +
					"key TEXT UNIQUE," +
					"value TEXT" +
					")"
			};
	}
}
