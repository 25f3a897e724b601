// Stand-in for Google Play services' CameraUpdate (not served by any registry): the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

	final CameraPosition posicion;

	CameraUpdate(CameraPosition posicion) {
		this.posicion = posicion;
	}
}
