/*
 * Shows the user's current parking reservation and lets them navigate to the garage, cancel the
 * booking or start parking on it. The signed OAuth consumer, the selected garage and the current
 * booking come from the shared JSONApplication; if any is missing, the user is sent to the splash
 * screen instead. Each cancel or open-door tap first refreshes the booking through doGet (the
 * user, then the client record). A booking whose state is not 0 gets the expired dialog, which
 * returns to MainActivity. Otherwise doPost sends cancel or confirm, and its single Message tells
 * ResponseHandler to update the cached client and open the next screen.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Billings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Contract;
import com.qualanor.json.utils.Doors;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Vehicles;
import com.qualanor.publicparking.ReservaConfirmadaPublicParking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a booking that is reserved but not yet started. Every server result reaches the UI
 * through manejador, never by direct calls from the worker threads.
 */
@SuppressLint({ "NewApi" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PlazaReservada extends QualanorBarActivity {
	// Signs every request to the API, both for query-string parameters (doGet, contract fetch) and
	// for the Authorization header (doPost).
	OAuthConsumer consumer;
	// Created with the activity on the main thread, so messages sent from worker threads and
	// AsyncTasks are handled there and may touch views.
	final ResponseHandler manejador = new ResponseHandler();
	Context context = this;
	// Set to true once any door of the garage is automatized and never reset here; it sends a
	// private-garage confirm to ReservaConfirmadaMando instead of ReservaConfirmada.
	Boolean automatized = false;
	Button buttonCancelarReserva, buttonGuiar, buttonAbrirPuerta;
	Garages seleccionado;
	Bookings reserva;
	// "latitude,longitude" of a door, rebuilt on each tap of the guide button.
	String location;
	TextView direccion;
	// Each showProgressDialog call replaces this reference with a new dialog, so
	// dismissProgressDialog closes only the most recent one.
	ProgressDialog progressDialog;
	/**
	 * Muestra un Dialog de progreso
	 */
	private void showProgressDialog () {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Conectando con el servidor para reservar...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * Método que eliminar el Dialog de progreso
	 */
	private void dismissProgressDialog () {
		// Needs showProgressDialog to have run first, or progressDialog is null; callers that may
		// lack a dialog check it before calling.
		progressDialog.dismiss();
	}
	
	/**
	 * Creación de la activity
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plaza_reservada);

		// Lets this thread do network work: the click handlers refresh the booking on it before
		// they read it. onResume reads it right after starting its request on another thread.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		buttonGuiar = (Button) findViewById(R.id.button3);
		buttonAbrirPuerta = (Button) findViewById(R.id.button4);
		buttonCancelarReserva = (Button) findViewById(R.id.button1);
		direccion = (TextView) findViewById(R.id.textView1);
		// Consumer, garage and booking are shared state set by earlier screens; this activity only
		// reads them here.
		JSONApplication application = (JSONApplication)getApplication();
		consumer = application.getConsumerFirmado();
		seleccionado = application.getGarageSeleccionado();
		reserva = application.getBookingNow();
		
		// All three are used by runActivity's listeners, so without any of them the activity does
		// not build its UI and restarts from the splash screen.
		if(consumer != null && seleccionado != null && reserva != null) {
			runActivity();
		} else {
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
			finish();
		}

	}
	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void runActivity() {
		// The garage image is loaded from the site host joined with the garage's relative URL, so
		// the UI setup below is not held up.
		new Thread( new Runnable() {
			@Override
			public void run() {        
				try {   
					new DownloadImageTask(
							(ImageView) findViewById(R.id.imageView1)).execute(
									"https://www.parkingapp.example" + seleccionado.getUrl() );        
				} catch (Exception e) {        
					e.printStackTrace();    
				}
			}
		} ).start();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

		direccion.setText(String.valueOf(seleccionado.getLegal_address()));
		buttonGuiar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop overwrites location each time, so the last door in the list wins; with
				// no doors, location keeps its earlier value, which is null on the first tap.
				for(Doors door : seleccionado.getDoors()) {
					location = door.getLatitude() + "," + door.getLongitude();
				}
				// The google.navigation URI asks a navigation app to route to q, e.g.
				// "q=40.41,-3.70".
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("google.navigation:q="+location));
				startActivity(i);
			}
		});
		buttonCancelarReserva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// The booking is read once this request has stored the server's state. Any state
				// other than 0 is treated as expired.
				try {
					doGet("https://www.parkingapp.example/api/v1/me/", 
							consumer, manejador);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bookings book = ((JSONApplication)getApplicationContext()).getBookingNow();
				if(book.getState() != 0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgressDialog();
					}
					mostrarDialogActualizacion();
				} else {
					// The cancel POST runs on its own thread. The spinner stays up until
					// ResponseHandler gets either the cancel message (arg2 == 2) or a failure
					// (arg1 == 2).
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								doPost("https://www.parkingapp.example/api/v1/bookings/", 
										consumer,manejador, reserva, "cancel");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} ).start();
					
				}
				
			}
		});
		buttonAbrirPuerta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// Refreshed first: an expired booking must not reach the confirm request, which
				// starts the billing.
				try {
					doGet("https://www.parkingapp.example/api/v1/me/", 
							consumer, manejador);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bookings book = ((JSONApplication)getApplicationContext()).getBookingNow();
				if(book.getState() != 0) {
					// Remembers the expiry so that later taps in this activity never offer the
					// confirm dialog.
					cancelada = true;
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgressDialog();
					}
					mostrarDialogActualizacion();
				} else if(!cancelada) {
					dismissProgressDialog();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(PlazaReservada.this);
					if(seleccionado.is_public_parking) {
						builder1.setMessage("Vas a comenzar tu aparcamiento ¿Has recogido el ticket de entrada?");
					} else {
						builder1.setMessage("Vas a iniciar tu aparcamiento, en el momento de aceptar se te va a empezar a facturar ¿Estás seguro?");
					}
					builder1.setCancelable(true);
					builder1.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showProgressDialog();
							// The confirm POST runs in LongOperation off the main thread; its
							// result arrives at manejador.
							new LongOperation().execute();
						}
					});
					builder1.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert11 = builder1.create();
					alert11.show();
				}
			}
		});
	}

	// True only during the 2-second window after a first back press.
	private boolean doubleBackToExitPressedOnce = false;
	// Once true, the open-door button no longer reaches the confirm dialog.
	Boolean cancelada = false;
	/**
	 * Sobreescribir el comportamiento al darle al botón hacia atrás
	 */
	@Override
	public void onBackPressed() {
		// A second press inside the window sends the user to the home screen. The activity is
		// still finished by the first press's delayed runnable.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Vuelve a presionar para salir", Toast.LENGTH_SHORT).show();

			// After 2000 ms the flag is cleared and the activity finishes anyway, so a single back
			// press also leaves this screen after 2 seconds.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;                       
					finish();
				}
			}, 2000); 
		}
	}


	// Posts to uri + booking id + "/" + accion + "/", e.g. id 57 with "cancel" gives
	// .../bookings/57/cancel/. It reports through exactly one Message with what = 1: arg1 is 1 on
	// success or 2 on failure, and arg2 is 1 for confirm or 2 for cancel. It performs network I/O
	// and is called from worker threads.
	private void doPost(String uri, OAuthConsumer consumer, ResponseHandler manejador, Bookings reserva, String accion) 
			throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ParseException {
		int numeroReserva = reserva.getId();
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri + numeroReserva + "/" + accion + "/").openConnection();
		
		urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
        urlConnection.setRequestMethod("POST");
        
        // Cabecera Authorization a partir de los parámetros OAuth firmados
        String valoresConsumer = consumer.sign("");
        // The first character of the signed string is dropped, and each "name=value" pair becomes
        // part of the header, e.g. "?a=1&b=2" gives "OAuth a=1,b=2,".
        String[] headerParams = valoresConsumer.substring(1, valoresConsumer.length()).split("&");
        String enchufamelo = "OAuth ";
        for(int i = 0; i < headerParams.length; i++) {
        	String[] valores = headerParams[i].split("=");
        	enchufamelo += valores[0]+"="+valores[1]+",";
        }
        // Removes the trailing comma left by the loop, giving "OAuth a=1,b=2".
        enchufamelo = enchufamelo.substring(0, enchufamelo.length()-1);
        urlConnection.setRequestProperty("Authorization", enchufamelo);
        
        urlConnection.setDoOutput(true);
		
		urlConnection.connect();
		Message message = Message.obtain();
		// Only 204 counts as success; any other status sends arg1 = 2.
		if (urlConnection.getResponseCode() == 204) {
			urlConnection.disconnect();
			message.what = 1;
			message.arg1 = 1;
			if(accion == "confirm") {
				message.arg2 = 1;
				// The contract is read with signed query parameters; replace puts format=json
				// first, e.g. "?a=1" becomes "?format=json&a=1".
				String params = consumer.sign("");
				params = params.replace("?", "?format=json&");
				HttpURLConnection uc = (HttpURLConnection) new URL(uri + numeroReserva + "/contract" + "/" + params).openConnection();
				uc.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				String inputLine;
				String contenido = "";
				while ((inputLine = in.readLine()) != null) {
					contenido += inputLine + "\n";
				}
				in.close();
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(contenido);
					// An empty JSON object stores no contract and leaves the rented flag
					// unchanged.
					if(!jsonObj.equals(new JSONObject())) {
						Contract contrato = new Contract();
						contrato.setId(jsonObj.getInt("id"));
						contrato.setCreated_at(jsonObj.optLong("created_at"));
						contrato.setResource_uri(jsonObj.optString("resource_uri"));
						contrato.setText(jsonObj.optString("text"));
						contrato.setUpdated_at(jsonObj.optLong("updated_at"));
						JSONApplication appli = (JSONApplication)getApplication();
						appli.setContrato(contrato);
						appli.setAlquiladoYa(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Without its contract the handler cannot go on: the confirm is told as failed
					message.arg1 = 2;
				}
			} else if(accion == "cancel") {
				message.arg2 = 2;
				JSONApplication appli = (JSONApplication)getApplication();
				// A cancelled booking means the user no longer holds the space.
				appli.setAlquiladoYa(false);
			}
			// Sent only after the contract has been stored, so the handler can read it from the
			// application.
			manejador.sendMessage(message);
		} else {
			urlConnection.disconnect();
			message.what = 1;
			message.arg1 = 2;
			manejador.sendMessage(message);
		}
	}
	
	/**
	 * Tarea en segundo plano que confirma la reserva en el servidor.
	 */
	private class LongOperation  extends AsyncTask<String, Void, String> {
		final String confirm = "confirm";
		@Override
		protected String doInBackground(String... params) {
			// On success doPost has already sent its own message, so the method returns without
			// sending another.
			try {
				doPost("https://www.parkingapp.example/api/v1/bookings/", consumer, manejador, reserva, "confirm");
				return "Executed";
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Any failure above sent no message: the handler is told, so the spinner closes
			Message message = Message.obtain();
			message.what = 1;
			message.arg1 = 2;
			manejador.sendMessage(message);
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
	@Override
	protected void onResume () {
		// Refreshes the booking each time the screen returns. If the cached booking is not in
		// state 0, the expired dialog leads back to MainActivity.
		super.onResume();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doGet("https://www.parkingapp.example/api/v1/me/", 
							consumer, manejador);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} ).start();
		Bookings book = ((JSONApplication)getApplicationContext()).getBookingNow();
		if(book.getState() != 0) {
			if (progressDialog != null && progressDialog.isShowing()) {
				dismissProgressDialog();
			}
			mostrarDialogActualizacion();
		}
	}
	// Fetches /me/ and then /clients/{id}/ with the same signed parameters, and stores the user,
	// the client and the current booking in the application. It never sends a Message, so callers
	// read the results from the application after it returns.
	private void doGet(String uri, OAuthConsumer consumer, ResponseHandler manejador) 
			throws Exception {
		Me user = new Me();
		Message message = Message.obtain();
		String params = consumer.sign("");
		params = params.replace("?", "?format=json&");
		HttpURLConnection uc = (HttpURLConnection) new URL(uri + params).openConnection();
		uc.connect();
		// Any status other than 401 is read as a body; a 401 leaves all cached state untouched.
		if (uc.getResponseCode() != 401) {
			BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String inputLine;
			String contenido = "";
			try {
				while ((inputLine = in.readLine()) != null) {
					contenido += inputLine + "\n";
				}
			} finally {
				in.close();
			}
			JSONObject jsonObj = new JSONObject(contenido);
			if(!jsonObj.equals(new JSONObject())) {
				user.parseDataMe(jsonObj);
			}
			// The client id comes from the parsed user; if /me/ returned an empty object, the id
			// is whatever a new Me holds.
			String uriClient = "https://www.parkingapp.example/api/v1/clients/"+user.getId()+"/";
			URLConnection uconnect = new URL(uriClient + params).openConnection();
			uconnect.connect();
			BufferedReader inclient = new BufferedReader(new InputStreamReader(uconnect.getInputStream()));
			String inputLineClient;
			String contenidoClient = "";
			try {
				while ((inputLineClient = inclient.readLine()) != null) {
					contenidoClient += inputLineClient + "\n";
				}
			} finally {
				inclient.close();
			}
			Clients client = new Clients();
			JSONObject objectJson = new JSONObject(contenidoClient);
			if(!objectJson.equals(new JSONObject())) {
				client.parseDataClients(objectJson);
				// The first booking in the client's list is taken as the current one. With none, a
				// placeholder in state 3 is stored so the state != 0 checks treat it as expired.
				if (client.listBookings.size() != 0) {
					((JSONApplication)getApplicationContext()).setBookingNow(client.listBookings.get(0));
				} else {
					Bookings book = new Bookings();
					book.setState(3);
					((JSONApplication)getApplicationContext()).setBookingNow(book);
				}
			}
			((JSONApplication)getApplicationContext()).setClient(client);
			((JSONApplication)getApplicationContext()).setMe(user);
		} else {
			uc.disconnect();
			message.what = 1;
			message.arg1 = 7;
		}
	}
	/**
	 * Manejador de las respuestas del servidor al confirmar o cancelar la
	 * reserva. Actualiza el estado de la reserva en el modelo Client
	 * almacenado en la caché y abre la actividad correspondiente.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes come from doPost and LongOperation: what 1 marks a booking action, arg1 1
			// means success and 2 failure, and arg2 1 means confirm and 2 cancel.
			if (msg.what == 1) {
				if(msg.arg1 == 1) {
					if(msg.arg2 == 1) {
						if (progressDialog != null && progressDialog.isShowing()) {
							dismissProgressDialog();
						}
						Me yo = ((JSONApplication)getApplication()).getMe();
						// The contract must be accepted first only at a private garage when the
						// user has not accepted the terms. The dialog cannot be cancelled, so its
						// button is the only way on.
						if(!yo.getAccepted_tos() && !seleccionado.is_public_parking) {
							Contract contrato = ((JSONApplication)getApplication()).getContrato();
							
							Dialog dialog = new Dialog(context);
							dialog.setCancelable(false);
							dialog.setContentView(R.layout.contractdialog);
							dialog.setTitle("Confirma el contrato de alquiler");

							// set the custom dialog components - text and button
							TextView text = (TextView) dialog.findViewById(R.id.text);
							text.setText(contrato.getText());
							text.setMovementMethod(new ScrollingMovementMethod());
							Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
							dialogButton.setText("Acepto el contrato");
							// if button is clicked, close the custom dialog
							dialogButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Garages seleccionado = ((JSONApplication)getApplication()).getGarageSeleccionado();
									List<Doors> puertas = seleccionado.getDoors();
									// The single-door branch and the loop give the same result:
									// true if any door is automatized. An empty list leaves
									// automatized unchanged.
									if(puertas.size() == 1) {
										if(puertas.get(0).isAutomatized()) {
											automatized = true;
										}
									} else {
										for(Doors puerta : puertas) {
											if(puerta.isAutomatized()){
												automatized = true;
											}
										}
									}
									dialog.dismiss();
									Clients client = ((JSONApplication)getApplication()).getClient();
									List<Bookings> book = client.getListBookings();
									List<Vehicles> listvehicles = client.getListvehicles();
									List<Billings> listBillings = client.getListBillings();
									((JSONApplication)getApplication()).setAlquiladoYa(true);
									// The cached first booking is marked state 1 so that later
									// screens see the parking as started without another fetch.
									if ( book.size() != 0 ) {
										book.get(0).setState(1);
										client.setListBookings(book);
										client.setListBillings(listBillings);
										client.setListvehicles(listvehicles);
										((JSONApplication)getApplication()).setClient(client);
									}
									// Public garages always go to ReservaConfirmadaPublicParking;
									// private ones go to the remote-control screen only when a
									// door is automatized.
									if(seleccionado.is_public_parking) {
										Intent i = new Intent(PlazaReservada.this, ReservaConfirmadaPublicParking.class);
										startActivity(i);
										finish();
									} else {
										if(!automatized) {
											Intent i = new Intent(PlazaReservada.this, ReservaConfirmada.class);
											startActivity(i);
											finish();
										} else {
											Intent i = new Intent(PlazaReservada.this, ReservaConfirmadaMando.class);
											startActivity(i);
											finish();
										}
									}
								}
							});
							dialog.show();
						} else {
							// Same steps as the contract button, for users who need no contract.
							Garages seleccionado = ((JSONApplication)getApplication()).getGarageSeleccionado();
							List<Doors> puertas = seleccionado.getDoors();
							if(puertas.size() == 1) {
								if(puertas.get(0).isAutomatized()) {
									automatized = true;
								}
							} else {
								for(Doors doors : puertas) {
									if(doors.isAutomatized()){
										automatized = true;
									}
								}
							}
							Clients client = ((JSONApplication)getApplication()).getClient();
							List<Bookings> book = client.getListBookings();
							List<Vehicles> listvehicles = client.getListvehicles();
							List<Billings> listBillings = client.getListBillings();
							((JSONApplication)getApplication()).setAlquiladoYa(true);
							if ( book.size() != 0 ) {
								book.get(0).setState(1);
								client.setListBookings(book);
								client.setListBillings(listBillings);
								client.setListvehicles(listvehicles);
								((JSONApplication)getApplication()).setClient(client);
							}
							if(seleccionado.is_public_parking) {
								Intent i = new Intent(PlazaReservada.this, ReservaConfirmadaPublicParking.class);
								startActivity(i);
								finish();
							} else {
								if(!automatized) {
									Intent i = new Intent(PlazaReservada.this, ReservaConfirmada.class);
									startActivity(i);
									finish();
								} else {
									Intent i = new Intent(PlazaReservada.this, ReservaConfirmadaMando.class);
									startActivity(i);
									finish();
								}
							}
						}
					} else if (msg.arg2 == 2) {
						// On cancel, the cached first booking is set to state 3 and the user
						// returns to MainActivity.
						if (progressDialog != null && progressDialog.isShowing()) {
							dismissProgressDialog();
						}
						Toast.makeText(getApplicationContext(), "Tu reserva se ha cancelado", Toast.LENGTH_LONG).show();
						Clients cliente = ((JSONApplication)getApplication()).getClient();
						List<Bookings> book = cliente.getListBookings();
						List<Vehicles> listvehicles = cliente.getListvehicles();
						List<Billings> listBillings = cliente.getListBillings();
						if(book.size() != 0) {
							book.get(0).setState(3);
							cliente.setListBookings(book);
							cliente.setListvehicles(listvehicles);
							cliente.setListBillings(listBillings);
							((JSONApplication)getApplication()).setClient(cliente);
						}
						Intent i = new Intent(PlazaReservada.this, MainActivity.class);
						startActivity(i);
						finish();
					}
				} else if(msg.arg1 == 2) {
					// Any failed action closes the spinner and leaves the user on this screen to
					// try again.
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgressDialog();
					}
					Toast.makeText(getApplicationContext(), "No se han podido realizar la acción solicitada",
							Toast.LENGTH_LONG).show();
				}
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void whereBackAction() {
		finish();
		
	}
	// Shows a dialog that cannot be cancelled, then after 4 seconds opens MainActivity and
	// finishes this activity.
	private void mostrarDialogActualizacion() {

		// create an alert builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlazaReservada.this);
		// set title
		alertDialogBuilder.setTitle("Tu reserva ha expirado");

		// set the message
		alertDialogBuilder
		.setMessage("Tu reserva tiene un tiempo de validez de 30 minutos y han pasado sin que confirmes esa reserva, con lo cual se ha cancelado")
		.setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);

		// create an alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		// The 8000 ms interval is longer than the 4000 ms total, so the timer only waits 4 seconds
		// before onFinish.
		new CountDownTimer(4000, 8000) {
			@Override
			public void onTick(long millisUntilFinished) {
				//aqui se puede informar countDown
			}
			@Override
			public void onFinish() {
				//aqui va la acción a realizar al finalizar
				Intent i = new Intent(PlazaReservada.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}.start();
	}
}
