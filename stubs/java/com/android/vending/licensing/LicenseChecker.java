// Stand-in for the Android Market licence library's checker: ZunaActivity declares a field of this
// type and calls nothing on it, so the type is all there is. It runs no check and grants nothing.
package com.android.vending.licensing;

public class LicenseChecker {
}
