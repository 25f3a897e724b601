/*
 * Holds one promotion decoded from JSON. parseData fills every field with an opt lookup, so no key
 * is required and a missing key does not throw, even though the method declares JSONException.
 * Missing values become defaults: false, 0, an empty string, or NaN for the payment amount.
 */
package com.qualanor.json.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotions {

	/**
	 * The boxed Boolean fields are null before parseData runs and non-null after it, because
	 * optBoolean returns false for a missing key.
	 */
	public Boolean allows_free_merchant_id;
	public String description;
	public int free_minutes;
	public int id;
	public Boolean is_active;
	public String name;
	public Boolean need_payment;
	/**
	 * Holds NaN after parseData when quantity_payment is absent, because optDouble defaults to
	 * NaN, not 0.
	 */
	public double quantity_payment;
	public String resource_uri;

	public Promotions() {
	}

	public Boolean getAllows_free_merchant_id() {
		return allows_free_merchant_id;
	}

	public void setAllows_free_merchant_id(Boolean allows_free_merchant_id) {
		this.allows_free_merchant_id = allows_free_merchant_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFree_minutes() {
		return free_minutes;
	}

	public void setFree_minutes(int free_minutes) {
		this.free_minutes = free_minutes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Boolean getIs_active() {
		return is_active;
	}

	public void setIs_active(Boolean is_active) {
		this.is_active = is_active;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getNeed_payment() {
		return need_payment;
	}

	public void setNeed_payment(Boolean need_payment) {
		this.need_payment = need_payment;
	}

	public double getQuantity_payment() {
		return quantity_payment;
	}

	public void setQuantity_payment(double quantity_payment) {
		this.quantity_payment = quantity_payment;
	}

	public String getResource_uri() {
		return resource_uri;
	}

	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}

	public void parseData(JSONObject jsonObj) throws JSONException {
		this.setAllows_free_merchant_id(jsonObj.optBoolean("allows_free_merchant_id"));
		this.setDescription(jsonObj.optString("description"));
		// optInt truncates a fractional value, so 30.9 free minutes is stored as 30.
		this.setFree_minutes(jsonObj.optInt("free_minutes"));
		this.setId(jsonObj.optInt("id"));
		this.setIs_active(jsonObj.optBoolean("is_active"));
		this.setName(jsonObj.optString("name"));
		this.setNeed_payment(jsonObj.optBoolean("need_payment"));
		// A missing or non-numeric quantity_payment stores NaN. Any comparison with NaN is false,
		// so a check such as quantity_payment > 0 fails for it.
		this.setQuantity_payment(jsonObj.optDouble("quantity_payment"));
		this.setResource_uri(jsonObj.optString("resource_uri"));
	}

}
