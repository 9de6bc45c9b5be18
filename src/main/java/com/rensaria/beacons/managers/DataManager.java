/*
 * Keeps the SDK's local SQLite store: beacon, region and content tables replaced wholesale from
 * server JSON, SDK configuration rows, segmentation key/value pairs and tracked events. Every
 * DataManager instance shares one static helper and one static database handle, so closeDataBase
 * affects all instances until the next constructor reopens it. Event writers put a parent row in
 * bb_events and a linked radio or campaign row in one transaction. getAllTrackEvents reads both
 * back as an HPACK array of a header row plus value rows, and deleteAllTrackEventsUntilTime prunes
 * them by time.
 */
package com.rensaria.beacons.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensaria.beacons.constants.Database;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.helpers.Helper;
import com.rensaria.beacons.models.RensariaBeacon;
import com.rensaria.beacons.models.BeaconContent;
import com.rensaria.beacons.models.BeaconHW;
import com.rensaria.beacons.models.EddystoneBeacon;
import com.rensaria.beacons.models.EddystoneTLM;
import com.rensaria.beacons.models.EddystoneUIDBeacon;
import com.rensaria.beacons.models.EddystoneURLBeacon;
import com.rensaria.beacons.models.IBeacon;
import com.rensaria.beacons.models.SDKConf;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	/**
	 * Static, so a new DataManager replaces the helper but reuses the handle below while it is
	 * still open.
	 */
	private static DatabaseHelper helper;
	private static SQLiteDatabase db;

	public DataManager(Context context) {
		helper = new DatabaseHelper(context);
		// Opens the database only when none is open; a fresh database gets its tables through
		// DatabaseHelper.onCreate.
		if(db == null || !db.isOpen()) db = helper.getWritableDatabase();
	}

	public void closeDataBase() {
		try {
			db.close();
		}catch (Exception e) {
			Helper.printWarningLog(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Error in closeDataBase");
		}
	}

	/*
		BEACONS FUNCTIONS
	 */

	public boolean saveBeacons(JSONObject jsonContent) {
		boolean result = false;
		try {
			// All three table replacements run in one transaction, so a missing key or a bad row
			// in any array rolls back the earlier deletions and inserts too, and the method
			// returns false.
			db.beginTransaction();

			// Insertamos la informacion de los beacons
			insertHPACK("bb_beacons", jsonContent.getJSONArray("beacons"));

			// Insertamos la informacion de las regions
			insertHPACK("bb_regions", jsonContent.getJSONArray("regions"));

			// Insertamos la informcion de los contenidos
			insertHPACK("bb_contents", jsonContent.getJSONArray("contents"));

			db.setTransactionSuccessful();
			result = true;

		} catch (Exception e) {
			Helper.printWarningLog(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Error in saveBeacons");
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/*
		Insterta un array de JSON en un HPACK
	 */
	public void insertHPACK(String table, JSONArray array) throws JSONException, Exception {
		// HPACK layout: element 0 is an array of column names and each later element is an array
		// of values in the same order. A null or empty array leaves the table untouched.
		if (array == null || array.length() <= 0) {
			return;
		}

		// limpiantando la tabla
		db.delete(table, null, null);
		// A header with no rows empties the table and inserts nothing.
		if (array.length() == 1) {
			return;
		}

		// Recupeando los columnas
		JSONArray head = (JSONArray) array.get(0);

		String sCols = "";
		String sValue = "";

		// Recuperando las columnas a insertar
		for (int i=0; i < head.length(); i++) sCols += "'" + ((String) head.get(i)).replace("'", "''") + "',";
		// Drops the trailing comma; quotes inside column names are doubled so they stay inside the
		// SQL literal.
		sCols = sCols.substring(0, sCols.length() - 1);

		// Recuperando el contenido de los campos a insertar
		for(int i=1; i<array.length(); i++){
			sValue += "(";
			for(int j=0; j < head.length(); j++){
				// Every value becomes a quoted string literal. Example: header ["beaconId","uuid"]
				// with rows [1,"ab"] and [2,"o'k"] yields ('beaconId','uuid') values
				// ('1','ab'),('2','o''k'). A row shorter than the header makes get(j) throw.
				sValue += "'" + String.valueOf(((JSONArray) array.get(i)).get(j)).replace("'", "''") + "'" + ",";
			}
			sValue = sValue.substring(0, sValue.length() - 1);
			sValue += "),";
		}
		sValue = sValue.substring(0, sValue.length() - 1); //Take away last comma

		// Insertando el contenido en la tabla
		String sql = "INSERT OR REPLACE INTO '" + table + "' (" + sCols + ") values " + sValue + ";";
		db.execSQL(sql);
	}

	public void saveSDKConf(String organizationParentId, boolean serverConf, SDKConf conf) {
		ContentValues contentValues = conf.getContentValues();
		// The flag is stored as 1 or 0, the same values getSDKConf filters on; a conflicting row
		// is replaced instead of rejected.
		contentValues.put("organizationId", organizationParentId);
		try {
			if(serverConf) {
				contentValues.put("serverConfiguration", 1);
			} else {
				contentValues.put("serverConfiguration", 0);
			}
			db.insertWithOnConflict("bb_sdk_conf", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			// Se produce un error al insertar la nueva configuracion
			Helper.printWarningLog(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Error in saveSDKConf");
		}
	}

	public ArrayList<RensariaBeacon> getRensariaBeacons() {
		ArrayList<RensariaBeacon> bBeacons = new ArrayList<RensariaBeacon>();

		Cursor cBeacons = db.query("bb_beacons", null, null, null, null, null, null);
		if (cBeacons.moveToFirst()) {
			do {
				// Passes false here, whereas getRensariaBeacon passes true for its
				// beacon-plus-content join rows.
				RensariaBeacon bbeacon = new RensariaBeacon(cBeacons, false);
				bBeacons.add(bbeacon);
			} while (cBeacons.moveToNext());
		}
		cBeacons.close();
		return bBeacons;
	}

	public void updateBeaconsLastDetection(ArrayList<RensariaBeacon> bBeacons) {
		for (int i = 0; i < bBeacons.size(); i++) {
			this.updateLastShow(bBeacons.get(i));
		}
	}

	public void updateLastShow(RensariaBeacon bbeacon) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("last_detection", bbeacon.getLastDetection());
		try {
			// Matches on beaconId, so a beacon with no stored row changes nothing; SQLite errors
			// are swallowed, so one failure does not stop the loop in updateBeaconsLastDetection.
			db.update("bb_beacons", contentValues,
					"beaconId = ?",
					new String[]{"" + bbeacon.getBeaconId()});
		} catch (SQLiteException e) {
		}
	}

	/*
		EVENTOS DE BEACONS
	 */

	public void saveBeaconEvent(String organizationParentId, int eventType, RensariaBeacon beacon, BeaconHW radio) {
		try {
			db.beginTransaction();

			// Obtenemos el time actual en segundos
			long now = Calendar.getInstance().getTimeInMillis() / 1000;

			// Guardamos el evento
			long eventId = saveEvent(organizationParentId, eventType, now, beacon);

			// guardamos la informacion de radio asociada
			ContentValues radio_data = new ContentValues();
			radio_data.put("eventId", eventId);
			radio_data.put("time", now);
			radio_data.put("rssi", radio.getRSSI());

			if (radio.getType() == BeaconHW.BeaconType.EDDYSTONE) {
				// Telemetry is optional; without it the battery, temperature, uptime and pdu
				// columns are left unset.
				EddystoneTLM tlm = ((EddystoneBeacon)radio).getTelemetry();
				if (tlm != null) {
					radio_data.put("batteryLevel", tlm.getBattery());
					radio_data.put("temperature", tlm.getTemperature());
					radio_data.put("timeSincePowerOn", tlm.getSecondsFromReboot());
					radio_data.put("pdu", tlm.getAdvertisingFrames());
				}
				// Only the URL subtype carries a URL, so the cast is guarded by the subtype check.
				if (((EddystoneBeacon)radio).getEddystoneType() == EddystoneBeacon.EddystoneType.URL) {
					radio_data.put("urlEddystone", ((EddystoneURLBeacon)radio).getUrl());
				}
			}

			db.insert("bb_events_radio_data", null, radio_data);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/*
		EVENTOS DE CAMPAÑAS
	 */

	public void saveCampaignEvent(String organizationParentId, int eventType, RensariaBeacon beacon) {
		try {
			db.beginTransaction();

			// Obtenemos el time actual en segundos
			long now = Calendar.getInstance().getTimeInMillis() / 1000;

			// Guardamos el evento
			long eventId = saveEvent(organizationParentId, eventType, now, beacon);

			// Guardamos la informacion de la campaign
			ContentValues campaign_data = new ContentValues();
			campaign_data.put("eventId", eventId);
			campaign_data.put("time", now);
			// eventType is written here as well as on the parent row, so both type columns in
			// getCampaignEvents's join hold the same value.
			campaign_data.put("type", eventType);
			// Needs beacon.getContent() to be non-null; otherwise the exception is printed and the
			// already inserted event row is rolled back.
			campaign_data.put("contentId", beacon.getContent().getContentId());

			db.insert("bb_events_campaign_data", null, campaign_data);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/*
		EVENTOS GENERALES
	 */

	public long saveEvent(String organizationId, int eventType, long time, RensariaBeacon beacon) throws SQLiteException, Exception {
		// Guardamos el evento
		ContentValues event = new ContentValues();
		event.put("time", time);
		event.put("organizationParentId", organizationId);
		event.put("organizationId", beacon.getOrganizationId());
		event.put("beaconId", beacon.getBeaconId());
		event.put("type", eventType);

		long eventId = db.insert("bb_events", null, event);
		// insert returns -1 on failure; turning that into an exception makes the callers'
		// transactions roll back.
		if (eventId < 0) {
			throw new SQLiteException();
		}
		return eventId;
	}

	public void saveSegmentation(String key, String value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("key", key);
		contentValues.put("value", value);
		// A row that conflicts on a unique constraint is replaced rather than rejected, so
		// re-saving a key can overwrite its value.
		db.insertWithOnConflict("bb_segmentation", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Cursor getContentsToDownload() {
		// Content types 1 and 2, the types FileManager stores under images and videos. The caller
		// owns the returned cursor and must close it.
		return db.query("bb_contents", null,
				"type in (?, ?)",
				new String[]{"1", "2"},
				null, null, null);
	}

	public ArrayList<BeaconContent> getContents(){
		ArrayList<BeaconContent> bContents = new ArrayList<>();

		// One BeaconContent is built per row, and the cursor is closed here.
		Cursor cursor = getContentsToDownload();
		if (cursor.moveToFirst()) {
			do{
				BeaconContent bContent = new BeaconContent(cursor);
				bContents.add(bContent);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return bContents;
	}

	public boolean mustDeleteAsset(BeaconContent bContent){
		boolean mustDelete = true;
		Cursor cursor = db.query("bb_contents", new String[]{"lastUpdate"},
				"contentId=? AND beaconId=?",
				new String[]{""+bContent.getContentId(), ""+bContent.getBeaconId()},
				null, null, null);
		if (cursor.moveToFirst()){
			long lastUpdate = cursor.getLong(0);
			// Keeps the asset when the stored row is not newer. Example: stored lastUpdate 100
			// against bContent 100 gives false; stored 120 against 100 gives true; no stored row
			// also gives true.
			if(lastUpdate<= bContent.getLastUpdate()) mustDelete = false;
		}
		cursor.close();

		return mustDelete;
	}

	
	/*
		GETTERS
	 */
	public RensariaBeacon getRensariaBeacon(BeaconHW beacon) {
		RensariaBeacon rensariaBeacon = null;

		String query = "";
		String[] strings = null;

		// iBeacons match uuid, major and minor; the inner join with bb_contents means a beacon
		// without any content row is not found.
		if (beacon.getType() == BeaconHW.BeaconType.IBEACON) {
			IBeacon iBeacon = ((IBeacon)beacon);

			query = "SELECT t1.*, t2.* FROM bb_beacons as t1, bb_contents as t2 WHERE t1.uuid LIKE ? AND t1.major = ? AND t1.minor = ? AND t1.beaconId = t2.beaconId";

			// Strings a reemplazar en la query
			strings = new String[]{iBeacon.getUUIDString(), iBeacon.getMajorString(), iBeacon.getMinorString()};
		} else if (beacon.getType() == BeaconHW.BeaconType.EDDYSTONE) {
			EddystoneBeacon edBeacon = (EddystoneBeacon)beacon;
			if (edBeacon.getEddystoneType() == EddystoneBeacon.EddystoneType.UID) {
				EddystoneUIDBeacon edUIDBeacon = (EddystoneUIDBeacon)edBeacon;
				// An Eddystone UID is compared against the same uuid column the iBeacon query
				// uses.
				query = "SELECT t1.*, t2.* FROM bb_beacons as t1, bb_contents as t2 WHERE t1.uuid LIKE ? AND t1.beaconId = t2.beaconId";
				strings = new String[]{edUIDBeacon.getUID()};
			} else {
				//TODO:  Por ahora no podemos recuperar beacons de Eddystone URL
			}
		}

		// strings stays null for Eddystone URL and any other type, so those return null without a
		// query.
		if (strings != null) {
			Cursor cursor = db.rawQuery(query, strings);
			// Only the first joined row is used when a beacon has several content rows.
			if (cursor.moveToFirst()) rensariaBeacon = new RensariaBeacon(cursor, true);
			cursor.close();
		}

		return rensariaBeacon;
	}

	public SDKConf getSDKConf(boolean serverConf, String organizationParentId) {
		SDKConf conf = null;
		try {
			// organizationId is matched with LIKE, so % or _ in the id act as wildcards. Returns
			// null when no row matches or the query fails.
			Cursor cursor = db.query("bb_sdk_conf", null,
					"organizationId LIKE ? AND serverConfiguration = ?",
					new String[]{organizationParentId, (serverConf ? "1" : "0")},
					null, null, null);

			if (cursor.moveToFirst()) {
				conf = new SDKConf(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			conf = null;
			Helper.printWarningLog(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Error in getServerZoneConf");
		}
		return conf;
	}

	public SDKConf getCurrentConf(Context context) {
		// Which configuration set and which organization to use both come from the preferences
		// manager.
		return getSDKConf(Factory.getPrefsManager(context).isUsingServerConf(), Factory.getPrefsManager(context).getOrganizationId());
	}

	public String getSegmentationValue(String key) {
		String value = "";
		Cursor cursor = db.query("bb_segmentation", null,
								"key like ?",
								new String[]{key},
								null, null, null);
		// A missing key yields the empty string; key is matched with LIKE, so a wildcard can match
		// several keys and the first row wins.
		if (cursor.moveToFirst()) value = cursor.getString(cursor.getColumnIndex("value"));
		cursor.close();
		return value;
	}

	public JSONObject getSegmentationJson() {
		JSONObject segment = null;
		try {
			Cursor cursor = db.query("bb_segmentation", null, null, null, null, null, null);

			// An empty table gives null rather than an empty JSON object.
			if (cursor.moveToFirst()) {
				segment = new JSONObject();
				do {
					segment.put(cursor.getString(cursor.getColumnIndex("key")),
							cursor.getString(cursor.getColumnIndex("value")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (JSONException e) {
			segment = null;
			e.printStackTrace();
		} catch (Exception e) {
			segment = null;
			e.printStackTrace();
        }
		return segment;
	}

	public JSONArray getAllTrackEvents(String organizationParentId, long time) {
		JSONArray events = new JSONArray();

		// Las cabeceras para el HPACK
		JSONArray header = new JSONArray();
		header.put("type");
		header.put("time");
		header.put("organizationId");
		header.put("beaconId");
		header.put("radioData");
		header.put("campaignData");
		events.put(header);

		try {
			// Array de eventos de beacons
			getBeaconEvents(organizationParentId, events, time);

			// Array de eventos de Content o Campañas
			getCampaignEvents(organizationParentId, events, time);
			
		} catch (JSONException e) {
			// Any failure discards the rows gathered so far and returns null, so the caller never
			// gets a partial list.
			events = null;
			e.printStackTrace();
		} catch (Exception e) {
			events = null;
			e.printStackTrace();
        }
		return events;
	}

	private void getBeaconEvents(String organizationParentId, JSONArray events, long time) throws JSONException, Exception {
		// Array de eventos de beacons
		String qEvents = "SELECT t1.*, t2.* FROM bb_events as t1, bb_events_radio_data as t2 WHERE " +
				"t1.time<= ? AND " +
				"t1.type= ? AND " +
				"t1.organizationParentId like ? AND " +
				"t1.eventId = t2.eventId";
		// The cutoff is divided from milliseconds to seconds to match stored event times; for
		// example 5000 compares as 5. Type 0 marks beacon events.
		Cursor cEvents = db.rawQuery(qEvents, new String[]{(time / 1000) + "", "0", organizationParentId});

		if (cEvents.moveToFirst()) {
			do {
				// Recuperando la informacion del dispositivo
				JSONObject objRadioData = new JSONObject();

				objRadioData.put("rssi", cEvents.getInt(cEvents.getColumnIndex("rssi")));
				int bLevel = cEvents.getInt(cEvents.getColumnIndex("batteryLevel"));
				objRadioData.put("batteryLevel", bLevel);
				double temp = cEvents.getDouble(cEvents.getColumnIndex("temperature"));
				objRadioData.put("temperature", temp);
				int timePowerOn = cEvents.getInt(cEvents.getColumnIndex("timeSincePowerOn"));
				objRadioData.put("timeSincePowerOn", timePowerOn);
				int pdu = cEvents.getInt(cEvents.getColumnIndex("pdu"));
				objRadioData.put("PDU", pdu);

				String urlEddystone = cEvents.getString(cEvents.getColumnIndex("urlEddystone"));
				// A missing or empty URL is sent as JSON null rather than omitted, so every
				// radioData object has the same keys.
				if (urlEddystone != null && !"".equals(urlEddystone)) {
					objRadioData.put("URLEddystone", urlEddystone);
				} else {
					objRadioData.put("URLEddystone", JSONObject.NULL);
				}

				JSONArray array_json_event = getArrayJsonEvent(cEvents);
				// Radio data fills the fifth slot and null fills the campaign slot, matching the
				// header.
				array_json_event.put(objRadioData);
				array_json_event.put(null);
				events.put(array_json_event);
			} while (cEvents.moveToNext());
		}
		cEvents.close();
	}

	private void getCampaignEvents(String organizationParentId, JSONArray events, long time) throws JSONException, Exception {
		// Array de eventos de Content o Campañas
		String qEvents = "SELECT t1.*, t2.* FROM bb_events as t1, bb_events_campaign_data as t2 WHERE " +
				"t1.time<= ? AND " +
				"t1.type<> ? AND " +
				"t1.organizationParentId like ? AND " +
				"t1.eventId = t2.eventId";
		// Every non-zero type counts as a campaign event.
		Cursor cEvents = db.rawQuery(qEvents, new String[]{(time / 1000) + "", "0", organizationParentId});
		if (cEvents.moveToFirst()) {
			do {
				// Recuperando la informacion de la campaña
				JSONObject objCampaignData = new JSONObject();

				objCampaignData.put("type", cEvents.getInt(cEvents.getColumnIndex("type")));
				objCampaignData.put("contentId", cEvents.getInt(cEvents.getColumnIndex("contentId")));

				JSONArray array_json_event = getArrayJsonEvent(cEvents);
				// Mirror of the beacon rows: null in the radio slot, then the campaign object.
				array_json_event.put(null);
				array_json_event.put(objCampaignData);
				events.put(array_json_event);
			} while (cEvents.moveToNext());
		}
		cEvents.close();
	}

	private JSONArray getArrayJsonEvent(Cursor cEvents) {
		JSONArray event = new JSONArray();

		// Columns are read by name from the joined cursor, filling the first four header slots in
		// order.
		event.put(cEvents.getInt(cEvents.getColumnIndex("type")));
		event.put(cEvents.getLong(cEvents.getColumnIndex("time")));
		event.put(cEvents.getString(cEvents.getColumnIndex("organizationId")));
		event.put(cEvents.getLong(cEvents.getColumnIndex("beaconId")));

		return event;
	}

	public void deleteAllTrackEventsUntilTime(String organizationParentId, long time) {
		try {
			// Here time is compared directly with the stored seconds, without the division done in
			// getAllTrackEvents. Parent rows in bb_events are deleted first, so the two child
			// deletes then catch only rows whose event is gone; child rows of other organizations'
			// events remain. All three deletes commit or roll back together.
			db.beginTransaction();

			// Eliminando la informacion de los eventos
			db.delete("bb_events",
					"time <= ? AND organizationParentId like ?",
					new String[]{time + "", organizationParentId});

			// Eliminando la informacion de radio de los beacon
			db.delete("bb_events_radio_data",
					"time <= ? AND eventId NOT IN (SELECT eventId FROM bb_events)",
					new String[]{time + ""});

			// Eliminando la informacion de las campaña
			db.delete("bb_events_campaign_data",
					"time <= ? AND eventId NOT IN (SELECT eventId FROM bb_events)",
					new String[]{time + ""});

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Helper.printWarningLog(getClass().getName(), e.getMessage() != null ? e.getMessage() : "Error in deleteTrackEvents");
		} finally {
			db.endTransaction();
		}
	}

	public class DatabaseHelper extends SQLiteOpenHelper implements Database {

		public DatabaseHelper(Context context) {
			// Database file name and schema version 2; SQLiteOpenHelper calls onUpgrade when an
			// existing file has a lower version.
			super(context, "RensariaBeaconsSDK", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//Creates
			for (int i = 0; i < Queries.creates_tables.length; i++){
				// Each create statement from Queries runs in order when the database file is first
				// created.
				String s = Queries.creates_tables[i];
				db.execSQL(s);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
