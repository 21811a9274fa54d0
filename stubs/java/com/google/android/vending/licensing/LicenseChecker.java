// Stand-in for the License Verification Library's licence check against the licence server. The
// server stand-in refuses every request: the key and salt are taken but no check can pass.
package com.google.android.vending.licensing;

public class LicenseChecker {
	public interface Callback {
		void dontAllow();
	}

	public static void checkAccess(String publicKey, byte[] salt, Callback callback) {
		callback.dontAllow();
	}
}
