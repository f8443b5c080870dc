// Stand-in for the market licensing library's callback: the answers a licence check can give.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	void noConnection();

	enum ApplicationErrorCode {
	}
}
