// Stand-in for Google Play licensing (LVL): no licence server can be reached here, so every
// check is refused. It holds no key and nothing can make it grant.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker {

	public static final int NOT_LICENSED = 0x0231;

	private final Handler handler;

	public LicenseChecker(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Answers on the main thread, like a reply that comes back from the server later.
	 */
	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
