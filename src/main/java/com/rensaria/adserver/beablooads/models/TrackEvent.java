/*
 * Records one tracking event for a zone and content id, stamped with its creation time in seconds.
 * An event is either built when it happens or rebuilt from a stored row. It is saved through
 * getContentValues and sent through toJson. The event type is stored and sent as its enum ordinal.
 */
package com.rensaria.adserver.beablooads.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.rensaria.adserver.beablooads.managers.TrackerManager;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event class
 *
 */
public class TrackEvent {
	private long time;
	private String zoneId;
	private long contentId;
	private TrackerManager.AdEvent event;
	
	public TrackEvent(String zoneId, long contentId, TrackerManager.AdEvent event){
		// Integer division truncates the millisecond clock to whole seconds, so 5,999 ms becomes
		// 5.
		this.time = Calendar.getInstance().getTimeInMillis()/1000;
		this.zoneId = zoneId;
		this.contentId = contentId;
		this.event = event;
	}
	
	public TrackEvent(Cursor cursor){
		this.time = cursor.getLong(cursor.getColumnIndex("time"));
		this.zoneId = cursor.getString(cursor.getColumnIndex("zoneId"));
		this.contentId = cursor.getLong(cursor.getColumnIndex("contentId"));
		// The stored ordinal is turned back into the enum by position. Reordering AdEvent
		// constants changes what saved rows mean, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		this.event = TrackerManager.AdEvent.values()[cursor.getInt(cursor.getColumnIndex("event"))];
	}
	
	/**
	 * @return contentId
	 */
	public long getContentId() {
		return contentId;
	}

	/**
	 * @return zoneId
	 */
	public String getZoneId() {
		return zoneId;
	}
	
	/**
	 * @return creation time of the event, in seconds
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return Event
	 */
	public TrackerManager.AdEvent getEvent() {
		return event;
	}
	
	/**
	 * Nests the fields inside a "Content" object, with zoneId sent under "ApiKey". A JSONException
	 * is swallowed, and the object built so far is returned.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		JSONObject content = new JSONObject();
		
		try {
			content.put("ContentID", contentId);
			content.put("Event", event.ordinal());
			content.put("ApiKey", zoneId);
			content.put("Time", time);
			json.put("Content", content);
		} catch (JSONException e) { }
		
		return json;
	}
	
	/**
	 * The keys match the columns read by TrackEvent(Cursor), with the event stored as its ordinal.
	 */
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues();
		values.put("contentId", contentId);
		values.put("zoneId", zoneId);
		values.put("time", time);
		values.put("event", event.ordinal());
		
		return values;
	}
	
}
