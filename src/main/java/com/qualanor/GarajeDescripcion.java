package com.qualanor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.imageshow.DownloadImagesToSDCardGarage;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Opening_hours;
import com.qualanor.json.utils.Parkings;
import com.qualanor.utils.ContextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class GarajeDescripcion extends QualanorBarActivity {
	Garages seleccionado = new Garages();
	TextView direccionPlaza;
	TextView disponibles;
	TextView aperturaTV;
	TextView cierreTV;
	String apertura;
	String salida;
	Button button;
	List<Parkings> horarios = new ArrayList<Parkings>();
	Calendar fecha = new GregorianCalendar();
	/**
	 * These fields are set once, when the activity object is built, so horaActual keeps that
	 * moment and does not advance while the screen stays open.
	 */
	int hora = fecha.get(Calendar.HOUR_OF_DAY);
	int minuto = fecha.get(Calendar.MINUTE);
	int segundo = fecha.get(Calendar.SECOND);
	/**
	 * Fields are not zero-padded, e.g. 9:5:7, yet the handler parses this with "HH:mm:ss".
	 */
	String horaActual = hora + ":" + minuto + ":" + segundo;
	private List<Parkings> horasParking;

	OAuthConsumer consumer;
	ProgressDialog progressDialog;
	ResponseHandler manejador;

	/**
	 * Returns the Calendar value: Sunday = 1 through Saturday = 7. setFirstDayOfWeek has no effect
	 * on that numbering.
	 */
	public static int getDayOfTheWeek(Date d) {
		GregorianCalendar c = new GregorianCalendar();
		// Establecemos que los lunes es el primer día de la semana.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		// Establecemos la fecha contenida en d.
		c.setTime(d);
		// Y obtenemos el número que corresponde al día de la semana
		// (domingo = 1, lunes = 2, ...).
		return c.get(Calendar.DAY_OF_WEEK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_garaje_descripcion);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		direccionPlaza = (TextView) findViewById(R.id.textView2);
		disponibles = (TextView) findViewById(R.id.textView4);
		aperturaTV = (TextView) findViewById(R.id.textView6);
		cierreTV = (TextView) findViewById(R.id.textView8);
		button = (Button) findViewById(R.id.button1);

		consumer = ((JSONApplication) getApplicationContext())
				.getConsumerFirmado();
		manejador = new ResponseHandler();

		seleccionado = ((JSONApplication) getApplication()).getGarageSeleccionado();
		horarios = ((JSONApplication) getApplication()).getHorasParking();
		// If the application state is missing, as after the process is recreated, the app goes
		// back to the splash screen rather than using null fields.
		if (consumer == null || seleccionado == null || horarios == null) {
			Intent i = new Intent(this,SplashScreenActivity.class);
			startActivity(i);
			finish();
		}else{
			runActivity();
		}
	}

	private void runActivity() {
		showProgressDialog("Descargando la descripción de la plaza...");

		// The request runs off the UI thread; its result returns through manejador, which was
		// created on the UI thread in onCreate.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					doGet("https://www.garage-booking.example/api/v1/parkings/",
							consumer, manejador);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = 2;
					manejador.sendMessage(message);
				}
			}
		});
		t.start();

		@SuppressWarnings("unused")
		DownloadImagesToSDCardGarage cargar = new DownloadImagesToSDCardGarage(seleccionado);

		ImageView imgGarage = (ImageView) findViewById(R.id.imageView1);
		new DownloadImageTask(imgGarage).execute("http://www.garage-booking.example"
				+ seleccionado.getUrl());

		direccionPlaza
				.setText(String.valueOf(seleccionado.getLegal_address()));

		if (seleccionado.getFree_parkings() == 0) {
			disponibles
					.setText("No hay plazas disponible en este momento para tu vehículo");
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(GarajeDescripcion.this,
						ReservarPlaza.class);
				startActivity(i);
				finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Runs on a worker thread and blocks on the network, so it must not be called from the UI
	 * thread. Any exception from signing, connecting or parsing reaches the caller before the
	 * handler is messaged.
	 */
	private void doGet(String uri, OAuthConsumer consumer,
			ResponseHandler manejador) throws Exception {
		// The signed string starts with "?", and the first "?" is replaced so that format=json
		// becomes the first query parameter while the signature parameters follow it.
		String params = consumer.sign("");
		params = params.replace("?", "?format=json&");
		params += "&garage_id=" + seleccionado.getId();
		int vehiculoElegido = ((JSONApplication) getApplication())
				.getVehiculoAUsarSize();
		String concatUrl = "&size=" + vehiculoElegido; // Tamaño del vehículo
		params += concatUrl;

		URL url = new URL(uri + params);
		URLConnection uc = url.openConnection();
		uc.connect();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				uc.getInputStream()));
		String inputLine;
		String contenido = "";
		try {
			while ((inputLine = in.readLine()) != null) {
				contenido += inputLine + "\n";
			}
		} finally {
			in.close();
		}

		// A body that is not a JSON object makes this throw, and the caller then sends the failure
		// message.
		JSONObject jsonObj = new JSONObject(contenido);

		// Compares object identity, not content, so for a freshly parsed object this is false and
		// the else branch always runs.
		if (jsonObj.equals(new JSONObject())) {
			// no hubo respuesta

		} else {
			/*
			 * {"meta": {"previous": null, "total_count": 17, "offset": 0,
			 * "limit": 20, "next": null}, "objects": [{"comments": "",
			 * "parking_number": "-432", "opening_hours": [{"closing_time":
			 * "20:59:00", "opening_time": "08:00:00", "weekday": 1},
			 * {"closing_time": "20:59:00", "opening_time": "08:00:00",
			 * "weekday": 2}, {"closing_time": "20:59:00", "opening_time":
			 * "08:00:00", "weekday": 3}, {"closing_time": "20:59:00",
			 * "opening_time": "08:00:00", "weekday": 4}, {"closing_time":
			 * "20:59:00", "opening_time": "08:00:00", "weekday": 5},
			 * {"closing_time": "20:59:00", "opening_time": "08:00:00",
			 * "weekday": 6}, {"closing_time": "20:59:00", "opening_time":
			 * "08:00:00", "weekday": 7}], "photos": [], "is_free": false, "id":
			 * 7, "resource_uri": "/api/v1/parkings/7/", "garage":
			 * "/api/v1/garages/1/"}, ... ]}
			 */
			List<Parkings> arrayBookings = new ArrayList<Parkings>();
			// Each entry must contain "opening_hours" and "photos" arrays, or getJSONArray throws
			// and the whole download is dropped.
			JSONArray arrayJSONBookings = jsonObj.getJSONArray("objects");
			for (int k = 0; k < arrayJSONBookings.length(); k++) {
				Parkings p = new Parkings();
				p.setId(arrayJSONBookings.getJSONObject(k).optInt("id"));
				p.setIs_free(arrayJSONBookings.getJSONObject(k).optBoolean(
						"is_free"));
				p.setComments(arrayJSONBookings.getJSONObject(k).optString(
						"comments"));
				p.setGarage(arrayJSONBookings.getJSONObject(k).optString(
						"garage"));
				p.setParking_number(arrayJSONBookings.getJSONObject(k)
						.optString("parking_number"));

				p.setResources_uri(arrayJSONBookings.getJSONObject(k)
						.optString("resource_uri"));

				List<Opening_hours> OpenHoursList = new ArrayList<Opening_hours>();
				JSONArray arrayJSONOpeningHours = arrayJSONBookings
						.getJSONObject(k).getJSONArray("opening_hours");
				for (int i = 0; i < arrayJSONOpeningHours.length(); i++) {
					Opening_hours oh = new Opening_hours();
					oh.setClosing_time(arrayJSONOpeningHours.getJSONObject(i)
							.getString("closing_time"));

					oh.setOpening_time(arrayJSONOpeningHours.getJSONObject(i)
							.getString("opening_time"));

					oh.setWeekday(arrayJSONOpeningHours.getJSONObject(i)
							.getInt("weekday"));
					
					OpenHoursList.add(oh);
				}

				p.setOpening_hours(OpenHoursList);

				JSONArray arrayJSONPhotos = arrayJSONBookings.getJSONObject(k)
						.getJSONArray("photos");
				List<String> stringPhotosList = new ArrayList<String>();
				for (int i = 0; i < arrayJSONPhotos.length(); i++) {
					JSONObject objectPhoto = arrayJSONPhotos.getJSONObject(i)
							.getJSONObject("photo");
					stringPhotosList.add(objectPhoto.getString("url"));
				}
				p.setPhotosList(stringPhotosList);

				arrayBookings.add(p);
			}// for (int k = 0; k < arrayJSONBookings.length(); k++)
			// The handler works on this garage's parkings as just downloaded.
			horasParking = arrayBookings;
		}
		// what = 1 and arg1 = 1 send the handler down its success path, the only path this method
		// triggers; the caller sends arg1 = 2 when it throws.
		Message message = Message.obtain();
		message.what = 1;
		message.arg1 = 1;

		manejador.sendMessage(message);

	}

	@Override
	protected void whereBackAction() {
		Intent mainIntent = new Intent().setClass(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and is able to touch the
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	public class ResponseHandler extends Handler {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					ContextUtils.dismissProgressDialog();

					// Turns Calendar numbering into Monday = 1 … Sunday = 7 to match the server
					// weekday. Sunday: 1 becomes 8, then 7. Monday: 2 becomes 1.
					int diaActual = getDayOfTheWeek(new Date());

					if ((diaActual - 1) == 0) {
						diaActual = 8; // para que empiece en lunes y no domingo
					}

					diaActual -= 1;
					String horarioMaximoParking = "00:00:00";
					String horarioMinimoParking = "23:59:59";
					Boolean enable = false;
					for (Parkings p : horasParking) {
						String completo = "/api/v1/garages/" + seleccionado.getId() + "/"; 
						// A parking counts only when its garage URI matches the selected garage,
						// it is free, and the garage reports free spaces.
						if (p.getGarage().equals(completo) && p.is_free
								&& seleccionado.getFree_parkings() > 0) {
							for (Opening_hours oh : p.getOpening_hours()) {
								if (diaActual == oh.getWeekday()) {
									DateTimeFormatter df = DateTimeFormat
											.forPattern("HH:mm:ss");
									DateTime ac = df.parseLocalTime(
											oh.getClosing_time())
											.toDateTimeToday();

									DateTime lim = df.parseLocalTime(
											horarioMaximoParking)
											.toDateTimeToday();
									DateTime nowHour = df.parseLocalTime(
											horaActual).toDateTimeToday();
									// la hora actual es anterior al cierre
									if (nowHour.isBefore(ac)) {
										// la hora límite registrada no es
										// posterior a la hora en la que cierra
										if (lim.isBefore(ac) || lim.isEqual(ac)) {
											// tomo la hora de apertura a ver si
											// es menor que la hora de mínima
											// apertura
											DateTime horaInicio = df
													.parseLocalTime(
															oh.getOpening_time())
													.toDateTimeToday();
											DateTime horarioMinimo = df
													.parseLocalTime(
															horarioMinimoParking)
													.toDateTimeToday();
											// Keeps the earliest opening among today's slots that
											// have not closed yet. The last slot accepted decides
											// which parking is stored as selected.
											if (horaInicio
													.isBefore(horarioMinimo)) {
												// si cumple, esta apertura pasa
												// a ser la mínima registrada
												horarioMaximoParking = oh
														.getClosing_time();
												horarioMinimoParking = oh
														.getOpening_time();

												((JSONApplication) getApplicationContext())
														.setParkingSeleccionado(p);
												((JSONApplication) getApplicationContext())
														.setIdParkingSeleccionado(p
																.getResources_uri());
												enable = true;
												button.setEnabled(true);

											}
											
										}
									}

								}
							}// for (Opening_hours oh : p.getOpening_hours())
							// Uses == on strings, so this only holds while the variables still
							// refer to the initial literals, which means no slot was accepted.
							if (horarioMinimoParking == "23:59:59"
									|| horarioMaximoParking == "00:00:00") {
								apertura = "---";
								salida = "---";
							}else{
								apertura = horarioMinimoParking;
								salida = horarioMaximoParking;
							}

						}

					}// recorro horasParking
					DateTimeFormatter df = DateTimeFormat
							.forPattern("HH:mm:ss");
					// lim here holds the earliest opening found. While it is still "23:59:59", the
					// comparison below hides the button.
					DateTime lim = df.parseLocalTime(horarioMinimoParking)
							.toDateTimeToday();
					DateTime nowHour = df.parseLocalTime(horaActual)
							.toDateTimeToday();
					// aquí lo que quiero es varios casos. si no está disponible,
					// si está disponible ahora, si lo estará pronto, si no lo
					// estará en todo su día

					if (!enable) {
						button.setEnabled(false);
						apertura = "---";
						salida = "---";
						disponibles
								.setText("No hay plazas disponible para tu vehículo en este momento");
						aperturaTV.setText(String.valueOf(apertura));
						cierreTV.setText(String.valueOf(salida));
					} else {
						disponibles
								.setText("Hay plazas disponibles para tu vehículo, comprueba el horario");
						aperturaTV.setText(String.valueOf(apertura));
						cierreTV.setText(String.valueOf(salida));
					}
					// Overrides the availability text when the parking is enabled but the current
					// time is at or before the earliest opening.
					if (enable && !nowHour.isAfter(lim)) {
						disponibles
								.setText("Pronto hay plazas disponibles para tu vehículo, comprueba el horario");
						aperturaTV.setText(String.valueOf(apertura));
						cierreTV.setText(String.valueOf(salida));
					}

					// Hides the button until the opening time has passed. After that it is enabled
					// even if enable is false.
					if (!lim.isBefore(nowHour)) {
						button.setVisibility(View.GONE);
					} else {
						button.setEnabled(true);
						button.setVisibility(View.VISIBLE);

					}

				}// if (msg.arg1 == 1)
				else { // no se han podido recuperar los horarios
					// Reached when the download throws: the caller sends what = 1 and arg1 = 2.
					if (msg.arg2 == 0) {
						// no ha ido la petición de los horarios, se lo
						// indicamos al user
						ContextUtils.dismissProgressDialog();
						Toast.makeText(
								getApplicationContext(),
								"No se han podido recuperar los horarios de nuestro sistema",
								Toast.LENGTH_LONG).show();
						button.setEnabled(false);
					}

				}
			}
			super.handleMessage(msg);
		}
	}
}
