// Stand-in for the market licensing library, which can't be had here. It stands for the licence
// server and always refuses: every check answers dontAllow.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
