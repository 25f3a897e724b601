package com.qualanor.json.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee el objeto JSON que devuelve una URL. La URL ya debe llevar la firma si la necesita.
 * Hace la peticion en el hilo que llama, asi que se usa desde un AsyncTask.
 */
public class ConectorHttpJSON {

	private String url;

	public ConectorHttpJSON(String url) {
		this.url = url;
	}

	/**
	 * Un codigo de error HTTP sale como IOException y un cuerpo que no es un objeto JSON como
	 * JSONException.
	 */
	public JSONObject execute() throws IOException, JSONException {
		return new JSONObject(leer(url));
	}

	/**
	 * El cuerpo de la respuesta como texto. Un codigo de error HTTP sale como IOException.
	 */
	public static String leer(String url) throws IOException {
		URLConnection uconn = new URL(url).openConnection();
		// For HTTP, an error status surfaces as an IOException from getInputStream, before any
		// body is read.
		uconn.connect();

		BufferedReader in = new BufferedReader(new InputStreamReader(uconn.getInputStream(), "UTF-8"));
		String inputLine;
		// An empty body stays "", and new JSONObject("") then throws JSONException in execute.
		String contenido = "";
		// readLine drops line endings and each line gets "\n" back, so "a\r\nb" becomes "a\nb\n".
		while ((inputLine = in.readLine()) != null) {
			contenido += inputLine + "\n";
		}
		in.close();

		return contenido;
	}

}
