/*
 * Holds one client vehicle read from a JSON object by parseDataVehicles. Its fields are public,
 * with getters and setters, except resource_uri, which has only a setter.
 */
package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehiculo de un cliente.
 */
public class Vehicles {

	public int id;
	public String number_plate, vehicle_model;
	/**
	 * Tamaño: 0 pequeño, 1 mediano, 2 grande.
	 */
	public int size;
	public String resource_uri;

	public Vehicles() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumber_plate() {
		return number_plate;
	}

	public void setNumber_plate(String number_plate) {
		this.number_plate = number_plate;
	}

	/**
	 * Un modelo nulo en el JSON llega como el texto "null".
	 */
	public String getVehicle_model() {
		return vehicle_model;
	}

	public void setVehicle_model(String vehicle_model) {
		this.vehicle_model = vehicle_model;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}

	/**
	 * A missing id or size becomes 0, which also reads as the small size, and missing strings
	 * become the empty string.
	 */
	public void parseDataVehicles(JSONObject jsonObj) throws JSONException {
		this.setId(jsonObj.optInt("id"));
		this.setNumber_plate(jsonObj.optString("number_plate"));
		this.setVehicle_model(jsonObj.optString("vehicle_model"));
		this.setSize(jsonObj.optInt("size"));
		this.setResource_uri(jsonObj.optString("resource_uri"));
	}

}
