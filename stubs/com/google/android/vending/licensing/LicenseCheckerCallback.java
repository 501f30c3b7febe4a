// Stand-in for Google Play licensing (LVL), which is not served here: the callback that
// MyLicenseCheckerCallback implements, with the calls that it answers.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
