/*
 * Holds one garage door decoded from JSON: its id, three flags and a map position.
 * Garages.parseDataGarage creates one Doors for each element of its doors array and fills it
 * through parseDataDoors.
 */
package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Doors {
	
	public int id;
	public boolean entering_door,pedestrian_door,automatized;
	public double latitude,longitude;
	
	public Doors() {}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public boolean isEntering_door() {
		return entering_door;
	}
	public void setEntering_door(boolean entering_door) {
		this.entering_door = entering_door;
	}
	public boolean isPedestrian_door() {
		return pedestrian_door;
	}
	public void setPedestrian_door(boolean pedestrian_door) {
		this.pedestrian_door = pedestrian_door;
	}
	public boolean isAutomatized() {
		return automatized;
	}
	public void setAutomatized(boolean automatized) {
		this.automatized = automatized;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Every field is optional: without location optJSONObject returns null and the position stays
	 * unset.
	 */
	public void parseDataDoors(JSONObject jsonObj) throws JSONException	{ 
		// A missing id or flag gives 0 or false, so a door is never rejected for lacking them.
		this.setId(jsonObj.optInt("id"));
		this.setEntering_door(jsonObj.optBoolean("entering_door"));        
		this.setPedestrian_door(jsonObj.optBoolean("pedestrian_door"));
		this.setAutomatized(jsonObj.optBoolean("automatized"));
		JSONObject doorsLocation = jsonObj.optJSONObject("location");
		if (doorsLocation != null) {
			// optDouble yields NaN for a missing key, so a location object without longitude or
			// latitude stores NaN, not 0.0.
			this.setLongitude(doorsLocation.optDouble("longitude"));
			this.setLatitude(doorsLocation.optDouble("latitude"));
		}
	}


}
