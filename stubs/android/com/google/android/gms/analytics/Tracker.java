// Stand-in for Google Play services' analytics Tracker (not served by any registry): the app only declares one, nothing is tracked.
package com.google.android.gms.analytics;

public class Tracker {
}
