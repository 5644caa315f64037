// Stand-in for Google Play services' exception for Play services the user can repair (here:
// installed but disabled).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg + " (" + connectionStatusCode + ")");
    }
}
