// Stand-in for Google Play services' CommonStatusCodes: status codes of api results and of the
// vision sample's capture activity.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
}
