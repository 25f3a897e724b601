/*
 * Fetches JSON from a web API over OAuth-signed URLs and maps the replies onto the app's model
 * objects. Each request signs an empty string, puts format=json at the front of the resulting
 * query, reads the whole body and parses it with org.json. doGetParkings returns parkings with
 * their opening hours. goGetLastBooking fetches the garage of the last booking when its state is 0
 * or 1. Nothing is caught, so network and JSON errors reach the caller.
 */
package com.qualanor.json.application;

import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Doors;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Opening_hours;
import com.qualanor.json.utils.Parkings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class requestAPI {

	
	
	
	public List<Parkings> doGetParkings(oauth.signpost.OAuthConsumer consumerFirmado) throws Exception {
		

		List<Parkings> arrayBookings =  new ArrayList<Parkings>();
		
		String uri = consumerFirmado.sign("");
		
		// String.replace swaps every '?', so a signed '?a=1' becomes '?format=json&a=1'; with no
		// '?' nothing is added.
		uri = uri.replace("?", "?format=json&");

		URL url = new URL("https://www.service-host.example/api/v1/parkings/"+uri);
		URLConnection uconn = url.openConnection();
		uconn.connect();

		BufferedReader in = new BufferedReader(new InputStreamReader(uconn.getInputStream()));

		String inputLine;
		String contenido = "";
		try {
			// Re-adds the newline that readLine strips; the finally block closes the reader even
			// when a read throws.
			while ((inputLine = in.readLine()) != null) {
				contenido+=inputLine+"\n";
			}
		} finally {
			in.close();
		}

		JSONArray jsonArray = null;


		JSONObject jsonObj = new JSONObject(contenido);


		if (!jsonObj.equals(new JSONObject())) {
			// Throws JSONException if 'objects' is missing; an empty array gives an empty result
			// list.
			jsonArray = jsonObj.getJSONArray("objects");
			for (int k = 0; k < jsonArray.length(); k++) {
				Parkings bookings = new Parkings();
				// opt getters fill missing keys with defaults: false, 0 or the empty string.
				bookings.setIs_free(jsonArray.getJSONObject(k).optBoolean("is_free"));
				bookings.setId(jsonArray.getJSONObject(k).optInt("id"));
				bookings.setGarage(jsonArray.getJSONObject(k).optString("garage"));
				bookings.setParking_number(jsonArray.getJSONObject(k).optString("parking_number"));
				List<Opening_hours> OpenHoursList = new ArrayList<Opening_hours>();
				// Opening hours and each entry's three fields are required; one missing throws and
				// aborts the whole list.
				JSONArray arrayJSONOpeningHours = jsonArray.getJSONObject(k).getJSONArray("opening_hours");
				for (int i = 0; i < arrayJSONOpeningHours.length(); i++){
					Opening_hours oh = new Opening_hours();
					oh.setClosing_time(arrayJSONOpeningHours.getJSONObject(i).getString("closing_time"));
					oh.setOpening_time(arrayJSONOpeningHours.getJSONObject(i).getString("opening_time"));
					oh.setWeekday(arrayJSONOpeningHours.getJSONObject(i).getInt("weekday"));
					OpenHoursList.add(oh);
				}
				bookings.setOpening_hours(OpenHoursList);
				arrayBookings.add(bookings);
			}
		}
		
		
		
		return arrayBookings;

	}
	
	public Garages goGetLastBooking(OAuthConsumer consumerFirmado, List<Bookings> listaReservas) throws Exception{
		
		// An empty list makes get(-1) throw IndexOutOfBoundsException; otherwise only the last
		// booking is examined.
		Bookings lastbooking = listaReservas.get(listaReservas.size() -1 ); //Ultima reserva	
		Garages eleccion = new Garages();
		int ultimoState = lastbooking.getState();
		// For any other state no request is made and a fresh Garages with no fields set is
		// returned.
		if (ultimoState == 0 || ultimoState == 1) {
			
			String ultimoparking = lastbooking.getGarage();
			// Drops the first 16 characters and the last one: 16 characters followed by '42/'
			// leave '42'; a value shorter than 17 characters throws
			// StringIndexOutOfBoundsException.
			ultimoparking = ultimoparking.substring(16, ultimoparking.length()-1);
			String uriGarage = "https://www.service-host.example/api/v1/garages/"+ultimoparking+"/";
			String params = consumerFirmado.sign("");
			params = params.replace("?", "?format=json&");

			URL urlGarage = new URL(uriGarage + params);

			URLConnection uconn = urlGarage.openConnection();
			uconn.connect();

			BufferedReader ingarage = new BufferedReader(new InputStreamReader(uconn.getInputStream()));

			String inputLineGarage;
			String contenidoGarage = "";

			try {
				while ((inputLineGarage = ingarage.readLine()) != null) {
					contenidoGarage +=inputLineGarage+"\n" ;
				}
			} finally {
				ingarage.close();
			}
			JSONObject objectJsonGarage = new JSONObject(contenidoGarage);

			if (!objectJsonGarage.equals(new JSONObject())) {
				// Ponemos todos los datos
				eleccion.setComments(objectJsonGarage.optString("comments"));
				eleccion.setCreated_at(objectJsonGarage.optLong("created_at"));
				eleccion.setFree_parkings(objectJsonGarage.optInt("free_parkings"));
				eleccion.setHas_pedestrian_door(objectJsonGarage.optBoolean("has_pedestrian_door"));
				eleccion.setId(objectJsonGarage.optInt("id"));
				eleccion.setLegal_address(objectJsonGarage.optString("legal_address"));
				eleccion.setNumber_of_basements(objectJsonGarage.optInt("number_of_basements"));
				eleccion.setNumber_of_parkings(objectJsonGarage.optInt("number_of_parkings"));
				eleccion.setOpened_by_day(objectJsonGarage.optBoolean("opened_by_day"));
				eleccion.setIs_public_parking(objectJsonGarage.optBoolean("is_public_parking"));
				eleccion.setRegistered_parkings(objectJsonGarage.optInt("registered_parkings"));
				eleccion.setResource_uri(objectJsonGarage.optString("resource_uri"));
				eleccion.setUpdated_at(objectJsonGarage.optLong("updated_at"));
				eleccion.setZone(objectJsonGarage.optString("zone"));
				//La foto
				JSONObject photoObject = objectJsonGarage.optJSONObject("photo");
				if (photoObject != null) {
					eleccion.setContent_type(photoObject.optString("content_type"));
					eleccion.setName(photoObject.optString("name"));
					eleccion.setUrl(photoObject.optString("url"));
				}
				List<Doors> doorsList = new ArrayList<Doors>();
				// doors is required and each door needs an integer id, while its flags default to
				// false.
				JSONArray arrayDoors = objectJsonGarage.getJSONArray("doors"); 
				for (int i = 0; i < arrayDoors.length(); i++){
					Doors d = new Doors();
					d.setId(arrayDoors.getJSONObject(i).getInt("id"));
					d.setEntering_door(arrayDoors.getJSONObject(i).optBoolean("entering_door"));
					d.setPedestrian_door(arrayDoors.getJSONObject(i).optBoolean("pedestrian_door"));
					d.setAutomatized(arrayDoors.getJSONObject(i).optBoolean("automatized"));
					// Location is optional; a missing coordinate inside it reads as NaN through
					// optDouble.
					JSONObject doorsLocation = arrayDoors.getJSONObject(i).optJSONObject("location");
					if (doorsLocation != null) {
						d.setLongitude(doorsLocation.optDouble("longitude"));
						d.setLatitude(doorsLocation.optDouble("latitude"));
					}
					doorsList.add(d);
				}
				eleccion.setDoors(doorsList);
			}
			
		}


		return eleccion;

	}
	
}
