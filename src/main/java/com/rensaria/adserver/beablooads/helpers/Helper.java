/*
 * Static helpers for the ad code: a pixel height chosen from the screen density, dp-to-pixel
 * conversion, a connectivity check, a power-of-two downsampling factor and a stream decoder that
 * takes such a factor, and log calls that put one fixed header before each message. No state is
 * kept between calls.
 */
package com.rensaria.adserver.beablooads.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import java.io.InputStream;

public class Helper {

	/**********************/
	/**** Params utils ****/
	/**********************/
	
	public static int getAdViewHeight(Context context){
		// Starts as the density value itself, so any density not listed below, for example 213, is
		// returned unchanged as the height.
		int height = context.getResources().getDisplayMetrics().densityDpi;
		
		// Fixed banner heights per screen density (dpi)
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case 120:
			height = 112;
			break;
		case 160:
			height = 149;
			break;
		case 240:
			height = 223;
			break;
		case 280:
			height = 335;
			break;
		case 320:
			height = 335;
			break;
		case 360:
			height = 502;
			break;
		case 400:
			height = 502;
			break;
		case 420:
			height = 502;
			break;
		case 480:
			height = 502;
			break;
		case 560:
			height = 674;
			break;
		case 640:
			height = 672;
			break;
		}
		
		return height;
	}
	
	public static int getPixelsFromDp(Context context, int dp){		
		// Scales dp by the display's density factor and truncates toward zero, so 50 dp at a
		// factor of 1.5 gives 75 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());	
	}
	
	/******************/
	/**** Net Util ****/
	/******************/
	
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // With no active network the result is false; a network that is still connecting counts as
	    // online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**************************/
	/**** Bitmap Utilities ****/
	/**************************/
	
	public static int calculateInSampleSize(int reqHeight,int reqWidth, int height, int width) {
	    int inSampleSize = 1;
	
	    // An image already within both requested bounds keeps a factor of 1.
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            // For a 1000x800 image and a 100x100 request, the halves are 500 and 400: 500>100
	            // and 400>100 gives 2, then 250 and 200 give 4, then 125 and 100 stop the loop
	            // because 100 is not greater than 100, so the result is 4.
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	
	
	public static Bitmap getBitmap(Bitmap bitmap, InputStream is, int inSampleSize){		
		final BitmapFactory.Options opts = new BitmapFactory.Options();	 
        // inSampleSize is the number of real pixels per pixel in the final bitmap
        opts.inSampleSize = inSampleSize;
		// decode the full image, not only its bounds
        opts.inJustDecodeBounds = false;
        
        // Returns null when the stream cannot be decoded as an image.
        return BitmapFactory.decodeStream(is, null, opts);
	}
	
	/*************************/
	/**** CUSTOM LOG TOOL ****/
	/*************************/
	
	public static void printErrorLog(String tag, String message){
		// The error, warning and info loggers all put the same header from getHeaderLog before the
		// message.
		Log.e(tag, getHeaderLog() + message);
	}
	
	public static void printWarningLog(String tag, String message){
		Log.w(tag, getHeaderLog() + message);
	}
	
	public static void printInfoLog(String tag, String message){
		Log.i(tag, getHeaderLog() + message);
	}
	
	private static String getHeaderLog(){
		return "[RensariaMobileAdSDK v.1.2.3] - ";
	}
	
	
	public static boolean printDevLogs(){
		return true;
	}
	
	
}
