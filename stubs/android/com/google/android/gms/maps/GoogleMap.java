// Stand-in for Google Play services' GoogleMap (not served by any registry): keeps markers, camera and listeners; draws no map.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, camera and listeners in memory over a plain FrameLayout; unlike the Maps API it
 * draws no map, and markers are laid out by creation order rather than at their coordinates.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout capa;
	private final List<Marker> marcadores = new ArrayList<Marker>();
	private int casillas = 0;
	private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 0, 0);
	private final UiSettings ajustes = new UiSettings();
	private int tipo = MAP_TYPE_NORMAL;
	private boolean miPosicion = false;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker marcadorInfo;
	private View vistaInfo;

	GoogleMap(FrameLayout capa) {
		this.capa = capa;
		// Pulsar fuera de los marcadores cierra la ventana de informacion
		capa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrarInfoWindow();
			}
		});
	}

	public void setMapType(int type) {
		tipo = type;
	}

	public boolean isMyLocationEnabled() {
		return miPosicion;
	}

	public void setMyLocationEnabled(boolean enabled) {
		miPosicion = enabled;
	}

	public UiSettings getUiSettings() {
		return ajustes;
	}

	// Sin animacion: la camara queda en la nueva posicion al momento
	public void animateCamera(CameraUpdate update) {
		// Jumps straight to the new position, unlike the Maps API, which animates the move.
		camara = update.posicion;
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options, capa, casillas);
		casillas++;
		marcadores.add(marker);
		return marker;
	}

	public void clear() {
		for (Marker marker : new ArrayList<Marker>(marcadores)) {
			marker.remove();
		}
		casillas = 0;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// Para Marker: la vista del marcador ha sido pulsada
	public void pulsarMarcador(Marker marker) {
		// A false return only opens the info window here; the Maps API also centers the camera on
		// the marker.
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	// Para Marker.showInfoWindow: muestra la vista del adaptador (o titulo y snippet) sobre el mapa
	public void mostrarInfoWindow(Marker marker) {
		cerrarInfoWindow();
		View vista = null;
		if (infoWindowAdapter != null) {
			vista = infoWindowAdapter.getInfoWindow(marker);
			if (vista == null) {
				vista = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (vista == null) {
			TextView texto = new TextView(capa.getContext());
			texto.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			texto.setTextColor(Color.BLACK);
			texto.setBackgroundColor(Color.WHITE);
			vista = texto;
		}
		capa.addView(vista, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		marcadorInfo = marker;
		vistaInfo = vista;
	}

	// Para Marker.remove
	public void quitarMarcador(Marker marker) {
		marcadores.remove(marker);
		if (marker == marcadorInfo) {
			cerrarInfoWindow();
		}
	}

	private void cerrarInfoWindow() {
		if (vistaInfo != null) {
			capa.removeView(vistaInfo);
		}
		vistaInfo = null;
		marcadorInfo = null;
	}
}
