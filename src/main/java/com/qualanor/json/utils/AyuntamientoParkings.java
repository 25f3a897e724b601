package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parking municipal que se muestra en el mapa solo como referencia.
 */
public class AyuntamientoParkings {

	public double latitud, longitud;
	/**
	 * Texto de la ventana de informacion, p. ej. "Parking Centro\nPlazas libres: 120".
	 */
	public String texto;

	public AyuntamientoParkings() {
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	/**
	 * Un elemento de objects de /api/v1/city_parkings/. Las coordenadas son obligatorias.
	 */
	public void parseDataAyuntamiento(JSONObject jsonObj) throws JSONException {
		// getDouble throws JSONException when latitude or longitude is missing or not numeric,
		// which rejects the whole item. A missing text becomes "" instead.
		this.setLatitud(jsonObj.getDouble("latitude"));
		this.setLongitud(jsonObj.getDouble("longitude"));
		this.setTexto(jsonObj.optString("text"));
	}

}
