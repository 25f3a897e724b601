// Stand-in for Google Play services' UiSettings (not served by any registry): the settings are only stored.
package com.google.android.gms.maps;

public class UiSettings {

	boolean brujula = true;
	boolean controlesZoom = true;

	public void setCompassEnabled(boolean enabled) {
		brujula = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		controlesZoom = enabled;
	}
}
