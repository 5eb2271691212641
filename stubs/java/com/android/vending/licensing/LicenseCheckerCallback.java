// Stand-in for the Android Market licence library's callback type: ZunaActivity declares a field of
// this type and calls nothing on it, so the type is all there is.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
}
