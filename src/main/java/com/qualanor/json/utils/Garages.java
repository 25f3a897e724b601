/*
 * Holds one garage decoded from JSON, with its photo data and a list of Doors. parseDataGarage
 * copies the top-level scalars first, then the nested photo fields, then builds one Doors per
 * element of the doors array through Doors.parseDataDoors. The distance field is never touched by
 * the parser, so it keeps whatever value it had until setDistance is called.
 */
package com.qualanor.json.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Garages {

	public String comments;
	/**
	 * Null until parseDataGarage completes. After that it is a new list, which is empty when the
	 * JSON doors array is empty.
	 */
	public List<Doors> doors;
	public long created_at;
	public int free_parkings;
	public boolean has_pedestrian_door;
	public int id;
	/**
	 * Boxed, so it is null before any parse. After parseDataGarage it is never null, because
	 * optBoolean returns false for a missing key.
	 */
	public Boolean is_public_parking;
	public String legal_address;
	public int number_of_basements;
	public int number_of_parkings;
	public boolean opened_by_day;
	public int registered_parkings;
	public String resource_uri;
	public long updated_at;
	public String zone;
	/**
	 * url, content_type and name describe the garage photo, not the garage itself. parseDataGarage
	 * reads them from the nested photo object, so they stay null when that object is absent.
	 */
	public String url;
	public String content_type,name;
	/**
	 * Not read from JSON. It stays 0.0 unless setDistance is called.
	 */
	public double distance;
	
	
	public String getComments() {
		return comments;
	}


	public void setComments(String comments) {
		this.comments = comments;
	}


	public List<Doors> getDoors() {
		return doors;
	}


	public void setDoors(List<Doors> doors) {
		this.doors = doors;
	}


	public long getCreated_at() {
		return created_at;
	}


	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}


	public int getFree_parkings() {
		return free_parkings;
	}


	public void setFree_parkings(int free_parkings) {
		this.free_parkings = free_parkings;
	}


	public boolean isHas_pedestrian_door() {
		return has_pedestrian_door;
	}


	public void setHas_pedestrian_door(boolean has_pedestrian_door) {
		this.has_pedestrian_door = has_pedestrian_door;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public Boolean getIs_public_parking() {
		return is_public_parking;
	}


	public void setIs_public_parking(Boolean is_public_parking) {
		this.is_public_parking = is_public_parking;
	}


	public String getLegal_address() {
		return legal_address;
	}


	public void setLegal_address(String legal_address) {
		this.legal_address = legal_address;
	}


	public int getNumber_of_basements() {
		return number_of_basements;
	}


	public void setNumber_of_basements(int number_of_basements) {
		this.number_of_basements = number_of_basements;
	}


	public int getNumber_of_parkings() {
		return number_of_parkings;
	}


	public void setNumber_of_parkings(int number_of_parkings) {
		this.number_of_parkings = number_of_parkings;
	}


	public boolean isOpened_by_day() {
		return opened_by_day;
	}


	public void setOpened_by_day(boolean opened_by_day) {
		this.opened_by_day = opened_by_day;
	}


	public int getRegistered_parkings() {
		return registered_parkings;
	}


	public void setRegistered_parkings(int registered_parkings) {
		this.registered_parkings = registered_parkings;
	}


	public String getResource_uri() {
		return resource_uri;
	}


	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}


	public long getUpdated_at() {
		return updated_at;
	}


	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}


	public String getZone() {
		return zone;
	}


	public void setZone(String zone) {
		this.zone = zone;
	}


	public String getContent_type() {
		return content_type;
	}


	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}

	public double getDistance() {
		return distance;
	}


	public void setDistance(double distance) {
		this.distance = distance;
	}
	


	
	  public Garages(){
	
		  super();
	  }
	
	
	  /**
	   * Scalars come in through opt methods with defaults: 0, false, or an empty string. The photo
	   * object may be missing; the doors array is required.
	   */
	  public void parseDataGarage(JSONObject jsonObj) throws JSONException	{ 
			// On Android, optInt and optLong also convert numeric strings, so "12" is read as 12.
			// A value they cannot convert gives 0, just like a missing key, with no error.
			this.setId(jsonObj.optInt("id"));
			this.setIs_public_parking(jsonObj.optBoolean("is_public_parking"));
			this.setComments(jsonObj.optString("comments"));
			this.setCreated_at(jsonObj.optLong("created_at"));
			this.setFree_parkings(jsonObj.optInt("free_parkings"));
			this.setHas_pedestrian_door(jsonObj.optBoolean("has_pedestrian_door"));
			this.setLegal_address(jsonObj.optString("legal_address"));
			this.setNumber_of_basements(jsonObj.optInt("number_of_basements"));
			this.setNumber_of_parkings(jsonObj.optInt("number_of_parkings"));
			this.setOpened_by_day(jsonObj.optBoolean("opened_by_day"));
			this.setRegistered_parkings(jsonObj.optInt("registered_parkings"));
			this.setResource_uri(jsonObj.optString("resource_uri"));
			this.setUpdated_at(jsonObj.optLong("updated_at"));
			this.setZone(jsonObj.optString("zone"));
			
			// A missing photo makes optJSONObject return null, and leaves the photo fields unset.
			JSONObject photoObject = jsonObj.optJSONObject("photo");
			if (photoObject != null) {
				this.setContent_type(photoObject.optString("content_type"));
				this.setName(photoObject.optString("name"));
				this.setUrl(photoObject.optString("url"));
			}
						
			//Rellenado de los doors...
			
			List<Doors> doorsList = new ArrayList<Doors>();
			// getJSONArray throws JSONException when doors is absent. By then every scalar and
			// photo field has already been overwritten, so a failed parse leaves the object partly
			// updated, with its old doors list.
			JSONArray arrayDoors = jsonObj.getJSONArray("doors");
			for (int i = 0; i < arrayDoors.length();i++) {
				Doors d =  new Doors();
				// An element that is not a JSON object makes getJSONObject throw, which aborts the
				// whole garage parse.
				d.parseDataDoors(arrayDoors.getJSONObject(i));
				doorsList.add(d);
			}
			
			// The list replaces any earlier one only after every door has parsed.
			this.setDoors(doorsList);
		}
	
	
}
