/*
 * Derives a device identifier and a purchase payload from the Wi-Fi MAC address, the secure
 * Android id and the build serial. getUniqueDeviceId picks the source by the major number of the
 * OS release. Below 6 it reads the MAC from the Wi-Fi connection info, falls back to the wlan0
 * network interface, and hashes the result to lowercase MD5 hex. From 6 up it joins the Android id
 * and the serial. getMACAddress may switch Wi-Fi on for the lookup and then off again.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UniqueDeviceId {
	
	private Context mContext;
	
	public UniqueDeviceId(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Reads the MAC of the current Wi-Fi connection; the result may be null or empty, and callers
	 * check for both.
	 */
	private String getWLANMAC() {
      	WifiManager wifimgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
      	WifiInfo wifiInfo = wifimgr.getConnectionInfo();
      	String MAC = wifiInfo.getMacAddress();
        return MAC;
    }
    
    /**
     * Returns the connection-info MAC. If that is null, empty or equal to "02:00:00:00:00:00", it
     * instead reads the interface named interfaceName (any interface when null) and formats it as
     * colon-separated uppercase hex pairs. The result can still be null or empty.
     */
    public String getMACAddress(String interfaceName) {
        boolean wifiWasToggled = false;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String MAC = wifiManager.getConnectionInfo().getMacAddress();

        // Wi-Fi is switched on only if no MAC was read, Wi-Fi is off and the app holds
        // CHANGE_WIFI_STATE (0 is PackageManager.PERMISSION_GRANTED).
        if (MAC == null && !(wifiManager.isWifiEnabled()) && mContext.getPackageManager().checkPermission(android.Manifest.permission.CHANGE_WIFI_STATE, mContext.getPackageName()) == 0) {
            wifiManager.setWifiEnabled(true);
            wifiWasToggled = true;
            // Polls every 250 ms, up to 100 times, so the wait lasts at most about 25 seconds; an
            // interrupted sleep ends the wait early.
            for (int counter = 100; MAC == null && counter > 0 ; --counter) {
                try {
                    Thread.sleep(250);
                    MAC = wifiManager.getConnectionInfo().getMacAddress();
                } catch(Exception e) {
                    break;
                }
            }
        }

        if (MAC == null || MAC.length() == 0 || MAC.equalsIgnoreCase("02:00:00:00:00:00")) {
            try {
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for(NetworkInterface networkInterface : networkInterfaces){
                    // With a null name, every interface with a hardware address overwrites MAC in
                    // turn, so the last one listed decides the result.
                    if (interfaceName != null && !networkInterface.getName().equalsIgnoreCase(interfaceName)) continue;
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    // A matching interface without a hardware address ends the search with an
                    // empty string; Wi-Fi is still turned off again below.
                    if (macBytes == null) {
                        MAC = "";
                        break;
                    }

                    StringBuilder buf = new StringBuilder();
                    // Each byte becomes two uppercase hex digits plus a colon, and the trailing
                    // colon is removed next; for example, bytes 0x0A and 0xFF give "0A:FF:" and
                    // then "0A:FF".
                    for (int idx=0; idx < macBytes.length; idx++)
                        buf.append(String.format("%02X:", macBytes[idx]));
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    MAC = buf.toString();
                }
            } catch (Exception ex) {
                // for now eat exceptions
            }
        }

        // Wi-Fi is turned off again only when this call switched it on, including after an empty
        // or failed interface lookup.
        if (wifiWasToggled)
            wifiManager.setWifiEnabled(false);
        return MAC;
    }
    
    /**
     * Hashes msg with MD5 and returns the 16 digest bytes as 32 lowercase hex characters; returns
     * null for null input and an empty string if MD5 is unavailable.
     */
    private String createHexString( String msg ) {
        if( msg == null ) {
            return null;
        }

        String ret = new String(""); 
        MessageDigest None;
        int idx;
        
        try {
            None = MessageDigest.getInstance("MD5");
            None.update(msg.getBytes(),0,msg.length());
            byte [] by = None.digest();

            for( idx = 0; idx < by.length; idx++ ) {
                int i = by[idx] & 0xFF;
                // Values up to 0xF get a leading zero so every byte takes two characters; for
                // example, 10 becomes "0a" instead of "a".
                if( i <= 0xF ) {
                    ret += "0";
                }

                ret += Integer.toHexString( i );
            }

            ret = ret.toLowerCase(Locale.US);

        } catch( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }

        return ret;
    }
	
	/**
	 * Hashes the connection-info MAC, or the wlan0 interface MAC when that is null or empty;
	 * returns null only if both lookups give null.
	 */
	public String _getUniqueDeviceId()
    {
        String strDeviceID = null;

		String MAC = getWLANMAC();
        if (MAC == null || MAC.length() == 0)
            MAC = getMACAddress("wlan0");         	   

        strDeviceID = createHexString(MAC);
        return strDeviceID;
    }
	
	/**
     * Builds the device id: an MD5 of the MAC address below Android 6,
     * otherwise the Android id followed by the device serial.
     * 
     * @param withUnderscore insert "_" after the first character
     * @return the device id
     */
	public String getUniqueDeviceId(boolean withUnderscore)
	{
		String OSVersion = android.os.Build.VERSION.RELEASE;
		// The major number is the text before the first dot, or the whole string when there is
		// none: "5.1.1" gives 5 and "10" gives 10.
		int dotIndex = OSVersion.indexOf('.');
		if (dotIndex < 0)
			dotIndex = OSVersion.length();
		
		// If the text does not parse as a number, this default of 6 selects the Android id branch.
		int sdkMajorVersion = 6;
		
		try
		{
			sdkMajorVersion = Integer.parseInt(OSVersion.substring(0, dotIndex));
		}
		catch(NumberFormatException ex)
		{
		}
		String strDeviceID = null;
		if (sdkMajorVersion < 6) {
			strDeviceID = _getUniqueDeviceId();
		} else {
			String deviceSerial = android.os.Build.SERIAL;
			strDeviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceSerial != null) {
				strDeviceID = strDeviceID + deviceSerial;
			}
		}
			
		// Example: "a1b2" becomes "a_1b2"; a null or single-character id is returned as is.
		if (withUnderscore)
			if (strDeviceID != null && strDeviceID.length() > 1) {
				strDeviceID = strDeviceID.substring(0, 1) + "_" + strDeviceID.substring(1, strDeviceID.length());
			}
		
		return strDeviceID;
	}
	
	/**
	 * Hashes the connection-info MAC followed by productType into 32 lowercase hex characters, or
	 * an empty string if MD5 is unavailable; unlike _getUniqueDeviceId, there is no interface
	 * fallback here.
	 */
	public String getDeveloperPayload(String productType)
	{
		String MAC = getWLANMAC();
		
		String payload = MAC + productType ;
		
		payload = createHexString(payload);
		
		return payload;
	}
}
