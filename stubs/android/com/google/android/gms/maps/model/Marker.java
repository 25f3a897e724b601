// Stand-in for Google Play services' Marker (not served by any registry): a small clickable view in the map fragment.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

/**
 * Shown as a fixed 40dp view in a six-column grid; its LatLng is stored but never used to place
 * it, unlike the Maps API.
 */
public class Marker {

	private final GoogleMap mapa;
	private final LatLng posicion;
	private final String titulo;
	private final String snippet;
	private final View vista;
	private float alpha = 1f;

	// Lo crea GoogleMap.addMarker: la vista va en la capa del mapa, en la casilla numero n de una rejilla
	public Marker(GoogleMap mapa, MarkerOptions opciones, FrameLayout capa, int n) {
		this.mapa = mapa;
		posicion = opciones.posicion;
		titulo = opciones.titulo;
		snippet = opciones.snippet;

		Context context = capa.getContext();
		if (opciones.icono == null) {
			TextView texto = new TextView(context);
			texto.setText(titulo);
			texto.setTextColor(Color.BLACK);
			vista = texto;
		} else {
			ImageView imagen = new ImageView(context);
			if (opciones.icono.recurso != 0) {
				imagen.setImageResource(opciones.icono.recurso);
			} else {
				imagen.setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[] {
						opciones.icono.hue, 1f, 1f })));
			}
			vista = imagen;
		}
		vista.setContentDescription(titulo);
		int lado = (int) (40 * context.getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lado, lado);
		params.leftMargin = (n % 6) * (lado + lado / 4);
		params.topMargin = (n / 6) * (lado + lado / 4);
		vista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Marker.this.mapa.pulsarMarcador(Marker.this);
			}
		});
		capa.addView(vista, params);
	}

	public String getTitle() {
		return titulo;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		vista.setAlpha(alpha);
	}

	public void showInfoWindow() {
		mapa.mostrarInfoWindow(this);
	}

	public void remove() {
		if (vista.getParent() != null) {
			((ViewGroup) vista.getParent()).removeView(vista);
		}
		mapa.quitarMarcador(this);
	}
}
