/*
 * Screen for an active parking booking. It loads the selected parking, garage, signed OAuth
 * consumer, booking and parking id from the JSONApplication object, and sends the user back to the
 * splash screen if any of them is null. Otherwise it shows today's closing time, the space number
 * and the garage address. It wires buttons that open a door or finish the booking. Each network
 * request runs on its own thread and reports back through a Message with what = 1 and an arg1 code
 * (1 invoice ready, 2 finish failed, 3 door opening, 4 door failed). ResponseHandler receives that
 * Message on the UI thread, closes the shared progressDialog and shows the outcome.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.imageshow.Images;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Doors;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Opening_hours;
import com.qualanor.json.utils.Parkings;
import com.qualanor.json.utils.Ticket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Scanner;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onCreate, onCreateOptionsMenu, onBackPressed and onOptionsItemSelected are Android
 * callbacks. The other methods are called from the button listeners and from ResponseHandler.
 */
public class ReservaConfirmadaMando extends ActionBarActivity {
	String IdparkingSeleccionado;
	Parkings parkingSeleccionado;
	Garages garageSeleccionado;
	/**
	 * The handler is created when the activity is instantiated, which is on the main thread.
	 * Messages sent to it from worker threads are therefore handled on the UI thread, where
	 * dialogs can be touched.
	 */
	final ResponseHandler manejador = new ResponseHandler();
	OAuthConsumer consumer;
	/**
	 * Filled by ResponseHandler from the application's stored ticket when a finish request reports
	 * arg1 = 1.
	 */
	Ticket factura;
	/**
	 * Kept so that ResponseHandler can build its invoice Dialog against this activity.
	 */
	final Context context = this;
	/**
	 * Holds only the most recently shown dialog. dismissProgressDialog needs showProgressDialog to
	 * have run first, because the field stays null until then.
	 */
	ProgressDialog progressDialog;
	Bookings reserva;
	/**
	 * Both this field and me are loaded only when the invoice dialog's OK button is pressed.
	 */
	Clients yo;
	Me me;

	/** Al pulsar atras 2 veces se sale */
	private boolean doubleBackToExitPressedOnce = false;

	/** Mensajes con las peticiones */
	Message message = Message.obtain();

	/** Frases de los diálogos */
	String fraseContactoServer = "Estamos contactando con el servidor, por favor espere....";
	/**
	 * Shown by openDoor while the door request is in flight.
	 */
	String fraseContactoPuerta = "Estamos contactando con el servidor, para abrir la puerta por favor espere....";
	/**
	 * Shown after the door request returns 202, then closed by waitAndClose.
	 */
	String frasePuerta = "La puerta se está abriendo";
	String fraseFallo = "En este momento hemos tenido un problema con el sensor de la puerta, espera unos minutos y vuelve a intentarlo, en caso de tener algun problema ponte en contacto con nuestro servicio técnico dandole al telefono de arriba a la derecha.Gracias por tu comprensión";

	/** Funciones para mostrar , quitar mensajes de diálogo barra de espera */
	private void showProgressDialog(String frase) {
		// Every call builds a new dialog and overwrites the field. A dialog that has not been
		// dismissed is no longer reachable through it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(frase);
		// The dialog cannot be cancelled, so it stays up until the handler or waitAndClose
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		progressDialog.dismiss();
	}

	/**
	 * The screen only works if all five values from the application object are present. Otherwise
	 * the else branch at the end redirects the user.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserva_confirmada_mando);
		/** coge los datos de aplicacion */

		parkingSeleccionado = ((JSONApplication) getApplication())
				.getParkingSeleccionado();
		garageSeleccionado = ((JSONApplication) getApplication())
				.getGarageSeleccionado();
		consumer = ((JSONApplication) getApplication()).getConsumerFirmado();
		reserva = ((JSONApplication) getApplication()).getBookingNow();
		IdparkingSeleccionado = ((JSONApplication) getApplication())
				.getIdParkingSeleccionado();

		// If any one of these is null, no listeners are set and the activity hands over to
		// SplashScreenActivity.
		if (parkingSeleccionado != null && garageSeleccionado != null
				&& consumer != null && reserva != null
				&& IdparkingSeleccionado != null) {
			/** Botones */
			Button buttonRecorridoCoche = (Button) findViewById(R.id.button1);
			Button buttonFinalizar = (Button) findViewById(R.id.button3);
			Button buttonAbrirPuerta = (Button) findViewById(R.id.button4);

			/** Variables de tiempo y dias */
			int diaActual = getDayOfTheWeek(new Date());
			Calendar fecha = new GregorianCalendar();
			int hora = fecha.get(Calendar.HOUR_OF_DAY);
			int minuto = fecha.get(Calendar.MINUTE);
			int segundo = fecha.get(Calendar.SECOND);
			// The parts are not zero padded. For example, 9:05:07 becomes "9:5:7".
			String horaActual = String.valueOf(hora) + ":" + minuto + ":"
					+ segundo;
			// This stays null when no opening-hours entry matches, and the text view then shows
			// the word "null".
			String closing_time = null;

			DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm:ss");

			List<Opening_hours> openingList = parkingSeleccionado.getOpening_hours();
			// DAY_OF_WEEK gives Sunday = 1 … Saturday = 7. Sunday is first moved to 8 so that the
			// subtraction below gives Monday = 1 … Sunday = 7. For example, Sunday 1 becomes 8 and
			// then 7, and Monday 2 becomes 1.
			if (diaActual - 1 == 0) {
				diaActual = 8;

			}
			diaActual = diaActual - 1;
			/** Recorro cada hora del resource uri para ver cual es la hora */
			for (Opening_hours oh : openingList) {
				// The id check does not depend on oh, so for a given parking it either lets every
				// weekday match through or blocks all of them.
				if (diaActual == oh.getWeekday()
						&& IdparkingSeleccionado.equals(parkingSeleccionado
								.getResources_uri())) {
					// Both times are placed on today's date so that isBefore compares only the
					// time of day.
					DateTime ac = df.parseLocalTime(oh.getOpening_time())
							.toDateTimeToday();
					DateTime nowHour = df.parseLocalTime(horaActual)
							.toDateTimeToday();
					// This takes the closing time of any entry for today whose opening time is
					// already past. If several match, the last one in the list wins. For example,
					// with entries opening at 08:00 and 16:00 and the time now 17:00, the 16:00
					// entry's closing time is used.
					if (ac.isBefore(nowHour)) {
						closing_time = oh.getClosing_time();

					}
				}
			}
			/** Saco la hora de salida en un textview */
			TextView tvHoraSalida = (TextView) findViewById(R.id.textViewHoraSalida);
			tvHoraSalida.setText(String.valueOf(closing_time));
			/** Saco el numero de plaza en un textview */
			TextView tv = (TextView) findViewById(R.id.textView1);
			tv.setText(parkingSeleccionado.getParking_number());
			/** Saco la direccion del garaje en un textview */

			TextView tv4 = (TextView) findViewById(R.id.textView4);
			tv4.setText(garageSeleccionado.getLegal_address());

			/*
			 * Si pulsa el boton de recorrido del coche lleva al activiti de las
			 * imagenes
			 */
			buttonRecorridoCoche.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Opens the Images activity on top of this one. This screen stays on the back
					// stack.
					Intent mainIntent = new Intent().setClass(
							ReservaConfirmadaMando.this, Images.class);
					startActivity(mainIntent);
				}
			});

			/*
			 * Al pulsar abrir la puerta nos sale una opcion que es entrar o
			 * salir,si sales se finaliza la reserva
			 */
			buttonAbrirPuerta.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A single builder is reused for every step. Each step overwrites its message
					// and buttons and calls show() again, so later steps replace the buttons of
					// earlier ones.
					AlertDialog.Builder builder1 = new AlertDialog.Builder(
							ReservaConfirmadaMando.this);
					builder1.setMessage("Vamos a abrir la puerta");
					builder1.setPositiveButton("Voy con el coche",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									/* Si va en coche pregunta si entra o sale */
									dialog.cancel();
									builder1.setMessage("¿Quieres entrar en el garaje o salir?.");
									builder1.setPositiveButton("Quiero entrar",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													// The action string must be exactly one of the four
													// literals that doPostOpen compares against, or no
													// door is chosen.
													openDoor("entrarCoche");

												}
											});

									builder1.setNegativeButton("Quiero Salir",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													// This third step asks for confirmation, because
													// leaving by car also finishes the booking.
													builder1.setMessage("Si sales con el coche, se finalizará la reserva. Y no podrás volver a abrir");
													builder1.setPositiveButton(
															"Estoy seguro",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	// The door request starts first. The finish request
																	// is posted 5000 ms later through a Handler made on
																	// the UI thread. Its Runnable therefore runs on the
																	// main thread, and it starts a new Thread because
																	// network calls are not allowed there.
																	openDoor("salirCoche");
																	Handler handler = new Handler();
																	/*
																	 * Si sale
																	 * acabamos la
																	 * reserva
																	 */
																	handler.postDelayed(
																			new Runnable() {

																				@Override
																				public void run() {
																					new Thread(
																							new Runnable() {
																								public void run() {
																									try {
																										// Any exception is turned into arg1 = 2, so the
																										// handler closes the progress dialog and shows the
																										// failure toast.
																										doPost(
																												"https://www.service.example/api/v1/bookings/",
																												consumer,
																												manejador,
																												reserva);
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
																			},
																			5000);

																}
															});
													// This only closes the dialog, so no door request or
													// finish request is sent.
													builder1.setNegativeButton(
															"No, espera un segundo",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.cancel();

																}
															});

													builder1.show();

												}
											});
									builder1.show();

								}
							});
					/* Si va a pie preguntamos si entra o sale */
					builder1.setNegativeButton("Voy a pie",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// The on-foot path has no confirmation step. Leaving on foot
									// opens the pedestrian exit and does not finish the booking.
									dialog.cancel();
									builder1.setMessage("¿Quieres entrar en el garaje o salir?.");
									builder1.setPositiveButton("Quiero entrar",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													openDoor("entrarPie");

												}
											});
									builder1.setNegativeButton("Quiero Salir",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													openDoor("salirPie");

												}
											});
									builder1.show();

								}
							});
					// This first show presents the car-or-foot choice. The nested listeners then
					// reconfigure builder1 as the user moves through the steps.
					builder1.show();

				}
			});
			/* Pregunto si quieres finalizar la reserva */
			buttonFinalizar.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ReservaConfirmadaMando.this);
					builder.setMessage("Vas a finalizar la reserva, despues de aceptar no vas a poder abrir la puerta, ¿Has sacado el coche del garaje y quieres finalizar la reserva?.");
					builder.setCancelable(true);
					builder.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// The spinner is shown before the thread starts. The handler
									// dismisses it for both arg1 = 1 and arg1 = 2.
									showProgressDialog(fraseContactoServer);
									new Thread(new Runnable() {
										public void run() {
											try {
												doPost(
														"https://www.service.example/api/v1/bookings/",
														consumer, manejador,
														reserva);
											} catch (Exception e) {
												e.printStackTrace();
												Message message = Message.obtain();
												message.what = 1;
												message.arg1 = 2;
												// This uses the same failure code that doPost sends
												// for a non-202 status, so both cases end in the
												// same toast.
												manejador.sendMessage(message);
											}

										}
									}).start();
								}
							});
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.show();

				}
			});

			/* Si falta algun dato de la aplicacion volvemos al inicio */
		} else {
			// finish() removes this screen, so Back from the splash screen does not return here.
			Intent mainIntent = new Intent().setClass(this,
					SplashScreenActivity.class);
			startActivity(mainIntent);
			finish();
		}

	}

	/* Icono de contacto */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_expansion, menu);
		return true;
	}

	/**
	 * Vuelve al inicio
	 */

	public void onBackPressed() {
		// The first press sets the flag and shows a toast. A second press within 2 seconds
		// launches the home screen. In both cases the delayed Runnable runs 2 seconds after the
		// first press, clears the flag and finishes this activity.
		if (doubleBackToExitPressedOnce) {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Vuelve a presionar para salir", Toast.LENGTH_SHORT)
					.show();

			new Handler().postDelayed(new Runnable() {

				public void run() {
					doubleBackToExitPressedOnce = false;
					finish();
				}
			}, 2000);
		}
	}

	/**
	 * Cuando pulso el boton del icono de contacto salta el dialogo para llamar
	 * o enviar email
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// The value stays true for the two items handled here. Any other item returns whatever the
		// superclass reports.
		boolean handled = true;

		int id = item.getItemId();

		if (id == R.id.menu_call) {
			final String[] items = { "Enviar email",
					"Llamar a uno de nuestros agentes" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("¿Que medio quieres utilizar para ponerte en contacto?")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Log.i("Dialogos", "Opción elegida: " + items[item]);
							// Both sides are the same string literal, which Java interns, so this
							// == comparison is true for the first item and false for the second.
							if (items[item] == "Enviar email") {

								Intent emailIntent = new Intent(
										Intent.ACTION_SENDTO, Uri.fromParts(
												"mailto", "info@service.example",
												null));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Consulta APP");
								startActivity(Intent.createChooser(emailIntent,
										"Enviar email..."));

							} else { 
									// ACTION_DIAL only fills in the number in the dialer. The user
									// still has to place the call.
									Intent callIntent = new Intent(
											Intent.ACTION_DIAL);
									callIntent.setData(Uri.parse("tel:+34900000000"));
									startActivity(callIntent);
							}
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} else if (id == android.R.id.home) {
			// The home/up item simply closes this screen.
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	/**
	 * Envio una peticion por POST con el numero de la reserva para finalizar la
	 * reserva y saber el precio
	 */
	private void doPost(String uri, OAuthConsumer consumer,
			ResponseHandler manejador, Bookings reserva) throws IOException,
			OAuthMessageSignerException, OAuthExpectationFailedException,
			OAuthCommunicationException, ParseException {

		/*
		 * Cojo el numero de la reserva,lo mando por POST en el uri y recibo de
		 * vuelta una factura
		 */
		int numeroReserva = reserva.getId();

		// The booking id is placed between the base URI and "/finish/". For example, id 42 gives
		// ".../bookings/42/finish/".
		URL url = new URL(uri + numeroReserva + "/finish/");

		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type",
				"application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");

		// The consumer signs an empty URL. The first character of the result is dropped and the
		// rest is split on '&' into key=value pairs that become the Authorization header.
		String valoresConsumer = consumer.sign("");
		String[] headerParams = valoresConsumer.substring(1,
				valoresConsumer.length()).split("&");

		// Each pair is appended followed by a comma. For example, "a=1&b=2" builds "OAuth
		// a=1,b=2,".
		String enchufamelo = "OAuth ";

		for (int i = 0; i < headerParams.length; i++) {

			String[] valores = headerParams[i].split("=");
			// Each pair is split on '=' and only the first two pieces are kept, so a value that
			// itself holds '=' is cut off at that point. A pair with no '=' throws
			// ArrayIndexOutOfBoundsException, which the caller's catch reports as a failure.
			enchufamelo = enchufamelo + valores[0] + "=" + valores[1] + ",";
		}
		// This removes the trailing comma left by the loop, for example "OAuth a=1,b=2," becomes
		// "OAuth a=1,b=2".
		enchufamelo = enchufamelo.substring(0, enchufamelo.length() - 1);
		urlConnection.setRequestProperty("Authorization", enchufamelo);

		// Nothing is written to the output stream, so the request carries only the headers.
		urlConnection.setDoOutput(true);

		urlConnection.connect();

		try {

			// Only status 202 counts as success. Any other status sends arg1 = 2.
			if (urlConnection.getResponseCode() == 202) {

				/*
				 * Se lee la InputStream a una cadena JSON y se usa la clase
				 * JSONObject (org.json) para pasar el JSON a la factura
				 */

				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				// The "\A" delimiter makes next() return the whole stream as one token. An empty
				// body makes next() throw NoSuchElementException, which the caller reports as a
				// failure (arg1 = 2).
				String inputStreamString = new Scanner(in, "UTF-8")
						.useDelimiter("\\A").next();

				try {

					JSONObject objectJson = new JSONObject(
							inputStreamString);
					if (!objectJson.equals(new JSONObject())) {

						// optInt returns 0 for missing fields and optDouble returns NaN, so a
						// partial body still produces a Ticket.
						Ticket factura = new Ticket();
						factura.setFree_minutes_used(objectJson
								.optInt("free_minutes_used"));
						factura.setTotal_minutes(objectJson
								.optInt("total_minutes"));
						factura.setQuantity(objectJson.optDouble("quantity"));
						((JSONApplication) getApplication())
								.setFactura(factura);
					}
				} catch (JSONException e) {

					// A parse error is only printed. The success message below is still sent, and
					// the handler then shows whatever ticket the application already holds.
					e.printStackTrace();
				}

				Message message = Message.obtain();

				message.what = 1;
				// arg1 = 1 makes ResponseHandler show the invoice dialog built from the stored
				// ticket.
				message.arg1 = 1;

				/*
				 * se cierra la conexion que esta abierta
				 */
				urlConnection.disconnect();

				/*
				 * Se manda mensaje por el manejador del hilo
				 */

				manejador.sendMessage(message);

			} else {
				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = 2;

				urlConnection.disconnect();
				manejador.sendMessage(message);
			}

		} finally {
			// The finally block also disconnects when reading or sending throws. The exception
			// then passes to the caller's catch, which sends arg1 = 2.
			urlConnection.disconnect();
		}
	}

	/*
	 * Por post mandamos la puerta que queremos abrir, si sale o si entra
	 */

	private void doPostOpen(String uri, OAuthConsumer consumer,
			ResponseHandler manejador, Garages garaje, String accion,
			String metodo) throws IOException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException,
			ParseException {
		/*
		 * Veo si el garaje tiene una puerta o dos para abrir una de ellas, si
		 * solo tiene una la abre, sino depende del metodo que le he mandado
		 * abre una u otra puerta
		 */
		List<Doors> doorsList = garaje.getDoors();
		// The id stays 0 when no door matches, and the request then goes to ".../doors/0/open/".
		int id = 0;
		int opcionSeleccionada = 0;
		// When there is a single door, its id is used whatever action was requested.
		if (doorsList.size() == 1) {
			for (Doors d : doorsList) {
				id = d.getId();
			}
		} else {
			// These == checks match because callers pass the same string literals. Any other
			// string leaves the option at 0, and the switch falls to default.
			if (metodo == "entrarCoche") {
				opcionSeleccionada = 1;
			} else if (metodo == "salirCoche") {
				opcionSeleccionada = 2;
			} else if (metodo == "entrarPie") {
				opcionSeleccionada = 3;
			} else if (metodo == "salirPie") {
				opcionSeleccionada = 4;
			}
			// The two door flags select the door. Car entry needs entering and not pedestrian, car
			// exit needs neither, foot entry needs both, and foot exit needs pedestrian only. If
			// several doors match, the last one wins.
			switch (opcionSeleccionada) {
			case 1:
				for (Doors d : doorsList) {
					if (d.entering_door && !d.pedestrian_door) {
						id = d.getId();

					}
				}
				break;
			case 2:
				for (Doors d : doorsList) {
					if (!d.entering_door && !d.pedestrian_door) {
						id = d.getId();

					}
				}
				break;
			case 3:
				for (Doors d : doorsList) {
					if (d.entering_door && d.pedestrian_door) {
						id = d.getId();
					}
				}
				break;
			case 4:
				for (Doors d : doorsList) {
					if (!d.entering_door && d.pedestrian_door) {
						id = d.getId();
					}
				}

				break;
			default:
				break;
			}
		}
		URL url = new URL("https://www.service.example" + uri + id + "/"
				+ accion + "/");

		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type",
				"application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");

		// This builds the same unquoted OAuth header as doPost, from a signature of an empty URL.
		String valoresConsumer = consumer.sign("");
		String[] headerParams = valoresConsumer.substring(1,
				valoresConsumer.length()).split("&");

		String enchufamelo = "OAuth ";

		for (int i = 0; i < headerParams.length; i++) {

			String[] valores = headerParams[i].split("=");
			enchufamelo = enchufamelo + valores[0] + "=" + valores[1] + ",";
		}
		enchufamelo = enchufamelo.substring(0, enchufamelo.length() - 1);
		urlConnection.setRequestProperty("Authorization", enchufamelo);

		urlConnection.setDoOutput(true);

		urlConnection.connect();

		Message message = Message.obtain();
		// For door opening, 202 sends arg1 = 3 and any other status sends arg1 = 4, as openDoor
		// does when an exception comes before this point.
		if (urlConnection.getResponseCode() == 202) {

			message.what = 1;
			message.arg1 = 3;
			manejador.sendMessage(message);
		} else {

			message.what = 1;
			message.arg1 = 4;
			manejador.sendMessage(message);
		}
		// Here disconnect runs only after the status is read. If connect or getResponseCode
		// throws, this line is skipped and openDoor's catch sends arg1 = 4.
		urlConnection.disconnect();

	}

	/**
	 * Abrir puerta
	 */
	private void openDoor(String accion) {
		// The spinner is shown on the UI thread before the worker starts. ResponseHandler
		// dismisses it for arg1 = 3 and arg1 = 4.
		showProgressDialog(fraseContactoPuerta);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The garage comes from the field set in onCreate, and accion is the
					// door-choice string passed on as metodo.
					doPostOpen("/api/v1/doors/", consumer, manejador,
							garageSeleccionado, "open", accion);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = 4;
					manejador.sendMessage(message);
				}

			}
		}).start();

	}

	/**
	 * This closes whatever progressDialog holds when the delay ends. ResponseHandler uses it to
	 * remove the door-status message after 10000 ms.
	 */
	public void waitAndClose(int milisegundos) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dismissProgressDialog();
			}
		}, milisegundos); // tiempo de espera en milisegundos hasta cerrar la
							// pantalla de espera
	}

	/** Dia de la semana de la fecha, con el lunes como primer dia */
	public static int getDayOfTheWeek(Date d) {
		GregorianCalendar cal = new GregorianCalendar();
		// setFirstDayOfWeek affects week numbering but not DAY_OF_WEEK, which still returns Sunday
		// = 1 through Saturday = 7. onCreate then converts that to Monday = 1.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(d);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Only messages with what = 1 are acted on, and arg1 selects the branch. Every other message
	 * goes straight to the superclass.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				if (msg.arg1 == 1) {
					// The waiting spinner is closed first, then the ticket saved by doPost is read
					// back from the application object.
					dismissProgressDialog();
					factura = ((JSONApplication) getApplication()).getFactura();

					final Dialog dialog = new Dialog(context);
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.customdialog);
					dialog.setTitle("Facturación");

					TextView text = (TextView) dialog.findViewById(R.id.text);

					// The 3 is only the initial capacity, and the builder grows as text is
					// appended.
					StringBuilder sb = new StringBuilder(3);
					// A total of exactly 30 minutes is worded as the minimum charge, and any other
					// total as the time used.
					if (factura.getTotal_minutes() == 30) {
						sb.append("Se te va a cobrar el minimo de ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");
					} else {
						sb.append("Has utilizado nuestro servicio durante ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");
					}
					// The free-minutes line appears only when some free minutes were consumed.
					if (factura.getFree_minutes_used() > 0) {
						sb.append("\nSe te van a restar ");
						sb.append(factura.getFree_minutes_used());
						sb.append(" minutos de los que disponias");
					}
					sb.append("\nSe te va a facturar ");
					// The quantity is appended as a double, so 2.5 shows as "2.5€".
					sb.append(factura.getQuantity());
					sb.append("€ en tu cuenta");

					text.setText(sb);
					ImageView image = (ImageView) dialog
							.findViewById(R.id.image);
					image.setImageResource(R.drawable.ic_launcher);

					Button dialogButton = (Button) dialog
							.findViewById(R.id.dialogButtonOK);
					dialogButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// On OK, the free minutes used are subtracted from the stored Me. For
							// example, 60 available and 15 used leaves 45. The first booking in
							// the client's list is set to state 2 before MainActivity replaces
							// this screen.
							dialog.dismiss();
							((JSONApplication) getApplication())
									.setAlquiladoYa(false);

							yo = ((JSONApplication) getApplication())
									.getClient();
							me = ((JSONApplication) getApplication()).getMe();
							int minutos_finales = me.getFree_minutes()
									- factura.getFree_minutes_used();
							me.setFree_minutes(minutos_finales);
							((JSONApplication) getApplication()).setMe(me);

							List<Bookings> book = yo.getListBookings();

							// An empty booking list skips the state update, but the navigation to
							// MainActivity still happens.
							if (book.size() != 0) {
								book.get(0).setState(2);
								yo.setListBookings(book);
								((JSONApplication) getApplication())
										.setClient(yo);
							}

							Intent i = new Intent(ReservaConfirmadaMando.this,
									MainActivity.class);
							startActivity(i);
							finish();
						}
					});

					dialog.show();

				} else if (msg.arg1 == 2) {
					// parte en la que llama el servidor y peta
					dismissProgressDialog();
					// This follows a non-202 finish response or any exception in the finish
					// thread.
					Toast.makeText(getApplicationContext(),
							"No se ha podido realizar la peticion solicitada en nuestro sistema",
							Toast.LENGTH_LONG).show();
				} else if (msg.arg1 == 3) {
					/* Si abre la puerta */
					dismissProgressDialog();
					// The spinner is replaced by a door-status message. That message is not
					// cancelable and closes itself after 10000 ms.
					showProgressDialog(frasePuerta);
					waitAndClose(10000);
				} else if (msg.arg1 == 4) {
					/* Si falla algo al abrir la puerta */
					dismissProgressDialog();
					// A failed door request shows the longer failure text for the same 10000 ms
					// before it closes.
					showProgressDialog(fraseFallo);
					waitAndClose(10000);
				}
			}
			// The superclass is called for every message, after any handling above.
			super.handleMessage(msg);
		}
	}

}
