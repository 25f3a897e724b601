/*
 * Downloads the list of promotions on a background thread and shows one row per promotion once it
 * arrives. Tapping a row sends a signed request to take that promotion. Both background jobs post
 * a Message to one handler that runs on the main thread: what 1 for the list download, and what 2
 * for a take request, which carries the HTTP code and, on 202, the user's new free-minute balance.
 * On success the handler writes that balance into the application's Me object so other screens see
 * it.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.cardlistview.BaseInflaterAdapter;
import com.qualanor.cardlistview.IAdapterViewInflater;
import com.qualanor.comm.HeadersCommunicators;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Promotions;
import com.qualanor.utils.ContextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Promociones activas. Al pulsar una se pide al servidor; las que necesitan un pago no se pueden
 * conseguir desde aquí.
 */
public class RegisterPromotions extends QualanorBarActivity {

	OAuthConsumer consumer;
	ListView lista;
	/**
	 * The list starts empty and doGet replaces it as a whole. The adapter is built on it only
	 * after a successful download, so tap positions index the same list the rows show.
	 */
	List<Promotions> promociones = new ArrayList<Promotions>();
	final ResponseHandler manejador = new ResponseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_promotions);

		consumer = ((JSONApplication) getApplication()).getConsumerFirmado();
		lista = (ListView) findViewById(R.id.listView1);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Promotions promocion = promociones.get(position);
				showProgressDialog("Solicitando la promoción...");
				new Thread(new Runnable() {
					public void run() {
						try {
							// doPostTake sends its own message for any HTTP answer. This catch
							// sends arg1 0 for anything thrown, such as a network error or an
							// unreadable 202 body, and the handler shows the generic failure text
							// for it.
							doPostTake(promocion);
						} catch (Exception e) {
							e.printStackTrace();
							Message message = Message.obtain();
							message.what = 2;
							message.arg1 = 0;
							manejador.sendMessage(message);
						}
					}
				}).start();
			}
		});

		showProgressDialog("Descargando las promociones...");
		new Thread(new Runnable() {
			public void run() {
				Message message = Message.obtain();
				message.what = 1;
				try {
					doGet();
					message.arg1 = 1;
				} catch (Exception e) {
					e.printStackTrace();
					message.arg1 = 2;
				}
				manejador.sendMessage(message);
			}
		}).start();
	}

	/**
	 * The list is built in a local variable and assigned only after every item has parsed, so a
	 * failure midway leaves promociones unchanged and the handler gets arg1 2.
	 */
	private void doGet() throws Exception {
		String contenido = HeadersCommunicators.connectUrlGet(
				"https://www.parking-app.example/api/v1/promotions/", consumer);
		JSONArray arrayPromociones = new JSONObject(contenido).getJSONArray("objects");
		List<Promotions> leidas = new ArrayList<Promotions>();
		for (int k = 0; k < arrayPromociones.length(); k++) {
			Promotions p = new Promotions();
			p.parseData(arrayPromociones.getJSONObject(k));
			leidas.add(p);
		}
		promociones = leidas;
	}

	/**
	 * 202 trae el nuevo saldo de minutos gratis del usuario; 402 es una promoción de pago.
	 */
	private void doPostTake(Promotions promocion) throws Exception {
		HttpURLConnection urlConnection = postFirmado(
				"https://www.parking-app.example/api/v1/promotions/" + promocion.getId() + "/take/",
				consumer, null);
		Message message = Message.obtain();
		message.what = 2;
		message.arg1 = urlConnection.getResponseCode();
		if (message.arg1 == 202) {
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// The \A delimiter matches only the start of input, so next() returns the whole body
			// as one token.
			String inputStreamString = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// arg2 carries the balance as an int. For example, a body with free_minutes 30 makes
			// the toast say "30 minutos gratis".
			message.arg2 = new JSONObject(inputStreamString).getInt("free_minutes");
		}
		urlConnection.disconnect();
		manejador.sendMessage(message);
	}

	/**
	 * Una fila por promoción: nombre, descripción y minutos que regala.
	 */
	class PromotionInflater implements IAdapterViewInflater<Promotions> {
		@Override
		public View inflate(BaseInflaterAdapter<Promotions> adapter, int position,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_promotion, parent, false);
			}
			// The position comes from the adapter built on promociones, the same list the click
			// listener indexes.
			Promotions promocion = (Promotions) adapter.getItem(position);
			((TextView) convertView.findViewById(R.id.textView1)).setText(promocion.getName());
			((TextView) convertView.findViewById(R.id.textView2)).setText(promocion.getDescription());
			((TextView) convertView.findViewById(R.id.textView3)).setText(
					promocion.getFree_minutes() + " minutos gratis");
			return convertView;
		}
	}

	/**
	 * what 1: lista descargada (arg1 1) o no (arg1 2). what 2: respuesta al pedir una promoción,
	 * con el código HTTP en arg1 (0 si no hubo respuesta) y el nuevo saldo en arg2.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first because both kinds of message follow a shown progress
			// dialog.
			ContextUtils.dismissProgressDialog();
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					lista.setAdapter(new BaseInflaterAdapter<Promotions>(promociones,
							new PromotionInflater()));
				} else {
					Toast.makeText(getApplicationContext(),
							"No se han podido recuperar las promociones de nuestro sistema",
							Toast.LENGTH_LONG).show();
				}
			} else if (msg.what == 2) {
				if (msg.arg1 == 202) {
					Me me = ((JSONApplication) getApplication()).getMe();
					// The value from arg2 replaces the stored free minutes rather than being added
					// to them, and the updated Me is stored back in the application.
					me.setFree_minutes(msg.arg2);
					((JSONApplication) getApplication()).setMe(me);
					Toast.makeText(getApplicationContext(),
							"Promoción conseguida, ahora dispones de " + msg.arg2 + " minutos gratis",
							Toast.LENGTH_LONG).show();
				} else if (msg.arg1 == 402) {
					// 402 marks a promotion that needs a payment. Any other code, including 0 from
					// a thrown error, falls through to the generic message.
					Toast.makeText(getApplicationContext(),
							"Esta promoción necesita un pago y no se puede conseguir desde aquí",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							"No se ha podido conseguir la promoción, prueba en otro momento",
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
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
