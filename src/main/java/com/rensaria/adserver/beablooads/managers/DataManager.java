/*
 * Keeps the SDK's local SQLite store of ad views, offline ads and queued track events, each scoped
 * by organization, location and zone key. Every public method runs one insert, update, delete or
 * query against a database handle held in a static field and opened by the first instance, so all
 * instances share one connection. Each method catches its own exceptions and logs a warning,
 * returning a default (null, 0, true or an empty or partial list) instead of throwing. Schema
 * creation and upgrades are delegated to the inner DatabaseHelper, which runs statement lists from
 * the Database constants.
 */
package com.rensaria.adserver.beablooads.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensaria.adserver.beablooads.constants.Database;
import com.rensaria.adserver.beablooads.constants.General;
import com.rensaria.adserver.beablooads.helpers.Helper;
import com.rensaria.adserver.beablooads.models.Ad;
import com.rensaria.adserver.beablooads.models.TrackEvent;
import com.rensaria.adserver.beablooads.models.ZoneConf;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Manages all updates and requests to the internal database
 * Uses Databasehelper
 *
 */
public class DataManager {

	/**
	 * Static, so a new instance replaces the helper for all instances, while the open database
	 * below is kept.
	 */
	private static DatabaseHelper helper;
	private static SQLiteDatabase db;
	

	public DataManager(Context context) {
		helper = new DatabaseHelper(context);
		
		// Only the first construction opens the database; later instances reuse the handle already
		// stored in the static field.
		if (db == null)
			db = helper.getWritableDatabase();
		
	}
	
	public void closeDataBase() {
		try {
			// Closes the shared static handle, which affects every DataManager instance.
			db.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in closeDataBase");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
	}

	public void registerAdView(String organizationId, String locationId, String zoneInfoKey) {
		
		try {
			ContentValues adviewcv = new ContentValues();
			adviewcv.put("organizationId", organizationId);
			adviewcv.put("locationId", locationId);
			adviewcv.put("zoneId", zoneInfoKey);
			// With CONFLICT_IGNORE, a row that would violate a unique or primary-key constraint is
			// skipped, so registering the same view again leaves the existing row, and its sync
			// date and zone config, unchanged.
			db.insertWithOnConflict("bb_adviews", null, adviewcv, SQLiteDatabase.CONFLICT_IGNORE);
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in registerAdView");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}
	
	public void saveAd(Ad ad, String organizationId, String locationId, String zoneInfoKey) {

		try {		
			ContentValues cv = ad.getContentValues();
			cv.put("organizationId", organizationId);
			cv.put("locationId", locationId);
			cv.put("zoneId", zoneInfoKey);
			
			// CONFLICT_REPLACE deletes any conflicting row before inserting, so saving an ad again
			// overwrites the stored copy instead of duplicating it.
			db.insertWithOnConflict("bb_ads_offline", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in saveAd");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}

	
	public void saveTrackEvent(TrackEvent eventToTrack, String organizationId, String locationId) {

		try { 
			ContentValues cv = eventToTrack.getContentValues();
			cv.put("organizationId", organizationId);
			cv.put("locationId", locationId);
			
			// Plain insert with no conflict handling, so each call adds a new queued event.
			db.insert("bb_events", null, cv);

		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in saveTrackEvent");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}
	
	
	public void updateAdViewLastSyncDate(String organizationId, String locationId, String zoneInfoKey) {
		
		try { 
			ContentValues cv = new ContentValues();
			// Stored in whole seconds; getAdViewLastSyncDate multiplies back by 1000, so 5,432 ms
			// is saved as 5 and read back as 5,000.
			cv.put("lastSyncDate", Calendar.getInstance().getTimeInMillis() / 1000);

			// LIKE treats % and _ in the arguments as wildcards and matches ASCII
			// case-insensitively, so these filters can match more than one ad view row.
			db.update("bb_adviews", cv, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey});
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in updateLastSyncDate");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}


	public void updateAdViewZoneConf(String organizationId, String locationId, String zoneInfoKey, ZoneConf zoneConf) {
		
		try { 
			ContentValues cv;
			
			// A null config is recorded as the unavailable flag while leaving the stored config
			// columns as they were; getServerZoneConf then returns null for this zone.
			if (zoneConf != null) {
				cv = zoneConf.getContentValues();
				cv.put("serverConfiguration", General.SERVER_CONFIGURATION_AVAILABLE);
			}
			else {
				cv = new ContentValues();
				cv.put("serverConfiguration", General.SERVER_CONFIGURATION_UNAVAILABLE);
			}
			
			db.update("bb_adviews", cv, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey});
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in updateAdViewZoneConf");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
		
	}
	
	// ---------- DELETES
	public void deleteAllOfflineAds(String organizationId, String locationId, String zoneInfoKey) {
		
		try {
			// Removes every offline ad row for the zone in one statement; image files on disk are
			// not touched here.
			db.delete("bb_ads_offline", "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey});
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in deleteAllOfflineAds");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}
	

	public void deleteOfflineAd(Ad ad, String organizationId, String locationId, String zoneInfoKey) {
			
		try {
			// The content id is turned into a string so it can be bound as a parameter alongside
			// the LIKE filters.
			db.delete("bb_ads_offline", "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ? AND contentId=?", new String[]{organizationId, locationId, zoneInfoKey, ad.getContentId() + ""});
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in deleteOfflineAd");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
	}
	
	public void deleteTrackEvents(long dateNow, String zoneInfoKey, String organizationId, String locationId) {
		
		try {
			// Uses the same filter as getAllTrackEvents, so passing the same dateNow deletes
			// exactly the events that were read, plus any matching row inserted in between with a
			// time not after that cutoff.
			db.delete("bb_events", "time <= ? AND zoneId LIKE ? AND organizationId LIKE ? AND locationId LIKE ?", new String[]{dateNow + "", zoneInfoKey, organizationId, locationId});
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in deleteTrackEvents");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
	}

	// ---------- SELECTS

	public ZoneConf getServerZoneConf(String organizationId, String locationId, String zoneInfoKey) {
		// Stays null when no row matches, when the row is flagged unavailable, or when the query
		// throws.
		ZoneConf zConf = null;
		
		try {
			Cursor c= db.query("bb_adviews", null, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey}, null, null, null);
	
			// Only the first matching row is read.
			if (c.moveToFirst()) {
				int serverConfiguration = c.getInt(c.getColumnIndex("serverConfiguration"));

				if (serverConfiguration == General.SERVER_CONFIGURATION_AVAILABLE) {
					zConf = new ZoneConf(c);			
				}
			}
			c.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in getServerZoneConf");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
		return zConf;
	}
	
	
	public long getAdViewLastSyncDate(String organizationId, String locationId, String zoneInfoKey) {
		// Returns 0 when no ad view row exists or the query fails.
		long result = 0;
		
		try {
			Cursor c= db.query("bb_adviews", null, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey}, null, null, null);
	
			if (c.moveToFirst()) {
				result = c.getLong(c.getColumnIndex("lastSyncDate"));
				result = result * 1000; // Working with milliseconds
			}
			
			c.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in getAdViewLastSyncDate");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
		return result;
	}

	
	
	public ArrayList<Ad> getOfflineAds(String organizationId, String locationId, String zoneInfoKey) {
		ArrayList<Ad> offlineAds = new ArrayList<Ad>();
		
		try {
			// Ordered by RANDOM(), so each call returns the zone's offline ads in a new shuffled
			// order.
			Cursor c = db.query("bb_ads_offline", null, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ?", new String[]{organizationId, locationId, zoneInfoKey}, null, null, "RANDOM()");

			if (c.moveToFirst()) {			
				do {
					offlineAds.add(new Ad(c));
				}
				while(c.moveToNext());
			}
			c.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in getOfflineAds");
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
		return offlineAds;
	}
	
	public ArrayList<TrackEvent> getAllTrackEvents(long dateNow, String zoneInfoKey, String organizationId, String locationId) {
		ArrayList<TrackEvent> eventsToTrack = new ArrayList<TrackEvent>();
		
		try {
			// Sorted by time ascending, so events are returned oldest first.
			Cursor cEvents = db.query("bb_events", null, "time <= ? AND zoneId LIKE ? AND organizationId LIKE ? AND locationId LIKE ?", new String[]{dateNow + "", zoneInfoKey, organizationId, locationId}, null, null, "time");
		
			if (cEvents.moveToFirst()) {
		
				do {
					eventsToTrack.add(new TrackEvent(cEvents));
		
				} while (cEvents.moveToNext());
			}
			
			cEvents.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in getAllTrackEvents");  
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		
		return eventsToTrack;
	}
	

	/**
	  * ALGORITHM:  returns oldAds (ads from database) - newAds (ads from server)
	*/
	public ArrayList<Ad> getOfflineAdsToRemove(ArrayList<Ad> downloadedAds, String organizationId, String locationId, String zoneInfoKey) {
		// Empty when downloadedAds is null or empty, in which case nothing is read or deleted.
		ArrayList<Ad> adsToRemove = new ArrayList<Ad>();
		
		
		String query = "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ? ";
		
		// Creation of query for removing all ads except the downloaded ones
		if (downloadedAds != null && downloadedAds.size() > 0) {

			try {
				// Content ids are written straight into the SQL text; only the three filter values
				// are bound as parameters.
				query += " AND contentId NOT IN (";

				for (int i = 0; i < downloadedAds.size(); ++i) {
					// Each id is followed by a comma, e.g. ids 7 and 9 give "NOT IN (7,9," before
					// the trailing comma is cut.
					query += downloadedAds.get(i).getContentId() + ",";
				}

				// Remove last comma from query
				query = query.substring(0, query.length() - 1);

				// Closing the list gives "... AND contentId NOT IN (7,9)", which both the select
				// and the delete below use.
				query += ")";	
				
				// Stored ads missing from the download are read first, ordered by priority then
				// position, so the caller still has their data once the rows are gone.
				Cursor c = db.query("bb_ads_offline", null, query, new String[]{organizationId, locationId, zoneInfoKey}, null, null, "priority, position");
				
				if (c.moveToFirst()) {
					do {
						adsToRemove.add(new Ad(c));
					}
					while(c.moveToNext());
				}
				c.close();
				
				// Doing the delete here
				db.delete("bb_ads_offline", query, new String[]{organizationId, locationId, zoneInfoKey});
			}
			catch (Exception e) {
				String message = (e.getMessage() != null ?  e.getMessage() : "Error in getOfflineAdsToRemove");  
				Helper.printWarningLog(this.getClass().getName(), message);
			}
		}
		
		return adsToRemove;
	}
	

	/**
	 * Compares lastUpdate from param[ad] with the one saved to the database. Returns false when the ad
	 * exists in the database and the saved one is not older than the given ad; true otherwise.
	 * 
	 * @param ad
	 * @param organizationId
	 * @param locationId
	 * @param zoneInfoKey
	 * @return true if the ad must be downloaded
	 */
	public boolean mustDownloadOfflineAd(Ad ad, String organizationId, String locationId, String zoneInfoKey) {
		// Defaults to true, so a missing row or a failed query both lead to a download.
		boolean mustDownload = true;
		
		try {
			
			Cursor cursor = db.query("bb_ads_offline", null, "organizationId LIKE ? AND locationId LIKE ? AND zoneId LIKE ? AND contentId=?", new String[]{organizationId, locationId, zoneInfoKey, ad.getContentId() + ""}, null, null, null);
			
			if (cursor.moveToFirst()) {
				long lastupdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
				
				// Equal timestamps count as up to date: stored 120 with ad 120 gives false, stored
				// 100 with ad 120 gives true.
				if (lastupdate >= ad.getLastUpdate()) {
					mustDownload = false;
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			String message = (e.getMessage() != null ?  e.getMessage() : "Error in mustDownloadOfflineAd");  
			Helper.printWarningLog(this.getClass().getName(), message);
		}
		return mustDownload;
	}
	
	/**
	*  DatabaseHelper to create and update the tables
	*/
	public class DatabaseHelper extends SQLiteOpenHelper implements Database {
		
		public DatabaseHelper(Context context) {
			super(context, DB_NOMBRE, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs the create statements in list order, so a table that another statement depends
			// on must come earlier in the list.
			for(String query : Queries.creates_tables) {
				db.execSQL(query);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
			// The cases have no break, so migrations chain: from version 1 all three steps run in
			// order, from 2 the last two, from 3 only the last; any other old version runs
			// nothing, and newVersion is not checked.
			switch(oldVersion) {
				case 1:
					db.execSQL(Queries.upgrade_v1_to_v2);
					
				case 2:
					for (String q : Queries.upgrade_v2_to_v3) {
						db.execSQL(q);
					}
				
				case 3:
					for (String q : Queries.upgrade_v3_to_v4) {
						db.execSQL(q);
					}
			}
		}
	}
}
