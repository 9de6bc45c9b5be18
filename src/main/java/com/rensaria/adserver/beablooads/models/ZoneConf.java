/*
 * Holds a zone's rotation criteria, work mode, seconds between rotations and refresh time. It is
 * built from the view's defaults, from raw server values through setData or from a database row,
 * and getContentValues turns it back into a row.
 */
package com.rensaria.adserver.beablooads.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.rensaria.adserver.beablooads.views.AdView;

/**
 * Zone configuration. 
 *
 */
public class ZoneConf {	
	private AdView.AdRotationCriteria code;
	private AdView.AdMode workMode;
	private int secondsBetween;
	private int refreshTime;
	
	//For default configuration
	public ZoneConf(){
		this.code = AdView.AdRotationCriteria.ROUND_ROBIN;
		this.workMode = AdView.AdMode.MODE_SYNC;
		this.secondsBetween = AdView.ROTATION_DURATION_DEFAULT;
		this.refreshTime = AdView.REFRESH_TIME_DEFAULT;
	}
	
	public ZoneConf(String code, int workMode, int secondsBetween, int refreshTime){
		setData(code, workMode, secondsBetween, refreshTime);
	}
	
	public ZoneConf(Cursor cursor){
		// The code column holds the enum ordinal written by getContentValues; the stored workMode
		// number counts from 1, so 1 is shifted down to index 0 of values().
		this.code = AdView.AdRotationCriteria.values()[cursor.getInt(cursor.getColumnIndex("code"))];
		this.workMode = AdView.AdMode.values()[cursor.getInt(cursor.getColumnIndex("workMode"))-1];
		this.secondsBetween = cursor.getInt(cursor.getColumnIndex("secondsBetween"));
		this.refreshTime = cursor.getInt(cursor.getColumnIndex("refreshTime"));
	}
	
	public void setData(String code, int workMode, int secondsBetween, int refreshTime){
		// Any code other than exactly lif, including null or LIF, falls back to ROUND_ROBIN.
		if("lif".equals(code))
			this.code = AdView.AdRotationCriteria.LIF;
		else
			this.code = AdView.AdRotationCriteria.ROUND_ROBIN;
		
		// Server numbering: 1 is online, 2 is offline, and any other number, such as 0 or 3, gives
		// sync.
		switch(workMode){
			case 1: this.workMode = AdView.AdMode.MODE_ONLINE; break;
			case 2: this.workMode = AdView.AdMode.MODE_OFFLINE; break;
			default : this.workMode = AdView.AdMode.MODE_SYNC;
		}
		
		// Both numbers are stored as given, with no range check.
		this.secondsBetween = secondsBetween;
		this.refreshTime = refreshTime;
	}

	/**
	 * @return Rotation criteria
	 */
	public AdView.AdRotationCriteria getAdRotationCriteria() {
		return code;
	}

	/**
	 * @return Work mode
	 */
	public AdView.AdMode getAdMode() {
		return workMode;
	}

	/**
	 * @return SecondsBetween
	 */
	public int getSecondsBetween() {
		return secondsBetween;
	}

	/**
	 * @return RefreshTime
	 */
	public int getRefreshTime() {
		return refreshTime;
	}

	public void setAdRotationCriteria(AdView.AdRotationCriteria code) {
		this.code = code;
	}

	public void setAdMode(AdView.AdMode workMode) {
		this.workMode = workMode;
	}

	public void setSecondsBetween(int secondsBetween) {
		this.secondsBetween = secondsBetween;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}
	
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues();
		// Because code is saved by ordinal, reordering AdRotationCriteria would change what saved
		// rows mean.
		values.put("code", code.ordinal());
		values.put("workMode", workMode.getValue());
		values.put("secondsBetween", secondsBetween);
		values.put("refreshTime", refreshTime);
		
		return values;
	}

	
}
