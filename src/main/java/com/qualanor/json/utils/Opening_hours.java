package com.qualanor.json.utils;

/**
 * Horario de un dia de la semana. Lo rellenan quienes leen opening_hours.
 */
public class Opening_hours {

	/**
	 * 1 lunes .. 7 domingo.
	 */
	public int weekday;
	/**
	 * Horas con formato HH:mm:ss, tal como llegan del servidor.
	 */
	public String opening_time, closing_time;

	public Opening_hours() {
	}

	public int getWeekday() {
		return weekday;
	}

	/**
	 * No range check is made, so 0 or 8 would be stored. The 1..7 range holds only if whoever
	 * fills the object keeps it.
	 */
	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}

	public String getOpening_time() {
		return opening_time;
	}

	public void setOpening_time(String opening_time) {
		this.opening_time = opening_time;
	}

	public String getClosing_time() {
		return closing_time;
	}

	public void setClosing_time(String closing_time) {
		this.closing_time = closing_time;
	}

}
