// Stand-in for Google Play services' CameraPosition (not served by any registry): target, zoom and tilt, written "CameraPosition{target=(lat,lng), zoom=z}".
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;

	public CameraPosition(LatLng target, float zoom, float tilt) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
	}

	// MainActivity.onMarkerClick lee latitud y longitud de este texto
	@Override
	public String toString() {
		// Google's text also holds tilt and bearing.
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}

	public static class Builder {
		private LatLng target = new LatLng(0, 0);
		private float zoom;
		private float tilt;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt);
		}
	}
}
