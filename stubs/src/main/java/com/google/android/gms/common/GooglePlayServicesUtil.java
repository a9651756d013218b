// Stand-in for Google Play services' GooglePlayServicesUtil (the older form of GoogleApiAvailability).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
