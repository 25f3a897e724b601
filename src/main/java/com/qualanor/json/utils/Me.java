/*
 * Holds the signed-in user's profile. parseDataMe overwrites every field from one JSON object,
 * falling back to defaults for missing keys. It builds a new list of neighbour garage ids on each
 * call. The rest of the class is plain getters and setters over public fields.
 */
package com.qualanor.json.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usuario con la sesion abierta, tal como lo devuelve /api/v1/me/.
 */
public class Me {

	public int id;
	public String email, first_name, last_name, address, dni, mobile;
	/**
	 * Fecha con formato aaaa-mm-dd.
	 */
	public String birth_date;
	/**
	 * Puede ser negativo cuando el usuario debe minutos.
	 */
	public int free_minutes;
	/**
	 * Ids de los garajes en los que vive el usuario.
	 */
	public List<Integer> neighbour_of;
	/**
	 * Version de la app publicada, un numero como "1.0".
	 */
	public String MOBILE_APP_VERSION;
	/**
	 * It is a boxed Boolean, but parseDataMe always stores a non-null value, because optBoolean
	 * gives false for a missing key.
	 */
	public Boolean accepted_tos;

	public Me() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDni() {
		return dni;
	}

	public void setDni(String dni) {
		this.dni = dni;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirth_date() {
		return birth_date;
	}

	public void setBirth_date(String birth_date) {
		this.birth_date = birth_date;
	}

	public int getFree_minutes() {
		return free_minutes;
	}

	public void setFree_minutes(int free_minutes) {
		this.free_minutes = free_minutes;
	}

	public List<Integer> getNeighbour_of() {
		return neighbour_of;
	}

	public void setNeighbour_of(List<Integer> neighbour_of) {
		this.neighbour_of = neighbour_of;
	}

	public String getMOBILE_APP_VERSION() {
		return MOBILE_APP_VERSION;
	}

	public void setMOBILE_APP_VERSION(String mOBILE_APP_VERSION) {
		MOBILE_APP_VERSION = mOBILE_APP_VERSION;
	}

	public Boolean getAccepted_tos() {
		return accepted_tos;
	}

	public void setAccepted_tos(Boolean accepted_tos) {
		this.accepted_tos = accepted_tos;
	}

	/**
	 * Todas las claves son opcionales; sin neighbour_of la lista queda vacia.
	 */
	public void parseDataMe(JSONObject jsonObj) throws JSONException {
		// A missing id reads as 0 and each missing text key as the empty string.
		this.setId(jsonObj.optInt("id"));
		this.setEmail(jsonObj.optString("email"));
		this.setFirst_name(jsonObj.optString("first_name"));
		this.setLast_name(jsonObj.optString("last_name"));
		this.setAddress(jsonObj.optString("address"));
		this.setDni(jsonObj.optString("dni"));
		this.setMobile(jsonObj.optString("mobile"));
		this.setBirth_date(jsonObj.optString("birth_date"));
		// A missing free_minutes gives 0, and negative values pass through unchanged.
		this.setFree_minutes(jsonObj.optInt("free_minutes"));
		this.setMOBILE_APP_VERSION(jsonObj.optString("MOBILE_APP_VERSION"));
		this.setAccepted_tos(jsonObj.optBoolean("accepted_tos"));

		//Rellenado de los garajes de los que es vecino...

		List<Integer> garajesVecino = new ArrayList<Integer>();
		// optJSONArray gives null both when the key is missing and when it holds something that is
		// not an array, so either case leaves the list empty.
		JSONArray arrayNeighbour = jsonObj.optJSONArray("neighbour_of");
		if (arrayNeighbour != null) {
			for (int i = 0; i < arrayNeighbour.length(); i++) {
				// getInt throws JSONException for an element that is not a number. Since the list
				// is stored only after the loop, neighbour_of then keeps its previous value.
				garajesVecino.add(arrayNeighbour.getInt(i));
			}
		}
		// A fresh list is stored on each parse, so a list taken earlier from getNeighbour_of does
		// not change.
		this.setNeighbour_of(garajesVecino);
	}

}
