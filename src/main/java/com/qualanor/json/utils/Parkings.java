/*
 * Holds one parking space decoded from JSON, with its opening hours and photo URLs.
 * parseDataParkings sets the scalar fields, then builds one Opening_hours per element of
 * opening_hours, then a list holding only the url of each photo. contact_phone, dimensions,
 * created_at and updated_at are not read by the parser, so they keep their previous values, null
 * on a new object, unless their setters are called.
 */
package com.qualanor.json.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parkings {
		
	/**
	 * Only the url string of each photo is kept here. Any other data the JSON holds about a photo
	 * is dropped.
	 */
	public List<String> photosList;
	public List<Opening_hours> opening_hours;
	public String parking_number, garage, comments, contact_phone;
	public Long created_at, updated_at;
	public String dimensions;
	public int id;
	public Boolean is_free;
	/**
	 * Filled from the JSON key resource_uri, even though the field name has an extra letter.
	 */
	public String resources_uri;

	
	public Parkings(){
		
	}


	public List<String> getPhotosList() {
		return photosList;
	}


	public void setPhotosList(List<String> stringPhotosList) {
		this.photosList = stringPhotosList;
	}


	public List<Opening_hours> getOpening_hours() {
		return opening_hours;
	}


	public void setOpening_hours(List<Opening_hours> opening_hours) {
		this.opening_hours = opening_hours;
	}


	public String getParking_number() {
		return parking_number;
	}


	public void setParking_number(String parking_number) {
		this.parking_number = parking_number;
	}


	public String getGarage() {
		return garage;
	}


	public void setGarage(String garage) {
		this.garage = garage;
	}


	public String getComments() {
		return comments;
	}


	public void setComments(String comments) {
		this.comments = comments;
	}


	public String getContact_phone() {
		return contact_phone;
	}


	public void setContact_phone(String contact_phone) {
		this.contact_phone = contact_phone;
	}


	public Long getCreated_at() {
		return created_at;
	}


	public void setCreated_at(Long created_at) {
		this.created_at = created_at;
	}


	public String getDimensions() {
		return dimensions;
	}


	public void setDimensions(String dimensions) {
		this.dimensions = dimensions;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public Boolean getIs_free() {
		return is_free;
	}


	public void setIs_free(Boolean is_free) {
		this.is_free = is_free;
	}


	public String getResources_uri() {
		return resources_uri;
	}


	public void setResources_uri(String resources_uri) {
		this.resources_uri = resources_uri;
	}


	public Long getUpdated_at() {
		return updated_at;
	}


	public void setUpdated_at(Long updated_at) {
		this.updated_at = updated_at;
	}
	
	
	public void parseDataParkings(JSONObject jsonObj) throws JSONException	{ 
		// These scalars use opt defaults, so a missing key gives false, 0 or an empty string. The
		// two arrays below are required instead.
		this.setIs_free(jsonObj.optBoolean("is_free"));
		this.setId(jsonObj.optInt("id"));
		this.setGarage(jsonObj.optString("garage"));
		this.setComments(jsonObj.optString("comments"));
		this.setParking_number(jsonObj.optString("parking_number"));
		this.setResources_uri(jsonObj.optString("resource_uri"));
		
		//Rellenado de Opening_hours...
		
		List<Opening_hours> OpenHoursList = new ArrayList<Opening_hours>();
		// opening_hours must exist, and each entry needs closing_time, opening_time and weekday.
		// Otherwise JSONException ends the parse with the scalars already overwritten and the old
		// hours and photos kept.
		JSONArray arrayJSONOpeningHours = jsonObj.getJSONArray("opening_hours");
		for (int i =0; i < arrayJSONOpeningHours.length(); i++) {
			Opening_hours oh = new Opening_hours();
			oh.setClosing_time(arrayJSONOpeningHours.getJSONObject(i).getString("closing_time"));
			oh.setOpening_time(arrayJSONOpeningHours.getJSONObject(i).getString("opening_time"));
			// On Android, getInt accepts numeric strings, so a weekday of "3" is read as 3.
			oh.setWeekday(arrayJSONOpeningHours.getJSONObject(i).getInt("weekday"));
			OpenHoursList.add(oh);
		}
		this.setOpening_hours(OpenHoursList);
		
		//Rellenado de Photos...
		
		JSONArray arrayJSONPhotos = jsonObj.getJSONArray("photos");
		List<String> stringPhotosList = new ArrayList<String>();
		for (int i=0; i < arrayJSONPhotos.length(); i++) {
			// Each element must wrap its data in a photo object, so
			// {"photos":[{"photo":{"url":"x"}}]} yields the list ["x"].
			stringPhotosList.add(arrayJSONPhotos.getJSONObject(i).getJSONObject("photo").getString("url"));
		}
		this.setPhotosList(stringPhotosList);
		
	}
	
}
