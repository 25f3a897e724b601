/*
 * Shows a confirmed parking booking and lets the user end it. onCreate reads the signed OAuth
 * consumer, booking, parking, garage, ticket and selected parking id from the JSONApplication. If
 * any of the first four is missing, it sends the user to the splash screen. Otherwise it shows the
 * parking number, address and today's closing time. Confirming the end of the booking starts a
 * worker thread that POSTs to the finish endpoint and stores the returned ticket in the
 * application. ResponseHandler then gets a message on the main thread, shows the bill, updates the
 * local free-minute balance and booking state, and opens MainActivity.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.activity.MostrarControladorActivity;
import com.qualanor.imageshow.Images;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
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

public class ReservaConfirmada extends ActionBarActivity {
	
	OAuthConsumer consumer;
	Bookings reserva;
	Parkings parkingSeleccionado;
	Garages garageSeleccionado;
	Clients yo;
	Ticket factura;
	String IdparkingSeleccionado;
	/**
	 * Created when the activity instance is constructed on the main thread, so handleMessage runs
	 * there and may touch views. Messages use what == 1, with arg1 1 for success and 2 for
	 * failure.
	 */
	final ResponseHandler manejador = new ResponseHandler();
	final Context context = this;
	/**
	 * Static, so one dialog reference is shared by all instances; the dismiss helper below expects
	 * showProgressDialog to have set it first.
	 */
	public static ProgressDialog progressDialog;

	private void showProgressDialog() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Estamos contactando con el servidor, por favor espere....");
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.show();

	}

	private void dismissProgressDialog() {

		progressDialog.dismiss();

	}
	
	private boolean doubleBackToExitPressedOnce;

	@Override
	public void onBackPressed() {

		// A second press within two seconds of the first sends the user to the home screen through
		// a new-task intent.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Vuelve a presionar para salir",
					Toast.LENGTH_SHORT).show();
			// After two seconds the flag is reset and the activity is finished, even if back was
			// not pressed again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
					finish();
				}
			}, 2000);

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserva_confirmada);
		
		consumer = ((JSONApplication)getApplication()).getConsumerFirmado();
		reserva = ((JSONApplication)getApplication()).getBookingNow();
		parkingSeleccionado = ((JSONApplication)getApplication()).getParkingSeleccionado();
		garageSeleccionado = ((JSONApplication)getApplication()).getGarageSeleccionado();
		factura = ((JSONApplication)getApplication()).getFactura();
		IdparkingSeleccionado = ((JSONApplication)getApplication()).getIdParkingSeleccionado();
		
		// The ticket and parking id are not checked; the screen cannot be built without the four
		// objects tested here, so it restarts from the splash screen.
		if (consumer == null || reserva == null || parkingSeleccionado == null  || garageSeleccionado == null) {
			
			Intent i = new Intent(ReservaConfirmada.this,
					SplashScreenActivity.class);
			startActivity(i);
			finish();
			
			return;
		}
		
		//LOGICA DEL LAYOUT
		Button buttonMostrar = (Button)findViewById(R.id.button1);
		Button buttonRecorrido = (Button)findViewById(R.id.button2);
		Button buttonEstoyenPuerta = (Button)findViewById(R.id.button3);
		
		int diaActual = getDayOfTheWeek(new Date());
		
		// The current time is joined without zero padding, for example 9:5:7 at 09:05:07, and then
		// parsed against the HH:mm:ss pattern.
		Calendar fecha = new GregorianCalendar();
	    int hora = fecha.get(Calendar.HOUR_OF_DAY);
	    int minuto = fecha.get(Calendar.MINUTE);
	    int segundo = fecha.get(Calendar.SECOND);
	    
	    String horaActual = hora + ":" + minuto + ":" + segundo;
	    String closing_time = null;
	    
	    //LOGICA A PARTIR DE AQUI PARA RECUPERAR LA HORA DE SALIDA QUE ES.
	    
        DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm:ss");
        
        List<Opening_hours> opening_hours = parkingSeleccionado.getOpening_hours();
        
        // Calendar numbers days from Sunday = 1 to Saturday = 7. These two steps remap them to
        // Monday = 1 through Sunday = 7: Sunday 1 becomes 8 and then 7, and Tuesday 3 becomes 2.
        if (diaActual - 1 == 0) {
        	diaActual = 8;
        }
        
        diaActual = diaActual - 1;
        
        // An entry counts when it is for today, the opening time is already past and the selected
        // parking id matches the parking's resource uri. If several count, the closing time of the
        // last one wins.
        for (Opening_hours oh : opening_hours) {
        	
        	if (diaActual == oh.getWeekday() && parkingSeleccionado.getResources_uri().equals(IdparkingSeleccionado)) {
        		
        		DateTime ac = df.parseLocalTime(oh.getOpening_time()).toDateTimeToday();
        		
        		DateTime nowHour = df.parseLocalTime(horaActual).toDateTimeToday();
        		
        		if (ac.isBefore(nowHour)){
        			
        			closing_time = oh.getClosing_time();
        			
        		}
        		

        	}
        	
        }
        
        //SE RELLENA LA VISTA
       
        TextView view = (TextView) findViewById(R.id.textViewHoraSalida);
        // If no entry counted, closing_time stays null and String.valueOf shows the text "null".
        view.setText(String.valueOf(closing_time));
        
        TextView tv = (TextView)findViewById(R.id.textView1);
        tv.setText(parkingSeleccionado.getParking_number());
        TextView tv4 = (TextView)findViewById(R.id.textView4);
        tv4.setText(garageSeleccionado.getLegal_address());
        
        buttonMostrar.setOnClickListener(new View.OnClickListener()
	    {

	        @Override
	        public void onClick(View v)
	        {
	            Intent i = new Intent(ReservaConfirmada.this, MostrarControladorActivity.class);
				startActivity(i);
	        }
	    });
		
		buttonRecorrido.setOnClickListener(new View.OnClickListener()
	    {

	        @Override
	        public void onClick(View v)
	        {
	        	Intent mainIntent = new Intent().setClass(ReservaConfirmada.this,
						Images.class);
				startActivity(mainIntent);
	        }
	    });
		
		buttonEstoyenPuerta.setOnClickListener(new View.OnClickListener()
	    {

	        @Override
	        public void onClick(View v)
	        {
	             // The dialog warns that the door cannot be opened after finishing; only "Si"
	             // contacts the server.
	             AlertDialog.Builder builder1 = new AlertDialog.Builder(ReservaConfirmada.this);
				        builder1.setMessage("Vas a finalizar la reserva, despues de aceptar no vas a poder abrir la puerta, ¿Has sacado el coche del garaje y quieres finalizar la reserva?.");
				        builder1.setCancelable(true);
				        builder1.setPositiveButton("Si",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                         dialog.cancel();
				                         showProgressDialog();
				                         // The network call runs off the main thread; results come
				                         // back only through manejador.
				                         Thread thread = new Thread(new Runnable() {

											@Override
												public void run() {
												
													try {
														// PETICION AL SERVIDOR PARA FINALIZAR LA RESERVA.
														doPost(
																"https://api.garage-service.example/api/v1/bookings/",
																consumer, manejador,reserva);
	
													} catch (Exception e) {
	
														e.printStackTrace();
														// Any exception from doPost is reported to the
														// handler as a failure, which closes the progress
														// dialog and shows a toast.
														Message message = Message.obtain();
														message.what = 1;
														message.arg1 = 2;
														manejador.sendMessage(message);
													}
	
												}
										});
	
										thread.start();
				                         
				                         
				                    }
				                });
				        builder1.setNegativeButton("No",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                         dialog.cancel();
				                    }
				                });

				        builder1.show();
	        }
	    });
	}
		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_expansion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.menu_call) {

			// The chosen option is found by comparing the selected text with the first label; any
			// other choice opens the dialer with the support number.
			final String items[] = { "Enviar email",
					"Llamar a uno de nuestros agentes" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("¿Que medio quieres utilizar para ponerte en contacto?")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							if (items[item] == "Enviar email") {
								
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
											    "mailto","contact@garage-service.example", null));
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Consulta APP");
								startActivity(Intent.createChooser(emailIntent, "Enviar email..."));
								
							} else {
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
								callIntent.setData(Uri.parse("tel:+34900000000"));
								startActivity(callIntent);
							}

						}
					});
			builder.create().show();

			return true;

		} else if (id == android.R.id.home) {

			// Up closes this screen without starting another one.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * POSTs to the finish endpoint of the booking and reports the outcome to manejador. Success
	 * also stores the returned ticket in the application, where the handler reads it back.
	 */
	private void doPost(String uri, OAuthConsumer consumer,
			ResponseHandler manejador, Bookings reserva) throws IOException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException, ParseException {

		int numeroReserva = reserva.getId();
		
		// The booking id goes into the path: id 42 gives bookings/42/finish/ under the given base
		// URI.
		URL url = new URL(uri + numeroReserva + "/finish/");

		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();

		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type",
				"application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");

		// FIRMAMOS LA CABECERA!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
		String valoresConsumer = consumer.sign("");

		// consumer.sign on an empty URL returns the OAuth parameters as a query string. The
		// leading character is dropped, and each key=value pair is then copied into an
		// Authorization header of the form OAuth a=1,b=2.
		valoresConsumer = valoresConsumer.substring(1,
				valoresConsumer.length());

		String[] headerParams = valoresConsumer.split("&");

		String enchufamelo = "OAuth ";

		for (int i = 0; i < headerParams.length; i++) {

			String[] valores = headerParams[i].split("=");

			enchufamelo = enchufamelo + valores[0] + "=" + valores[1] + ",";
		}

		// Removes the trailing comma left by the loop.
		enchufamelo = enchufamelo.substring(0, enchufamelo.length() - 1);

		urlConnection.setRequestProperty("Authorization", enchufamelo);

		urlConnection.setDoOutput(true);
		urlConnection.connect();

		try {

			// Only HTTP 202 counts as success; any other status is reported as a failure.
			if (urlConnection.getResponseCode() == 202) {
				
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				// The \A delimiter makes the scanner return the whole response body as one token.
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
				String inputStreamString = s.next();
				
				try {
					JSONObject objectJson = new JSONObject(inputStreamString);
					
					if (!objectJson.equals(new JSONObject())) {
						// Missing keys become 0 through optInt; for quantity, optDouble gives NaN.
						Ticket factura = new Ticket();
						factura.setFree_minutes_used(objectJson.optInt("free_minutes_used"));
						factura.setTotal_minutes(objectJson.optInt("total_minutes"));
						factura.setQuantity(objectJson.optDouble("quantity"));
						
						((JSONApplication)getApplication()).setFactura(factura);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// RETORNO LA RESPUESTA
				Message message = Message.obtain();
				// Success is sent only after the body has been parsed, so the handler finds the
				// new ticket in the application.
				message.what = 1;
				message.arg1 = 1;

				urlConnection.disconnect();
				manejador.sendMessage(message);

			} else {

				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = 2;

				urlConnection.disconnect();
				manejador.sendMessage(message);
			}

		} finally {
			
			// Runs on every path, including exceptions before a message is sent; the caller then
			// sends the failure message.
			urlConnection.disconnect();
			
		}
	}
	
	/**
	 * Calendar.DAY_OF_WEEK always numbers Sunday as 1 and Saturday as 7; setFirstDayOfWeek does
	 * not change these values.
	 */
	public static int getDayOfTheWeek(Date d) {
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    cal.setTime(d);
	    return cal.get(Calendar.DAY_OF_WEEK);
	  }
	
	/**
	 * Runs on the main thread and turns the result of doPost into UI: a billing dialog on success
	 * or a toast on failure.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				if (msg.arg1 == 1) {

					dismissProgressDialog();
					
					// Reread from the application because doPost stored a new ticket there from
					// the worker thread.
					factura = ((JSONApplication)getApplication()).getFactura();
					
					final Dialog dialog = new Dialog(context);
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.customdialog);
					dialog.setTitle("Facturación");

					// set the custom dialog components - text, image and button
					TextView text = (TextView) dialog.findViewById(R.id.text);
					StringBuilder sb = new StringBuilder(3);
					
					// A total of exactly 30 minutes is worded as the minimum charge; any other
					// total is shown as time used.
					if (factura.getTotal_minutes() == 30) {
						sb.append("Se te va a cobrar el minimo de ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");
					} else {
						sb.append("Has utilizado nuestro servicio durante ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");						
					}
					
					// The free-minute line appears only when some free minutes were used.
					if (factura.getFree_minutes_used() > 0) {
						sb.append("\nSe te van a restar ");
						sb.append(factura.getFree_minutes_used());
						sb.append(" minutos de los que disponias");
					}
					
					sb.append("\nSe te va a facturar ");
					sb.append(factura.getQuantity());
					sb.append("€ en tu cuenta");
					
					text.setText(sb);
					ImageView image = (ImageView) dialog.findViewById(R.id.image);
					image.setImageResource(R.drawable.ic_launcher);

					Button dialogButton = (Button) dialog
							.findViewById(R.id.dialogButtonOK);
					// if button is clicked, close the custom dialog
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// PASO A LA PANTALLA DE MAINACTIVITY PERO CON EL ESTADO CAMBIADO.
							
							((JSONApplication)getApplication()).setAlquiladoYa(false);
							
							yo = ((JSONApplication)getApplication()).getClient();
							
							// Without a cached client the local state cannot be updated, so the
							// user is sent through the splash screen instead.
							if (yo == null) {
								
								Intent i = new Intent(ReservaConfirmada.this,
										SplashScreenActivity.class);
								startActivity(i);
								finish();
							} else {
								// The server has spent the used free minutes: so does the local balance.
								Me me = ((JSONApplication)getApplication()).getMe();
								me.setFree_minutes(me.getFree_minutes() - factura.getFree_minutes_used());
								
								// The first booking in the client's list is set to state 2, and
								// the list is written back to the application; an empty list is
								// left untouched.
								List<Bookings> book = yo.getListBookings();
								
								if (book.size() != 0) {
									
									book.get(0).setState(2);
									
									yo.setListBookings(book);
									          									
									((JSONApplication)getApplication()).setClient(yo);
							
								}
									
								Intent i = new Intent(ReservaConfirmada.this,
								MainActivity.class);
								startActivity(i);
								finish();
							}
							
							
						}
					});

					dialog.show();

				} else if (msg.arg1 == 2) {

					// On failure the booking is left as it was, so the user can try the finish
					// action again.
					dismissProgressDialog();
					Toast.makeText(getApplicationContext(),
							"No se ha podido realizar la peticion solicitada en nuestro sistema", Toast.LENGTH_LONG).show();

				}
			}

			super.handleMessage(msg);
		}

	}

}
