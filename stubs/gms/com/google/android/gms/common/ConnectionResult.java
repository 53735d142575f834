// Stand-in for Google Play services' ConnectionResult (the Play services app is a host that no
// device here has): only the members the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
