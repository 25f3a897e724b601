package com.qualanor.json.utils;

/**
 * Plain holder with no parser; its fields start at 0 until set.
 */
public class Ticket {

	private int total_minutes, free_minutes_used;
	/**
	 * Spelled as it stands; the getter and setter follow the same spelling.
	 */
	private double quatity;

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

	public double getQuatity() {
		return quatity;
	}

	public void setQuatity(double quatity) {
		this.quatity = quatity;
	}

}
