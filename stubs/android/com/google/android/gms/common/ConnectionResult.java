// Stand-in for Google Play services' ConnectionResult (not served by any registry): the app only receives it.
package com.google.android.gms.common;

public class ConnectionResult {
}
