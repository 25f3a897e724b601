/*
 * Holds one booking decoded from JSON. parseDataBookings fills every field through its setter, and
 * callers then read them back through the getters or the public fields. The int field state holds
 * a numeric code, and the nested enum state lists the named values for those codes.
 */
package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookings {
	
	
	public int id;
	public String parking,closing_time;
	public long booking_start,booking_end;
	public double minutes;
	public long created_at,updated_at;
	public Boolean contract;
	public String  garage;
	public String code, vehicle;
	public int state;
	/**
	 * The enum shares its name with the int field above, which Java allows because types and
	 * fields live apart; getNumVal gives the code for each constant, so Finalizada maps to 2.
	 */
	public enum state {
			 Confirmada(0),EnCurso(1), Finalizada(2), Cancelada(3);
			 private int numVal;

		    public void setNumVal(int numVal) {
				this.numVal = numVal;
			}
			state(int numVal) {
				this.numVal=numVal;
			}

		    public int getNumVal() {
		        return numVal;
		    }
		 

	};
	

	public Bookings(){};
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getClosing_time() {
		return closing_time;
	}
	public void setClosing_time(String closing_time) {
		this.closing_time = closing_time;
	}
	
	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getParking() {
		return parking;
	}


	public void setParking(String parking) {
		this.parking = parking;
	}


	public String getVehicle() {
		return vehicle;
	}


	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}


	/**
	 * Boxes the primitive field, so the result is never null, even before any parse.
	 */
	public Long getBooking_start() {
		return booking_start;
	}


	public void setBooking_start(long booking_start) {
		this.booking_start = booking_start;
	}


	public Long getBooking_end() {
		return booking_end;
	}


	public void setBooking_end(long booking_end) {
		this.booking_end = booking_end;
	}


	public double getMinutes() {
		return minutes;
	}


	public void setMinutes(double minutes) {
		this.minutes = minutes;
	}


	public long getCreated_at() {
		return created_at;
	}


	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}


	public long getUpdated_at() {
		return updated_at;
	}


	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}


	public Boolean getContract() {
		return contract;
	}


	public void setContract(Boolean contract) {
		this.contract = contract;
	}


	public String getGarage() {
		return garage;
	}


	public void setGarage(String garage) {
		this.garage = garage;
	}


	public int getState() {
		return state;
	}


	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Absent keys fall back to opt defaults (0, empty string, false), but time_slot is read with
	 * getJSONObject, so a booking without it throws JSONException after every other field has
	 * already been overwritten.
	 */
	public void parseDataBookings(JSONObject jsonObj) throws JSONException	{ 
		this.setId(jsonObj.optInt("id"));
		this.setParking(jsonObj.optString("parking"));
		this.setGarage(jsonObj.optString("garage"));
		this.setVehicle(jsonObj.optString("vehicle"));
		this.setBooking_start(jsonObj.optLong("booking_start"));
		this.setCode(jsonObj.optString("code"));
		this.setBooking_end(jsonObj.optLong("booking_end"));        
		this.setState(jsonObj.optInt("state"));
		// optLong truncates a fractional value before it widens to double, so 12.5 minutes in the
		// JSON is stored as 12.0.
		this.setMinutes(jsonObj.optLong("minutes"));        
		this.setCreated_at(jsonObj.optLong("created_at"));
		this.setUpdated_at(jsonObj.optLong("updated_at"));
		this.setContract(jsonObj.optBoolean("contract")); 
		this.setClosing_time(jsonObj.getJSONObject("time_slot").optString("closing_time"));
			
		

		}
		
	
	
}
