/*
 * Holds a client decoded from JSON together with that client's vehicles, bookings and billing
 * lines. parseDataClients reads two scalars, then passes each array element to the matching
 * per-item parser (Bookings.parseDataBookings, Vehicles.parseDataVehicles,
 * Billings.parseDataBilling) and stores the three resulting lists. The class is Serializable, so
 * its list fields travel with it when it is serialized.
 */
package com.qualanor.json.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clients implements Serializable {
	
	public String resource_uri;
	public Boolean card_validate;
	public List<Vehicles> listvehicles;
	public List<Bookings> listBookings;
	public List<Billings> listBillings;
	
	public Clients(){
	}

	public List<Billings> getListBillings() {
		return listBillings;
	}

	public void setListBillings(List<Billings> listBillings) {
		this.listBillings = listBillings;
	}

	public String getResource_uri() {
		return resource_uri;
	}
	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}


	
	public List<Vehicles> getListvehicles() {
		return listvehicles;
	}


	public void setListvehicles(List<Vehicles> listvehicles) {
		this.listvehicles = listvehicles;
	}


	public List<Bookings> getListBookings() {
		return listBookings;
	}


	public void setListBookings(List<Bookings> listBookings) {
		this.listBookings = listBookings;
	}


	public Boolean getCard_validate() {
		return card_validate;
	}


	public void setCard_validate(Boolean card_validate) {
		this.card_validate = card_validate;
	}
	
	/**
	 * The two scalars are set first, and the three lists are built locally and assigned only at
	 * the end. If any element fails to parse, the JSONException leaves all three list fields with
	 * their old values, while resource_uri and card_validate are already overwritten.
	 */
	public void parseDataClients(JSONObject jsonObj) throws JSONException {
		this.setResource_uri(jsonObj.optString("resource_uri"));
		this.setCard_validate(jsonObj.optBoolean("card_validate"));
		
		//Rellenado de los bookings...
		
		List<Bookings> arrayBooking = new ArrayList<Bookings>();
		JSONArray jsonArrayBooking = jsonObj.optJSONArray("bookings");
		for (int j=0; j< jsonArrayBooking.length();j++) {
			Bookings b =  new Bookings();
			b.parseDataBookings(jsonArrayBooking.getJSONObject(j));//utilizamos la función de Bookings para su parseo
			arrayBooking.add(b);
		}
		
		//Rellenado de los vehicles...
		
		List<Vehicles> arrayVehicles = new ArrayList<Vehicles>();
		// Unlike the other two arrays, vehicles is read with getJSONArray, so a client without it
		// throws JSONException.
		JSONArray jsonArrayVehicles = jsonObj.getJSONArray("vehicles");
		for (int k=0; k<jsonArrayVehicles.length();k++) {
			Vehicles v =  new Vehicles();
			v.parseDataVehicles(jsonArrayVehicles.getJSONObject(k));
			arrayVehicles.add(v);
		}
		
		//Rellenado de los billings...
		
		List<Billings> arrayBilling = new ArrayList<Billings>();
		JSONArray jsonArrayBilling = jsonObj.optJSONArray("billing_lines");
		for (int j=0; j< jsonArrayBilling.length();j++) {
			Billings bill =  new Billings();
			bill.parseDataBilling(jsonArrayBilling.getJSONObject(j));//utilizamos la función de Billings para su parseo
			arrayBilling.add(bill);
		}
		// These three assignments run only once every loop above has finished, which is why a
		// failure in any loop leaves all the old lists in place.
		this.setListvehicles(arrayVehicles);
		this.setListBookings(arrayBooking);
		this.setListBillings(arrayBilling);
		
	}

}
