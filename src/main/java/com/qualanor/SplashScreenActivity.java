package com.qualanor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualanor.activity.LoginActivity;
import com.qualanor.comm.Comunicator;
import com.qualanor.comm.HeadersCommunicators;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.application.requestAPI;
import com.qualanor.json.utils.AyuntamientoParkings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Parkings;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de inicio. Con las credenciales guardadas carga el usuario, el cliente, su reserva
 * actual con su garaje y su plaza, las plazas y los parkings municipales, y pasa al mapa. Sin
 * credenciales, o si el servidor las rechaza, pasa al login.
 */
public class SplashScreenActivity extends Activity {

	static final String API = "https://www.parking-app.example/api/v1/";

	final ResponseHandler manejador = new ResponseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		SharedPreferences prefs = getSharedPreferences("Qualanor", MODE_PRIVATE);
		String consumerKey = prefs.getString("consumer_key", null);
		String consumerSecret = prefs.getString("consumer_secret", null);
		String token = prefs.getString("token", null);
		String tokenSecret = prefs.getString("token_secret", null);

		// All four keys are needed to rebuild the consumer; any one missing means login.
		if (consumerKey == null || consumerSecret == null || token == null || tokenSecret == null) {
			irA(LoginActivity.class);
			return;
		}

		// Stored before the download, so later screens sign with this same consumer.
		final OAuthConsumer consumer = Comunicator.crearConsumer(consumerKey, consumerSecret, token, tokenSecret);
		((JSONApplication) getApplication()).setConsumerFirmado(consumer);

		new Thread(new Runnable() {
			public void run() {
				Message message = Message.obtain();
				message.what = 1;
				try {
					cargarDatos(consumer);
					message.arg1 = 1; // OK
				} catch (Exception e) {
					e.printStackTrace();
					message.arg1 = 2; // credenciales rechazadas o fallo
				}
				manejador.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Se ejecuta fuera del hilo principal. Cualquier fallo (401 incluido) lanza una excepción.
	 */
	private void cargarDatos(OAuthConsumer consumer) throws Exception {
		JSONApplication app = (JSONApplication) getApplication();
		requestAPI api = new requestAPI();

		// Usuario
		Me me = new Me();
		me.parseDataMe(new JSONObject(HeadersCommunicators.connectUrlGet(API + "me/", consumer)));

		// Cliente con sus reservas, vehículos y líneas de facturación
		Clients client = new Clients();
		client.parseDataClients(new JSONObject(HeadersCommunicators.connectUrlGet(
				API + "clients/" + me.getId() + "/", consumer)));

		// Reserva actual con su garaje
		List<Bookings> reservas = client.getListBookings();
		Bookings ultima = null;
		Boolean alquilado = false;
		if (!reservas.isEmpty()) {
			// The last booking in the client's list is taken as the current one.
			ultima = reservas.get(reservas.size() - 1);
			app.setBookingNow(ultima);
			// States 0 and 1 count as rented; only then are the garage and the booked parking
			// looked up.
			if (ultima.getState() == 0 || ultima.getState() == 1) {
				alquilado = true;
				app.setGarageSeleccionado(api.goGetLastBooking(consumer, reservas));
			}
		}

		// Plazas, y la de la reserva actual
		List<Parkings> plazas = api.doGetParkings(consumer);
		app.setHorasParking(plazas);
		if (alquilado) {
			// No break: if several parkings match, the last one stays selected.
			for (Parkings p : plazas) {
				// La reserva trae la plaza como "/api/v1/parkings/7/"; doGetParkings no lee resource_uri
				if (("/api/v1/parkings/" + p.getId() + "/").equals(ultima.getParking())) {
					p.setResources_uri(ultima.getParking());
					app.setParkingSeleccionado(p);
					app.setIdParkingSeleccionado(ultima.getParking());
				}
			}
		}

		// Parkings municipales
		List<AyuntamientoParkings> municipales = new ArrayList<AyuntamientoParkings>();
		JSONArray arrayMunicipales = new JSONObject(HeadersCommunicators.connectUrlGet(
				API + "city_parkings/", consumer)).getJSONArray("objects");
		for (int k = 0; k < arrayMunicipales.length(); k++) {
			AyuntamientoParkings parkAyu = new AyuntamientoParkings();
			parkAyu.parseDataAyuntamiento(arrayMunicipales.getJSONObject(k));
			municipales.add(parkAyu);
		}
		app.setParkingsAyuntamiento(municipales);

		// Me, client and alquilado are stored only after every request succeeded; the booking,
		// parkings and city parkings set above may remain from a run that fails later.
		app.setMe(me);
		app.setClient(client);
		app.setAlquiladoYa(alquilado);
		// El mapa descarga los garajes la primera vez que se abre
		app.setFirstOpen(true);
		app.setFirstChoice(true);
	}

	private void irA(Class<?> pantalla) {
		Intent mainIntent = new Intent().setClass(this, pantalla);
		startActivity(mainIntent);
		finish();
	}

	@SuppressLint("HandlerLeak")
	public class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					// MainActivity is reached only after cargarDatos completed.
					irA(MainActivity.class);
				} else {
					// Any failure, not only rejected credentials, leads to login; the saved keys
					// stay in the preferences.
					irA(LoginActivity.class);
				}
			}
			super.handleMessage(msg);
		}
	}
}
