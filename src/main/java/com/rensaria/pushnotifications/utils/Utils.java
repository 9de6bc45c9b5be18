/*
 * Static helpers: a connectivity check, an MD5 hex digest, a dp-to-pixel conversion and log entry
 * points taking a class name and message.
 */
package com.rensaria.pushnotifications.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	* Returns <code>true</code> if the device is connected to the internet.
	*/
	public static boolean isOnline(Context context) { 
	  
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	  // No active network means offline; a network still connecting already counts as online.
	  return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	
	/**
	* Returns the input text converted to MD5.
	*/
	public static String toMD5 (String texto) {

		String encryp = "";
		try {
			MessageDigest encryptMD5 = MessageDigest.getInstance("MD5");
			byte[] bytes = texto.getBytes ("UTF-8");
			byte[] textMD5 = encryptMD5.digest (bytes);
	
			StringBuffer textHEX = new StringBuffer();
	
			for (int i = 0; i < textMD5.length; i++) {
				
				// Masking with 0xFF stops negative bytes from sign-extending, so -1 gives ff
				// rather than ffffffff; single digits get a leading zero, so 10 becomes 0a, and a
				// successful digest is 32 characters.
				String charHEX = Integer.toHexString (textMD5 [i] & 0xFF);
				if (charHEX.length () == 1)
					charHEX = "0" + charHEX;
				
				textHEX.append (charHEX);
			}
			
			encryp = textHEX.toString ();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace ();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}

		// Returns an empty string if MD5 or UTF-8 is unavailable.
		return encryp;
	}
	
	
	public static int getPixelsFromDp (Context context, int dp) {
		
		// The float result is truncated, so 10 dp at density 1.5 gives 15 and 3 dp gives 4.
		return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources ().getDisplayMetrics ());
	}
	
	
	public static void printErrorLog (String className, String errorText) {
	}
	

	public static void printWarningLog (String className, String warningText) {
	}
	

	public static void printInfoLog (String className, String infoText) {
	}
		

	public static String getHeaderLog () {

		return "[RensariaPushNotificationsSDK v.0.0.5] - ";
	}
}
