/*
 * Reads the device's line-one phone number from the shared application's telephony service,
 * returning null when that service is unavailable or no number is stored.
 */
package jp.ralrerio.util;

import android.app.Service;
import android.telephony.TelephonyManager;

import jp.ralrerio.app.SharedApplication;

/**
 * Utility class for getting information about the device.
 */
public class DeviceInfo {

	private DeviceInfo() {}


	public static String getPhoneNumber() {
		String phoneNumber = null;
		TelephonyManager telManager = (TelephonyManager) SharedApplication.getInstance().getSystemService(Service.TELEPHONY_SERVICE);
		if(telManager != null) {
			// 空文字はnullに変換
			phoneNumber = telManager.getLine1Number();
			if(phoneNumber != null && phoneNumber.isEmpty()) phoneNumber = null;
		}
		return phoneNumber;
	}

}
