/*
 * Licensing callback tied to one DevicesBlueBike activity: an allowed license is posted as a
 * MESSAGE_LICENSE_OK message to the activity's activityHandler, while a denial or an application
 * error opens the activity's dialog 0, an error also showing its code.
 */
package it.ralnono;

import android.os.Message;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback{
	DevicesBlueBike activity;
	public static final int MESSAGE_LICENSE_OK = 1004;
	public static final int MESSAGE_LICENSE_KO = 1005;
	
	public MyLicenseCheckerCallback(DevicesBlueBike activity) {
		this.activity = activity;
	}
	
	public void allow(int reason) {
		Message message = Message.obtain(activity.activityHandler, MESSAGE_LICENSE_OK, 0,0,null);
		activity.activityHandler.sendMessage(message);
	}

	public void applicationError(int errorCode) {
		activity.showDialog(0);
		activity.displayMessage("Error: " + errorCode);
	}

	public void dontAllow(int reason) {
		activity.showDialog(0);		
	}

}
