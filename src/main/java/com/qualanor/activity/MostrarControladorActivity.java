package com.qualanor.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.qualanor.QualanorBarActivity;
import com.qualanor.R;
import com.qualanor.json.application.JSONApplication;

/**
 * Muestra el código de la reserva en curso para enseñarlo en el garaje. ReservaConfirmada la abre
 * sin extras: el código es el de la reserva guardada en la aplicación.
 */
public class MostrarControladorActivity extends QualanorBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mostrar_controlador);

		TextView codigo = (TextView) findViewById(R.id.textView2);
		// Requires a booking stored in the application; SplashScreenActivity stores one only when
		// the client has bookings.
		codigo.setText(((JSONApplication) getApplication()).getBookingNow().getCode());
	}

	@Override
	protected void whereBackAction() {
		finish();
	}
}
