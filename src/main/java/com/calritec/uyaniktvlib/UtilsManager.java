/*
 * Keeps one process-wide instance holding the offset between the device and server clocks, and
 * offers server-adjusted time plus an MD5 hex helper. Until setServerTime is called the offset is
 * zero, and device time is returned unchanged.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilsManager {

	private static UtilsManager _instance;
	private long mServerTimeDiff = 0;
	private Activity mActivity;
	
	private UtilsManager(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Only the activity from the first call is kept; later arguments are ignored.
	 */
	public static UtilsManager getInstance(Activity activity) {
    	if (_instance == null)
    		_instance = new UtilsManager(activity);
    	
    	return _instance;
    }
	
	public void setServerTime(long serverDateTime) {
		// serverDateTime is in seconds. Example: a device clock of 1,000,500 ms and a server time
		// of 990 s give a difference of 10,500 ms.
		mServerTimeDiff = System.currentTimeMillis() - (serverDateTime * 1000);
	}
	
	public static long currentTimeMillis() {
		// Creates the instance with a null activity if none exists yet. Subtracting the stored
		// difference maps device time onto server time; for example, 1,010,500 ms minus 10,500
		// gives 1,000,000.
		return System.currentTimeMillis() - UtilsManager.getInstance(null).mServerTimeDiff;
	}
	
	public static long currentTime() {
		return currentTimeMillis() / 1000;
	}
	
	/**
	 * Returns the MD5 of s as 32 lowercase hex characters, or an empty string if MD5 is
	 * unavailable.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
}
