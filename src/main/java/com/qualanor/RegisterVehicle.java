/*
 * Collects a plate, a model and a size choice, then sends them as JSON in a signed POST on a
 * background thread. The result reaches the main thread as a Message to the handler, with arg1 1
 * for a 201 answer and arg1 2 for any other code or an exception. On success the app restarts
 * through SplashScreenActivity so the stored client includes the new vehicle. On failure the form
 * stays open for another try.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.qualanor.json.application.JSONApplication;
import com.qualanor.utils.ContextUtils;
import com.qualanor.utils.ValidationUtils;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;

import org.json.JSONObject;

/**
 * Alta de un vehículo del cliente: matrícula, modelo y tamaño.
 */
public class RegisterVehicle extends QualanorBarActivity {

	EditText matricula;
	EditText modelo;
	Spinner tamano;
	final ResponseHandler manejador = new ResponseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_vehicle);

		matricula = (EditText) findViewById(R.id.editText1);
		modelo = (EditText) findViewById(R.id.editText2);
		tamano = (Spinner) findViewById(R.id.spinner1);
		// La posición es el tamaño que espera el servidor: 0 pequeño, 1 mediano, 2 grande
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new String[] { "Pequeño", "Mediano", "Grande" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tamano.setAdapter(adapter);

		Button buttonGuardar = (Button) findViewById(R.id.button1);
		buttonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both texts are trimmed, so a plate made only of spaces counts as empty.
				final String matriculaString = matricula.getText().toString().trim();
				final String modeloString = modelo.getText().toString().trim();
				final int size = tamano.getSelectedItemPosition();

				// When the check reports the plate as empty, the click ends here with no dialog
				// and no request. The model is not checked and may be sent empty.
				if (ValidationUtils.checkEmptyInput(RegisterVehicle.this, matriculaString,
						matricula, "La matrícula no puede estar vacía")) {
					return;
				}

				showProgressDialog("Registrando tu vehículo...");
				final OAuthConsumer consumer = ((JSONApplication) getApplication())
						.getConsumerFirmado();
				// The three values are final copies taken on the main thread, so the worker never
				// reads the views.
				new Thread(new Runnable() {
					public void run() {
						try {
							doPost(consumer, matriculaString, modeloString, size);
						} catch (Exception e) {
							e.printStackTrace();
							Message message = Message.obtain();
							message.what = 1;
							message.arg1 = 2;
							manejador.sendMessage(message);
						}
					}
				}).start();
			}
		});
	}

	private void doPost(OAuthConsumer consumer, String matriculaString,
			String modeloString, int size) throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("number_plate", matriculaString);
		jsonObj.put("vehicle_model", modeloString);
		// size is sent as a JSON number. For example, choosing "Grande" puts "size": 2 in the
		// body.
		jsonObj.put("size", size);

		HttpURLConnection urlConnection = postFirmado(
				"https://www.parking-app.example/api/v1/vehicles/", consumer, jsonObj.toString());

		Message message = Message.obtain();
		message.what = 1;
		// Only 201 counts as created. Every other code becomes arg1 2, the same value the caller's
		// catch sends, so both kinds of failure show one message.
		if (urlConnection.getResponseCode() == 201) {
			message.arg1 = 1;
		} else {
			message.arg1 = 2;
		}
		urlConnection.disconnect();
		manejador.sendMessage(message);
	}

	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The dialog is dismissed inside the what 1 branch, which is the only kind of
				// message this screen sends.
				ContextUtils.dismissProgressDialog();
				if (msg.arg1 == 1) {
					Toast.makeText(getApplicationContext(), "Tu vehículo se ha registrado",
							Toast.LENGTH_LONG).show();
					// El inicio carga el cliente con el vehículo nuevo, los parkings municipales y
					// el estado de la reserva, como tras iniciar sesión
					Intent i = new Intent(RegisterVehicle.this, SplashScreenActivity.class);
					startActivity(i);
					// Finishing keeps this form off the back stack once the vehicle exists.
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"No se ha podido registrar tu vehículo, prueba en otro momento",
							Toast.LENGTH_LONG).show();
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
		// The back key and the action bar arrow both leave the form for MainActivity without
		// saving anything.
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
