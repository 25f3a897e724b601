/*
 * Loads one garage on a background thread, shows its address and builds an open button for each of
 * its doors. Pressing a button sends a signed POST that asks the server to open that door. Both
 * background jobs report to the single handler through a Message, with what 1 for the garage
 * download and what 2 for a door request, so every change to the screen happens on the main
 * thread. The garage field is set only when the download succeeds, and the door buttons exist only
 * after that.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.comm.HeadersCommunicators;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Doors;
import com.qualanor.json.utils.Garages;
import com.qualanor.utils.ContextUtils;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;

import org.json.JSONObject;

/**
 * Garaje en el que vive el usuario (neighbour_of): su dirección y un botón por puerta para
 * abrirla.
 */
public class GarageOwnerActivity extends QualanorBarActivity {

	/**
	 * The signed consumer comes from the application in onCreate and is shared by the garage
	 * download and every door request.
	 */
	OAuthConsumer consumer;
	Garages garaje;
	TextView direccion;
	TextView estado;
	LinearLayout puertas;
	final ResponseHandler manejador = new ResponseHandler();

	String frasePuerta = "La puerta se está abriendo";
	String fraseFallo = "En este momento no hemos podido abrir la puerta, espera unos minutos y vuelve a intentarlo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.garage_owner);

		direccion = (TextView) findViewById(R.id.textView1);
		estado = (TextView) findViewById(R.id.textView2);
		puertas = (LinearLayout) findViewById(R.id.linearLayout1);
		consumer = ((JSONApplication) getApplication()).getConsumerFirmado();
		// MainActivity pasa el id del garaje (un Integer de neighbour_of) en el extra "id"
		final String idGaraje = String.valueOf(getIntent().getSerializableExtra("id"));

		// The dialog stays up until the handler dismisses it, whether the download succeeds or
		// fails.
		showProgressDialog("Descargando los datos del garaje...");
		new Thread(new Runnable() {
			public void run() {
				Message message = Message.obtain();
				message.what = 1;
				try {
					Garages g = new Garages();
					g.parseDataGarage(new JSONObject(HeadersCommunicators.connectUrlGet(
							"https://www.parking-app.example/api/v1/garages/" + idGaraje + "/",
							consumer)));
					// Success is arg1 1 with the parsed garage in obj. Any failure while fetching
					// or parsing leaves arg1 2 and no object, so the handler only shows an error
					// text.
					message.arg1 = 1;
					message.obj = g;
				} catch (Exception e) {
					e.printStackTrace();
					message.arg1 = 2;
				}
				manejador.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Un botón por puerta, con su tipo: entrada o salida, de coches o de peatones.
	 */
	private void mostrarPuertas() {
		direccion.setText(garaje.getLegal_address());
		for (final Doors puerta : garaje.getDoors()) {
			// The text combines the two door flags. For example, an entering pedestrian door reads
			// "Abrir puerta de entrada de peatones".
			Button boton = new Button(this);
			boton.setText("Abrir puerta de " + (puerta.isEntering_door() ? "entrada" : "salida")
					+ (puerta.isPedestrian_door() ? " de peatones" : " de coches"));
			boton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button captures its own door through the final loop variable, so it
					// opens that door's id.
					abrirPuerta(puerta.getId());
				}
			});
			puertas.addView(boton);
		}
	}

	private void abrirPuerta(final int idPuerta) {
		showProgressDialog("Estamos contactando con el servidor, para abrir la puerta por favor espere....");
		new Thread(new Runnable() {
			public void run() {
				Message message = Message.obtain();
				message.what = 2;
				try {
					HttpURLConnection urlConnection = postFirmado(
							"https://www.parking-app.example/api/v1/doors/" + idPuerta + "/open/",
							consumer, null);
					// The handler treats only 202 as opened. If the request throws, arg1 keeps the
					// 0 that Message.obtain gives, and the handler shows the failure text.
					message.arg1 = urlConnection.getResponseCode();
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				manejador.sendMessage(message);
			}
		}).start();
	}

	/**
	 * what 1: garaje descargado (arg1 1) o no (arg1 2). what 2: respuesta al abrir una puerta,
	 * 202 si se abre.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before branching because both kinds of message are sent
			// after a progress dialog was shown.
			ContextUtils.dismissProgressDialog();
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					garaje = (Garages) msg.obj;
					mostrarPuertas();
				} else {
					estado.setText("No se han podido recuperar los datos del garaje");
				}
			} else if (msg.what == 2) {
				if (msg.arg1 == 202) {
					estado.setText(frasePuerta);
				} else {
					estado.setText(fraseFallo);
				}
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		whereBackAction();
	}

	@Override
	protected void whereBackAction() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
