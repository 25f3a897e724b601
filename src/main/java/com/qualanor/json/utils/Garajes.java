/*
 * Holds a garage summary: a text id, address, coordinates, a credit flag and two counts. There are
 * only setters, so readers use the public fields directly.
 */
package com.qualanor.json.utils;

/**
 * Garaje resumido que JSONToStringCollection saca de la coleccion JSON.
 */
public class Garajes {

	/**
	 * The id is kept as text, unlike the int ids of the other models.
	 */
	public String id;
	public String address;
	public double lat, lng;
	public boolean credit;
	public int available, free;

	public Garajes() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setCredit(boolean credit) {
		this.credit = credit;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public void setFree(int free) {
		this.free = free;
	}

}
