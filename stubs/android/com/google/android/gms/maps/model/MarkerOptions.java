// Stand-in for Google Play services' MarkerOptions (not served by any registry): position, title, snippet and icon of a new marker.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng posicion;
	String titulo;
	String snippet;
	BitmapDescriptor icono;

	public MarkerOptions position(LatLng position) {
		posicion = position;
		return this;
	}

	public MarkerOptions title(String title) {
		titulo = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		icono = icon;
		return this;
	}
}
