/*
 * Holds a ticket's total minutes, the free minutes used and a quantity, as private fields with
 * getters and setters. None of these values is derived from another here, and none is read from
 * JSON.
 */
package com.qualanor.json.utils;

public class Ticket {

	private int total_minutes, free_minutes_used;
	private double quantity;

	public int getTotal_minutes() {
		return total_minutes;
	}

	public void setTotal_minutes(int total_minutes) {
		this.total_minutes = total_minutes;
	}

	public int getFree_minutes_used() {
		return free_minutes_used;
	}

	public void setFree_minutes_used(int free_minutes_used) {
		this.free_minutes_used = free_minutes_used;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

}
