// Stand-in for Google Play services' GooglePlayServicesUtil: the location stand-in runs on the
// platform's own LocationManager, so it is always available and has no error to recover from.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
