// Stand-in for Google Play services' exception (an ad service's client, not rebuilt).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
