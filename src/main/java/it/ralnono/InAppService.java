package it.ralnono;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds to Google Play's billing service and asks it whether the app's item is owned.
 */
public class InAppService {

	public static final String ITEM = "bluebike_full";

	// set on connect, read by CheckPurchasedThread
	volatile IInAppBillingService mService;
	private Context context;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public InAppService(Context context) {
		this.context = context;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public boolean isPurchased() throws RemoteException {
		if (mService == null)
			throw new RemoteException("Billing service not connected");
		return mService.getPurchases(3, context.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(ITEM);
	}
}
