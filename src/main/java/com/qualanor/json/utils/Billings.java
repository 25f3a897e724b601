/*
 * Holds one billing line from the server, filled from a JSON object by parseDataBilling. The
 * fields are public and can also be reached through getters and setters.
 */
package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linea de facturacion de un cliente.
 */
public class Billings {

	public int id;
	public String description;
	public String resource_uri;

	public Billings() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResource_uri() {
		return resource_uri;
	}

	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}

	/**
	 * Every key is optional: a missing id becomes 0, and a missing description or resource_uri
	 * becomes the empty string.
	 */
	public void parseDataBilling(JSONObject jsonObj) throws JSONException {
		this.setId(jsonObj.optInt("id"));
		this.setDescription(jsonObj.optString("description"));
		this.setResource_uri(jsonObj.optString("resource_uri"));
	}

}
