// Stand-in for Google Play services' BitmapDescriptorFactory (not served by any registry): marker icons from a resource or a hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static final float HUE_RED = 0f;
	public static final float HUE_GREEN = 120f;

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0f);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}
}
