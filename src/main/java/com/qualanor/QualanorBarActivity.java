package com.qualanor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.qualanor.utils.ContextUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

/**
 * Pantalla con la flecha de volver en la barra de acción. Cada pantalla decide a dónde
 * lleva esa flecha en whereBackAction().
 */
public abstract class QualanorBarActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow goes wherever the subclass decides, not to a declared parent activity.
			whereBackAction();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lo que hace la flecha de volver de la barra de acción.
	 */
	protected abstract void whereBackAction();

	/**
	 * Se cierra con ContextUtils.dismissProgressDialog().
	 */
	protected void showProgressDialog(String mensaje) {
		ContextUtils.showProgressDialog(this, mensaje);
	}

	/**
	 * POST firmado como en ReservaConfirmadaMando: los parámetros OAuth firmados van en la
	 * cabecera Authorization. Devuelve la conexión ya enviada para leer el código y la respuesta.
	 * cuerpo puede ser null si la petición no lleva cuerpo.
	 */
	protected HttpURLConnection postFirmado(String uri, OAuthConsumer consumer, String cuerpo)
			throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri).openConnection();
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");

		// "?a=1&b=2" pasa a ser "OAuth a=1,b=2"
		String valoresConsumer = consumer.sign("");
		// substring(1) drops the leading "?" from the signed query.
		String[] headerParams = valoresConsumer.substring(1, valoresConsumer.length()).split("&");
		String enchufamelo = "OAuth ";
		for (int i = 0; i < headerParams.length; i++) {
			String[] valores = headerParams[i].split("=");
			enchufamelo = enchufamelo + valores[0] + "=" + valores[1] + ",";
		}
		// Drops the trailing comma left by the loop.
		enchufamelo = enchufamelo.substring(0, enchufamelo.length() - 1);
		// Must be set before connect(); request headers can't be changed once connected.
		urlConnection.setRequestProperty("Authorization", enchufamelo);

		urlConnection.setDoOutput(true);
		urlConnection.connect();

		// The stream is opened and closed even without a body, so the POST is sent with an empty
		// body.
		DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		if (cuerpo != null) {
			wr.write(cuerpo.getBytes("UTF-8"));
		}
		wr.flush();
		wr.close();
		// The caller reads the response code and must disconnect.
		return urlConnection;
	}
}
