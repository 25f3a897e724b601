/*
 * Shows a booking that is in progress in a public parking: the parking number and the garage
 * address, plus a button that opens MostrarControladorPublicParking. A second button asks for
 * confirmation, then finishes the booking on the server from a background thread. The thread
 * reports back through ResponseHandler with what = 1, and arg1 = 1 for success or 2 for failure.
 * On success the server's invoice is stored in JSONApplication and shown in a dialog beside the
 * undiscounted price. Closing that dialog marks the client's first booking as state 2 and returns
 * to MainActivity. The consumer, booking, parking and garage all come from the application object,
 * and the screen falls back to the splash screen if any of them is missing.
 */
package com.qualanor.publicparking;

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

import com.qualanor.MainActivity;
import com.qualanor.R;
import com.qualanor.SplashScreenActivity;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Parkings;
import com.qualanor.json.utils.Ticket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReservaConfirmadaPublicParking extends ActionBarActivity {
	/**
	 * Static, so it is shared by every instance of this screen. dismissProgressDialog closes
	 * whichever dialog was created last.
	 */
	public static ProgressDialog progressDialog;
	OAuthConsumer consumer;
	Bookings reserva;
	Parkings parkingSeleccionado;
	Garages garageSeleccionado;
	Clients yo;
	String IdparkingSeleccionado;
	Ticket factura;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main looper and may touch views and dialogs.
	 */
	final ResponseHandler manejador = new ResponseHandler();
	final Context context = this;
	/**
	 * Set by the first back press and cleared 2000 ms later. Only a second press inside that
	 * window actually leaves the screen.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	
	private void showProgressDialog(){
		progressDialog  = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Estamos contactando con el servidor, por favor espere....");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * Requires showProgressDialog to have run first; otherwise progressDialog is still null.
	 */
	private void dismissProgressDialog(){
		progressDialog.dismiss();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Vuelve a presionar para salir",
				Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;

			}
		}, 2000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_parking_confirmada);
		consumer = ((JSONApplication) getApplication()).getConsumerFirmado();
		reserva = ((JSONApplication) getApplication()).getBookingNow();
		parkingSeleccionado = ((JSONApplication) getApplication()).getParkingSeleccionado();
		garageSeleccionado = ((JSONApplication) getApplication()).getGarageSeleccionado();
		factura = ((JSONApplication) getApplication()).getFactura();
		IdparkingSeleccionado = ((JSONApplication) getApplication()).getIdParkingSeleccionado();
		// The invoice and the parking id may still be null here. Only these four values are needed
		// to build the screen.
		if (consumer != null && reserva != null && parkingSeleccionado != null && garageSeleccionado != null){
			Button buttonMostrar = (Button) findViewById(R.id.button1);
			Button buttonEstoyenPuerta = (Button) findViewById(R.id.button3);
			TextView tv = (TextView) this.findViewById(R.id.textView1);
			tv.setText(parkingSeleccionado.getParking_number());
			TextView tv4 = (TextView) this.findViewById(R.id.textView4);
			tv4.setText(garageSeleccionado.getLegal_address());
			buttonMostrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ReservaConfirmadaPublicParking.this, MostrarControladorPublicParking.class);
					startActivity(i);
				}
			});
			buttonEstoyenPuerta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        AlertDialog.Builder builder1 = new AlertDialog.Builder(ReservaConfirmadaPublicParking.this);
			        // Yes starts the server request. No only closes the dialog, so the booking
			        // stays open.
			        builder1.setMessage("Vas a finalizar la reserva, después de aceptar no vas a poder mostrar el código de descuento. ¿Has pasado ya por caja, abonado el importe de tu estacionamiento y quieres finalizar la reserva?");
			        builder1.setCancelable(true);
			        builder1.setPositiveButton("Si",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
									// The progress dialog cannot be closed by touching outside it.
									// It stays up until the handler receives a result message.
									showProgressDialog();
									Thread mythread = new Thread(new Runnable() {
										public void run() {
											try {
												doPost("https://www.service.example/api/v1/bookings/", consumer, manejador, reserva);
											} catch (Exception e) {
												e.printStackTrace();
												// Any exception from doPost, including a network or
												// signing failure, is reported as failure code 2.
												// That code produces the error toast.
												Message message = Message.obtain();
												message.what = 1;
												message.arg1 = 2;
												manejador.sendMessage(message);
											}
										}
									});
									mythread.start();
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
			});
		}else{
            // redirreccionamos al splashscreen
            Intent i = new Intent(this,SplashScreenActivity.class);
            startActivity(i);
            finish();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_expansion, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if(id == R.id.menu_call){
	        final String[] items = {"Enviar email", "Llamar a uno de nuestros agentes"};
	         
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("¿Que medio quieres utilizar para ponerte en contacto?").setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                // == compares references. It matches because the array element and the literal
	                // are the same interned string. Any other choice opens the dialer with the
	                // support number filled in.
	                if(items[item] == "Enviar email"){
	                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","info@service.example", null));
	                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Consulta APP");  
	                    startActivity(Intent.createChooser(emailIntent, "Enviar email..."));
	                    
	                }else{
	                String uri = "tel:+34900000000" ;
	                Intent callIntent = new Intent(Intent.ACTION_DIAL);
	                callIntent.setData(Uri.parse(uri));
	                startActivity(callIntent);
	                }
	            }
	        });
	        builder.create().show();
	                
	    }else{
			// The action bar home button just closes this screen. Unknown items go to the
			// superclass, and handled ones return true.
			if (id == android.R.id.home) {
				finish();
			}else{
				return super.onOptionsItemSelected(item);
			}
	    }
	    return true;
	}
	
	private void doPost(String uri, OAuthConsumer consumer, ResponseHandler manejador, Bookings reserva)
			throws IOException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException,
			ParseException {
		// Obtengo datos de la reserva
		int numeroReserva = reserva.getId();
		// For a booking with id 57, the request goes to the bookings path followed by 57/finish/.
		URL url = new URL(uri + numeroReserva + "/finish/");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type","application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");
				
		// The signed query string is converted into an Authorization header. The leading "?" is
		// dropped, each key=value pair is joined with commas after "OAuth ", and the trailing
		// comma is removed. For example, ?a=1&b=2 becomes OAuth a=1,b=2.
		String valoresConsumer =  consumer.sign("");
		String[] headerParams = valoresConsumer.substring(1, valoresConsumer.length()).split("&");
		String enchufamelo = "OAuth "; 
		for (int i = 0; i < headerParams.length; i++) {
			String[] valores = headerParams[i].split("=");
			enchufamelo += valores[0]+"="+ valores[1]+",";
		}
		enchufamelo = enchufamelo.substring(0, enchufamelo.length()-1);
		urlConnection.setRequestProperty("Authorization", enchufamelo);
		// No request body is written; the request is an empty POST carrying only headers.
		urlConnection.setDoOutput(true);
		urlConnection.connect();

		try {
			// Only status 202 counts as a finished booking. Every other status sends failure code
			// 2.
			if (urlConnection.getResponseCode() == 202) {				
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// The \A delimiter makes Scanner return the whole stream as a single token.
				String inputStreamString = new Scanner(in,"UTF-8").useDelimiter("\\A").next();
				try {
					JSONObject objectJson = new JSONObject(inputStreamString);
					if (!objectJson.equals(new JSONObject())) {						
						Ticket factura = new Ticket();
						// The opt getters return 0 for missing minutes and NaN for a missing
						// quantity. A NaN quantity later makes round throw.
						factura.setFree_minutes_used(objectJson.optInt("free_minutes_used"));
						factura.setTotal_minutes(objectJson.optInt("total_minutes"));
						factura.setQuantity(objectJson.optDouble("quantity"));
						((JSONApplication) getApplication()).setFactura(factura);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message message = Message.obtain();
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
			// Runs even when reading or parsing throws. Calling disconnect a second time after the
			// branch above has no further effect.
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Returns one of the DAY_OF_WEEK constants, from Calendar.SUNDAY = 1 to SATURDAY = 7. Setting
	 * Monday as the first day of the week does not change these values.
	 */
	public static int getDayOfTheWeek(Date d) {
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    cal.setTime(d);
	    return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * BigDecimal.valueOf uses the double's shortest decimal form, so HALF_UP rounding works on the
	 * printed digits. For example, 1.2600000000000002 becomes 1.26 and 2.675 becomes 2.68.
	 * Negative places throw IllegalArgumentException, and NaN or infinite values throw
	 * NumberFormatException.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = BigDecimal.valueOf(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					dismissProgressDialog();
					// Read again from the application because doPost stores the new invoice there,
					// on the background thread, before sending the message.
					factura = ((JSONApplication) getApplication()).getFactura();
					final Dialog dialog = new Dialog(context);
					// Cannot be cancelled, so the OK button is the only way out. That guarantees
					// the booking-state update and the navigation below always run.
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.customdialog);
					dialog.setTitle("Facturación");
					TextView text = (TextView) dialog.findViewById(R.id.text);
					// The 3 is only the starting capacity; the builder grows as text is appended.
					StringBuilder sb = new StringBuilder(3);
					// A total of exactly 30 minutes is worded as the minimum charge. Any other
					// total is shown as the time actually used.
					if(factura.getTotal_minutes() == 30){
						sb.append("Se te va a cobrar el minimo de ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");
					}else{
						sb.append("Has utilizado nuestro servicio durante ");
						sb.append(factura.getTotal_minutes());
						sb.append(" minutos");						
					}
					sb.append("\nEl precio del aparcamiento ha sido de ");
					double precio_qualanor = round(factura.getQuantity(),2);
					sb.append(precio_qualanor);
					sb.append("€");
					sb.append("\nSin el descuento de ParkEasy");
					sb.append("\nEl precio del aparcamiento hubiera sido de ");
					// The undiscounted price is 0.042 per minute. For example, 30 minutes gives
					// 1.26 and 45 minutes gives 1.89 after rounding to two places.
					double valor_sin_descuento = factura.getTotal_minutes() * 0.042;
					valor_sin_descuento = round(valor_sin_descuento,2);
					sb.append(valor_sin_descuento);
					sb.append("€ ");
					sb.append("\n");
					text.setText(sb);
					ImageView image = (ImageView) dialog .findViewById(R.id.image);
					image.setImageResource(R.drawable.ic_launcher);
					Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
					// if button is clicked, close the custom dialog
					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
	    					((JSONApplication)getApplication()).setAlquiladoYa(false);
	    					// Without a stored client there is no booking list to update, so the
	    					// flow restarts at the splash screen.
	    					yo = ((JSONApplication)getApplication()).getClient();
	    					if (yo == null) {
	                        // redirreccionamos al splashscreen
		                        Intent i = new Intent(ReservaConfirmadaPublicParking.this, SplashScreenActivity.class);
		                        startActivity(i);
		                        finish();
	    					} else {
	                        	List<Bookings> book = yo.getListBookings();
	                        	// Only the first booking in the client's list is set to state 2,
	                        	// and the list is then stored back on the client. An empty list is
	                        	// left unchanged.
	                        	if (book.size() != 0) {
	        	                	Bookings primeraReserva = book.get(0);
	        	                	primeraReserva.setState(2);
	        	                	yo.setListBookings(book);
	        	                	((JSONApplication)getApplication()).setClient(yo);
	        	                	
	        	                	
	                        	}
		                        Intent i = new Intent(ReservaConfirmadaPublicParking.this, MainActivity.class);
		                        startActivity(i);
		                        finish();
	                        }
						}
					});
					dialog.show();				
				} else if (msg.arg1 == 2) {
					dismissProgressDialog();
					Toast.makeText(getApplicationContext(),"No se ha podido realizar la peticion solicitada en nuestro sistema",Toast.LENGTH_LONG).show();
				}
			}
			// Passes the message on to the base Handler after it has been handled here.
			super.handleMessage(msg);
		}
	}
}
