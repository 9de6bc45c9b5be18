/*
 * Stateless static utilities: dp-to-pixel conversion, a connectivity check, string map to JSON,
 * power-of-two sample sizing and bitmap decoding, an MD5 hex digest, and Android logging with a
 * fixed header prefix. calculateInSampleSize produces the kind of value getBitmap takes as
 * sampleSize, and the JSON conversion reports failures through printWarningLog.
 */
package com.rensaria.beacons.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	public static int getPixelsFromDp(Context context, int dp) {
		Resources r = context.getResources();
		// The float result of the density scaling is truncated toward zero by the int cast.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network, which yields false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {return true;}
        return false;
    }
	
	public static JSONObject hashMapToJson(HashMap<String, String> map) {
		JSONObject jsonObject = new JSONObject();

		for (Map.Entry<String, String> entry : map.entrySet()) {
		    try {
				// A failed put is logged and skipped, and the remaining entries are still added.
				jsonObject.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				Helper.printWarningLog("Helper.class", "Incorrect json");
			}
		}
		return jsonObject;
	}

	/**
	 * Example: height 1000, width 800, requested 200x200 gives halves 500 and 400; 500 > 200 and
	 * 400 > 200 doubles the size to 2, then 200 > 200 fails, so the result is 2.
	 */
	public static int calculateInSampleSize(int reqHeight, int reqWidth, int height, int width) {
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;
	        // Largest power of two that keeps both dimensions above the requested size
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	        	inSampleSize *= 2;
	        }
	    }
	    
	    return inSampleSize;
	}

	public static Bitmap getBitmap(Bitmap reuse,InputStream in,int sampleSize){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// Reusing a bitmap through inBitmap requires a mutable decode; BitmapFactory returns null
		// if the stream cannot be decoded.
		options.inMutable = true;
		if (reuse != null)options.inBitmap=reuse;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(in, null, options);
	}
	
	public static void printErrorLog(String TAG,String msg) {
		Log.e(TAG, getHeaderLog() + msg);
	}
	
	public static void printWarningLog(String TAG, String msg) {
		Log.w(TAG, getHeaderLog() + msg);
	}
	
	public static void printInfoLog(String TAG, String msg) {
		Log.i(TAG, getHeaderLog() + msg);
	}
	
	/**
	 * Returns a 32-character lowercase hex digest, or an empty string for null input or when a
	 * digest exception is caught.
	 */
	public static String toMD5(String texto){
        String encryp = "";
        if(texto != null){
	        try {
	            MessageDigest encryptMD5 = MessageDigest.getInstance("MD5");
	            byte[] bytes = texto.getBytes("UTF-8");
	            byte[] textMD5 = encryptMD5.digest(bytes);
	            StringBuffer textHEX = new StringBuffer();
	            for (int i = 0; i < textMD5.length; i++) {
	                // Masking turns the signed byte into 0 to 255, so byte -1 becomes "ff" rather
	                // than "ffffffff", and padding keeps every byte at two digits.
	                String charHEX = Integer.toHexString(0x000000FF & textMD5[i]);
	                if (charHEX.length() == 1) {
	                        charHEX = "0" + charHEX;
	                }
	                textHEX.append(charHEX);
	            }
	            encryp = textHEX.toString();
	        } catch (NoSuchAlgorithmException e) {
	                e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	        }
        }
        return encryp;
	}

	/**
	 * The three print methods prepend this header to every message.
	 */
	private static String getHeaderLog() {
		return "[RensariaBeaconsSDK v.0.0.12] - ";
	}
	
	public static boolean printDevLogs() {
		return false;
	}
}
