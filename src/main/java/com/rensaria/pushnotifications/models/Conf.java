/*
 * Holds one configuration of push mode and two intervals, built from a database row or a server
 * JSON response and turned back into ContentValues for storage under an organization id. The JSON
 * path and the setters raise both intervals to at least 30. Callers compare a fresh copy with a
 * stored one through equals or hasSameDataPushInterval to decide whether anything changed.
 */
package com.rensaria.pushnotifications.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Conf {

	int pushMode;
	int pollingInterval;
	int dataPushInterval;

	
	
	// Constructors
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	public Conf (Cursor cursor) {
		
		// Copies the stored values directly instead of passing them through the setters, so no
		// minimum of 30 is applied on this path.
		this.pushMode = cursor.getInt (cursor.getColumnIndex ("pushMode"));
		this.pollingInterval = cursor.getInt (cursor.getColumnIndex ("pollingInterval"));
		this.dataPushInterval = cursor.getInt (cursor.getColumnIndex ("dataPushInterval"));
	}
	
	
	public Conf (JSONObject json) {
		
		// A missing or non-integer pushMode or dataPushInterval stops parsing at that point, and
		// fields not yet set keep their default of 0.
		try {
			this.pushMode = json.getInt ("pushMode");
			this.setDataPushInterval (json.getInt ("dataPushInterval"));
			// pollingInterval is optional: when it is absent the setter is never called and the
			// field stays 0, not 30.
			if (json.has ("pollingInterval"))
				this.setPollingInterval (json.getInt ("pollingInterval"));
		}
		catch (JSONException e) {
			
			e.printStackTrace ();
		}
	}
	
	
	// Setters
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	public void setDataPushInterval (int dataPushInterval) {
		
		// Lower bound only: 10 becomes 30, while 45 stays 45.
		this.dataPushInterval = dataPushInterval < 30 ? 30 : dataPushInterval;
	}
	
	
	public void setPollingInterval (int pollingInterval) {
		
		this.pollingInterval = pollingInterval < 30 ? 30 : pollingInterval;
	}
	
	
	// Getters
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	public int getDataPushInterval () {
		
		return this.dataPushInterval;
	}
	
	
	public boolean hasSameDataPushInterval (Conf conf) {
		
		// A null argument counts as different, so a missing old configuration always reports a
		// change.
		return conf != null && this.getDataPushInterval () == conf.getDataPushInterval ();
	}

	
	// ContentValues
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	public ContentValues getContentValues (String organizationId) {
		
		ContentValues contentValues = new ContentValues ();
		contentValues.put ("organizationId", organizationId);
		contentValues.put ("serverConfiguration", 1);
		contentValues.put ("pushMode", this.pushMode);
		contentValues.put ("pollingInterval", this.pollingInterval);
		contentValues.put ("dataPushInterval", this.dataPushInterval);
		
		return contentValues;
	}
	
	
	// equals ()
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean equals (Object object) {
		
		return object instanceof Conf && this.pushMode == ((Conf) object).pushMode && this.pollingInterval == ((Conf) object).pollingInterval && this.getDataPushInterval () == ((Conf) object).getDataPushInterval ();
	}
}
