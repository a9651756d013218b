// Stand-in for Google Play services' location.LocationServices: the entry points the app uses.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final GeofencingApi GeofencingApi = new GeofenceDevice();

    private LocationServices() {
    }
}
