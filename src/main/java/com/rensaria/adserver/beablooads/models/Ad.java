/*
 * Holds one ad record: its click target, priority, position, image asset and last update time. It
 * moves to and from a database row through the Cursor constructor and getContentValues, which use
 * the same column names. An ad built with the field constructor has no image data until
 * setAssetData supplies it.
 */
package com.rensaria.adserver.beablooads.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Ad class 
 *
 */
public class Ad {
	private long contentId;
	private String clickUrl;
	private int priority;
	private int width;
	private int height;
	private long lastUpdate;
	private String imageUrl;
	private int position;

	/**
	 * Leaves imageUrl null and width and height 0, so calling getContentValues before setAssetData
	 * stores those defaults.
	 */
	public Ad(long contentId, String clickUrl, int priority, int position, long lastUpdate){
		this.contentId = contentId;
		this.clickUrl = clickUrl;
		this.priority = priority;
		this.position = position;
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Reads the cursor's current row; the column names must match the keys written by
	 * getContentValues for a stored ad to come back with the same fields.
	 */
	public Ad(Cursor cursor){
		this.contentId = cursor.getLong(cursor.getColumnIndex("contentId"));
		this.clickUrl = cursor.getString(cursor.getColumnIndex("clickUrl"));
		this.priority = cursor.getInt(cursor.getColumnIndex("priority"));
		this.imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
		this.width = cursor.getInt(cursor.getColumnIndex("width"));
		this.height = cursor.getInt(cursor.getColumnIndex("height"));
		this.position = cursor.getInt(cursor.getColumnIndex("position"));
		this.lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
	}
	
	/**
	 * Image data is set apart from the constructor, so an ad can be created before its asset
	 * details are known.
	 */
	public void setAssetData(String imageUrl, int width, int height){
		this.imageUrl = imageUrl;
		this.width = width;
		this.height = height;
	}

	/* **-- GETTERS --** */
	public long getContentId() {
		return contentId;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public int getPriority() {
		return priority;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	/** 
	 * @return ContentValues to insert on DB
	 */
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues();
		values.put("contentId", contentId);
		values.put("clickUrl", clickUrl);
		values.put("priority", priority);
		values.put("imageUrl", imageUrl);
		values.put("width", width);
		values.put("height", height);
		values.put("position", position);
		values.put("lastUpdate", lastUpdate);
		
		return values;
	}
}
