// Stand-in for Google Play's billing service (a service of the store, not rebuilt here): it owns
// nothing, so the app is unpaid, unless a test's own call adds an item.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private final ArrayList<String> owned = new ArrayList<String>();

	/** For a test's own call only. */
	public void addPurchase(String item) {
		owned.add(item);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return bundle;
	}
}
