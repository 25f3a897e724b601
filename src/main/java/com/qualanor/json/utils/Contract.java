/*
 * Plain holder for a rental contract's id, text, resource URI and two timestamps. It has setters
 * for every field but a getter only for the text.
 */
package com.qualanor.json.utils;

/**
 * Contrato de alquiler de una reserva. Lo rellena PlazaReservada campo a campo.
 */
public class Contract {

	public int id;
	public String text;
	public String resource_uri;
	/**
	 * Both timestamps are kept as raw longs, and nothing here converts or checks them.
	 */
	public long created_at;
	public long updated_at;

	public Contract() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setResource_uri(String resource_uri) {
		this.resource_uri = resource_uri;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}

}
