// Stand-in for Google Play services' BitmapDescriptor (not served by any registry): a drawable resource or a colour hue for a marker.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	// Recurso del icono, o 0 si el marcador es de un color (hue)
	final int recurso;
	final float hue;

	BitmapDescriptor(int recurso, float hue) {
		this.recurso = recurso;
		this.hue = hue;
	}
}
