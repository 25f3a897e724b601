package com.qualanor.comm;

import android.content.SharedPreferences;

import com.qualanor.json.application.JSONApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.PlainTextMessageSigner;

import org.json.JSONObject;

/**
 * Cambia el correo y la contraseña del usuario por sus credenciales OAuth, las guarda en las
 * preferencias y deja el consumer firmado en la aplicacion. Quien lo usa decide que hacer despues
 * (execAction) y que hacer si falla (onError). La red se usa en el hilo que llama.
 */
public abstract class Comunicator {

	public static final String URL_API_TOKEN = "https://www.parking-app.example/api/v1/api_token/";

	/**
	 * Se llama con el consumer ya firmado y guardado en la aplicacion.
	 */
	protected abstract void execAction(OAuthConsumer consumer);

	/**
	 * Se llama si falla la red, el servidor no responde 200 o la respuesta no trae las cuatro
	 * claves. En ese caso no se llama a execAction.
	 */
	protected abstract void onError();

	/**
	 * Blocks on the network, so it must not run on the main thread. Each call ends in either
	 * onError or execAction, never both.
	 */
	public void initialize(String email, String password, SharedPreferences prefs, JSONApplication app) {
		OAuthConsumer consumer;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("email", email);
			jsonObj.put("password", password);

			HttpURLConnection connection = (HttpURLConnection) new URL(URL_API_TOKEN).openConnection();
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.connect();

			// The email and password go only in the JSON body, as UTF-8.
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			osw.write(jsonObj.toString());
			osw.flush();
			osw.close();

			// 401 credenciales incorrectas, 400 peticion mal formada
			if (connection.getResponseCode() != 200) {
				onError();
				return;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String inputLine;
			String contenido = "";
			while ((inputLine = in.readLine()) != null) {
				// Each line gets its "\n" back; JSONObject ignores it.
				contenido += inputLine + "\n";
			}
			in.close();

			JSONObject credenciales = new JSONObject(contenido);
			// A missing key throws JSONException, which ends in onError before anything is saved.
			String consumerKey = credenciales.getString("consumer_key");
			String consumerSecret = credenciales.getString("consumer_secret");
			String token = credenciales.getString("token");
			String tokenSecret = credenciales.getString("token_secret");

			// SplashScreenActivity rehace el consumer con estas cuatro claves
			prefs.edit()
					.putString("consumer_key", consumerKey)
					.putString("consumer_secret", consumerSecret)
					.putString("token", token)
					.putString("token_secret", tokenSecret)
					.commit();

			// The keys are already saved at this point, so they persist even if execAction fails.
			consumer = crearConsumer(consumerKey, consumerSecret, token, tokenSecret);
		} catch (Exception e) {
			e.printStackTrace();
			onError();
			return;
		}

		// Outside the try: an exception from execAction reaches the caller instead of turning into
		// onError.
		app.setConsumerFirmado(consumer);
		execAction(consumer);
	}

	/**
	 * El consumer con las cuatro claves guardadas. PLAINTEXT: el codigo firma "" y HMAC no puede
	 * firmar una URL vacia.
	 */
	public static OAuthConsumer crearConsumer(String consumerKey, String consumerSecret, String token,
			String tokenSecret) {
		OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		consumer.setMessageSigner(new PlainTextMessageSigner());
		consumer.setTokenWithSecret(token, tokenSecret);
		return consumer;
	}

}
