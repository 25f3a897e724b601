package com.qualanor.comm;

import com.qualanor.json.http.ConectorHttpJSON;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Peticiones firmadas con OAuth contra la API.
 */
public class HeadersCommunicators {

	/**
	 * GET firmado: la firma va en la query, con format=json delante. Devuelve el cuerpo como
	 * texto. Un codigo de error HTTP (p. ej. 401 con una firma mala) sale como IOException.
	 */
	public static String connectUrlGet(String url, OAuthConsumer consumer)
			throws OAuthMessageSignerException, OAuthExpectationFailedException,
			OAuthCommunicationException, IOException {

		// sign("") devuelve solo la query firmada, empezando por "?"
		String params = consumer.sign("");
		// format=json is added after signing, so it is not among the signed parameters.
		// "?oauth_token=t&..." becomes "?format=json&oauth_token=t&...".
		params = params.replace("?", "?format=json&");

		return ConectorHttpJSON.leer(url + params);
	}

}
