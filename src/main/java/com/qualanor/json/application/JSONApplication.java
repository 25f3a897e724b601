/*
 * Keeps session-wide state for the app in its Android Application object: the signed OAuth
 * consumer, the user record, fetched garage and parking lists, the current selection (garage,
 * parking and its id, vehicle id and size), contract, ticket, booking, client and last map
 * position. It has no logic of its own. Screens share data by calling a setter here and later the
 * matching getter, so each getter returns null, or 0 for the int fields, until some caller has set
 * it. Setters keep the passed reference as is, so later changes to a list by its owner show up
 * here too.
 */
package com.qualanor.json.application;

import android.app.Application;

import com.qualanor.json.utils.AyuntamientoParkings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Contract;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Parkings;
import com.qualanor.json.utils.Ticket;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import oauth.signpost.OAuthConsumer;

public class JSONApplication extends Application{

	/**
	 * Wrapper Boolean, not boolean: it starts as null, and unboxing it into a boolean before
	 * setFirstOpen has run throws NullPointerException.
	 */
	private Boolean firstOpen;

	private Boolean alquiladoYa;

	/**   ********************* RELACIONADOS CON LOGIN (datos de usuario)   ********************* 
	 * Se guardan aquí para tenerlos durante toda la sesión
	 */
	private oauth.signpost.OAuthConsumer consumerFirmado = null;
	private Me me;
	/**
	 * Null until setTodosGarages runs; the getter hands back this same list, so edits by any
	 * caller change the shared one.
	 */
	private List<Garages> todosGarages;	//guardamos el resultado de la petición

	
	
	/**
	 * Like firstOpen and alquiladoYa, these flags are null until set and need a null check before
	 * unboxing.
	 */
	private Boolean firstTimeVehicle;
	private Boolean firstChoice;


	/**
	 * The id and the size of the vehicle chosen on the map, kept as separate values.
	 */
	private int VehiculoAUsar;
	/**
	 * Both ints default to 0, so reading them before their setters run yields 0 rather than null.
	 */
	private int VehiculoAUsarSize;
	
	public Boolean getFirstOpen() {
		return firstOpen;
	}


	public void setFirstOpen(Boolean firstOpen) {
		this.firstOpen = firstOpen;
	}

	public Boolean getAlquiladoYa() {
		return alquiladoYa;
	}


	public void setAlquiladoYa(Boolean alquiladoYa) {
		this.alquiladoYa = alquiladoYa;
	}


	
	private Contract contrato;





	private Ticket factura;
	
	public LatLng getUltimaPosicionLatLng() {
		return ultimaPosicionLatLng;
	}


	public void setUltimaPosicionLatLng(LatLng ultimaPosicionLatLng) {
		this.ultimaPosicionLatLng = ultimaPosicionLatLng;
	}
	
	public int getVehiculoAUsarSize() {
		return VehiculoAUsarSize;
	}


	public void setVehiculoAUsarSize(int vehiculoAUsarSize) {
		VehiculoAUsarSize = vehiculoAUsarSize;
	}
	
	public Boolean getFirstTimeVehicle() {
		return firstTimeVehicle;
	}


	public void setFirstTimeVehicle(Boolean firstTimeVehicle) {
		this.firstTimeVehicle = firstTimeVehicle;
	}


	public int getVehiculoAUsar() {
		return VehiculoAUsar;
	}


	public void setVehiculoAUsar(int vehiculoAUsar) {
		VehiculoAUsar = vehiculoAUsar;
	}


	public Boolean getFirstChoice() {
		return firstChoice;
	}
	
	public void setFirstChoice(Boolean firstChoice) {
		this.firstChoice = firstChoice;
	}


	/**
	 * Declared after its accessors, which Java allows; it stays null until setUltimaPosicionLatLng
	 * is called.
	 */
	private LatLng ultimaPosicionLatLng;


	public Contract getContrato() {
		return contrato;
	}


	public void setContrato(Contract contrato) {
		this.contrato = contrato;
	}


	public Ticket getFactura() {
		return factura;
	}


	public void setFactura(Ticket factura) {
		this.factura = factura;
	}
	

	private Parkings parkingSeleccionado;
	private List<Parkings> horasParking;





	public Parkings getParkingSeleccionado() {
		return parkingSeleccionado;
	}


	public void setParkingSeleccionado(Parkings parkingSeleccionado) {
		this.parkingSeleccionado = parkingSeleccionado;
	}


	/**
	 * Returns the stored list itself, not a copy; its element type matches the list
	 * requestAPI.doGetParkings builds.
	 */
	public List<Parkings> getHorasParking() {
		return horasParking;
	}


	public void setHorasParking(List<Parkings> horasParking) {
		this.horasParking = horasParking;
	}


	private Clients client;
	
	

	
	public Clients getClient() {
		return client;
	}


	public void setClient(Clients client) {
		this.client = client;
	}
	/**
	 * Stored apart from parkingSeleccionado: setting one does not change the other.
	 */
	private String idParkingSeleccionado;

	
	
	
	
	public String getIdParkingSeleccionado() {
		return idParkingSeleccionado;
	}


	public void setIdParkingSeleccionado(String idParkingSeleccionado) {
		this.idParkingSeleccionado = idParkingSeleccionado;
	}


	private Bookings bookingNow;


	public Bookings getBookingNow() {
		return bookingNow;
	}


	public void setBookingNow(Bookings bookingNow) {
		this.bookingNow = bookingNow;
	}


	private Garages garageSeleccionado;
	private List<AyuntamientoParkings> parkingsAyuntamiento;
	
	
	
	

	public List<AyuntamientoParkings> getParkingsAyuntamiento() {
		return parkingsAyuntamiento;
	}


	public void setParkingsAyuntamiento(
			List<AyuntamientoParkings> parkingsAyuntamiento) {
		this.parkingsAyuntamiento = parkingsAyuntamiento;
	}


	public Garages getGarageSeleccionado() {
		return garageSeleccionado;
	}


	public void setGarageSeleccionado(Garages garageSeleccionado) {
		this.garageSeleccionado = garageSeleccionado;
	}


	/**
	 * Null until setConsumerFirmado runs; requestAPI methods call sign on the consumer they
	 * receive, so passing a null one makes them throw NullPointerException.
	 */
	public oauth.signpost.OAuthConsumer getConsumerFirmado() {
		return consumerFirmado;
	}

	public void setConsumerFirmado(OAuthConsumer oAuthConsumer) {
		this.consumerFirmado = oAuthConsumer;
	}

	public Me getMe() {
		return me;
	}

	public void setMe(Me me) {
		this.me = me;
	}

	public List<Garages> getTodosGarages() {
		return todosGarages;
	}

	public void setTodosGarages(List<Garages> todosGarages) {
		this.todosGarages = todosGarages;
	}

}
