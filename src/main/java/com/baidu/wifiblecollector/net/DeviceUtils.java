/*
 * Reads device identity into static fields, deviceId and deviceModel, which DataRecorder puts into
 * its file names. Also checks Wi-Fi and Bluetooth state and formats IPv4 addresses.
 */
package com.baidu.wifiblecollector.net;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtils {
	public static String deviceId;
	public static String deviceModel;
	
	/**
	 * The lowest byte becomes the first octet. For example, 0x0101A8C0 gives 192 (0xC0), 168
	 * (0xA8), 1 and 1, which is 192.168.1.1.
	 */
	public static String longToIp(long i) {
		 
	    return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
	            + (i >> 24 & 0xFF);
	}
	
	/**
	 * Returns null when the phone-state permission is missing. Otherwise it tries the telephony id
	 * first, then the MAC address or the Android id. Colons are removed only on this fallback
	 * path, so 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F.
	 */
	public static String getDeviceId(Context context) {
		deviceId = null;
		// 需要权限READ_PHONE_STATE
		PackageManager pm = context.getPackageManager();
		int flag = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());

		if (PackageManager.PERMISSION_GRANTED == flag) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				deviceId = manager.getDeviceId();
				if(deviceId==null){
					deviceId = getMacAddress(context);
					// From Android 6 every device reads this same MAC, and none with Wi-Fi off;
					// the Android id, where there is one, is then this device's own.
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if ((deviceId == null || deviceId.equals("02:00:00:00:00:00")) && androidId != null) {
						deviceId = androidId;
					}
					deviceId=deviceId.replace(":", "");
				}
			}
		}
		
		
		return deviceId;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
	        return wifiMgr.getConnectionInfo().getMacAddress();    
	}
	
	/**
     *  获取设备型号（去掉空格）
     */
    public static String getDeviceModel(Context context) { 
    	// Spaces are removed so the model fits in underscore-joined file names; for example, Model
    	// X 2 becomes ModelX2.
    	deviceModel = Build.MODEL;
    	deviceModel = deviceModel.replace(" ", "");
        return deviceModel; 
    } 
    
    public static boolean isBluetoothEnabled(Context context) {
    	// Callers must handle this exception on devices without Bluetooth LE, because it is thrown
    	// before the adapter state is read.
    	if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    	    throw new IllegalStateException("Bluetooth LE not supported by this device");
    	}
    	
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager.getAdapter().isEnabled()) {
        	return true;
        } else {
        	return false;
        }
    }

    public static boolean isWifiEnabled(Context context) {
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	return wifiManager.isWifiEnabled();
    }
}
