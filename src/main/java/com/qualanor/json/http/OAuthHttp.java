package com.qualanor.json.http;

import oauth.signpost.OAuthConsumer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class OAuthHttp {
	
	
	/* 	Prepara una petición POST con la clave del consumidor en la cabecera.
	*/
	
	
	public OAuthHttp(String uri, OAuthConsumer consumer) {
		
		HttpPost httpPost = new HttpPost(uri);
		// The header carries only the consumer key and no OAuth signature.
		httpPost.setHeader("consumerKey", consumer.getConsumerKey());
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			
		
	}
	

}
