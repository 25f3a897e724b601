/*
 * Books a public parking space for the signed-in client. The process starts when the user confirms
 * in the activity built by onCreate. getLineaFacturacion then picks a billing line, asking the
 * user if there are several, and starts a worker thread that runs doPost. doPost sends the booking
 * as JSON to the bookings endpoint, signed with the shared OAuth consumer, and stores the result
 * in JSONApplication. The worker never touches views: it posts a what=1 message whose arg1 is 1
 * for success or 2 for failure. ResponseHandler reads that message on the UI thread, updates the
 * client's bookings, dismisses the progress dialog and moves to the next screen.
 */
package com.qualanor.publicparking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.QualanorBarActivity;
import com.qualanor.DownloadImageTask;
import com.qualanor.MainActivity;
import com.qualanor.PlazaReservada;
import com.qualanor.R;
import com.qualanor.SplashScreenActivity;
import com.qualanor.imageshow.DownloadImagesToSDCard;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Billings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Parkings;
import com.qualanor.json.utils.Vehicles;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the consumer, garage, selected space and parking id from JSONApplication, all of which
 * must be set before this activity starts.
 */
public class ReservarPlazaParkingPublico extends QualanorBarActivity {

	public static final String TAG = "ReservarPlaza";

	//DATOS PARA LA AUTENTICACION
	OAuthConsumer consumer;
	//GARAJE SELECCIONADO
	Garages seleccionado;
	//DATOS DEL CLIENTE
	Clients yo;
	Clients cliente;
	Me me;
	Parkings plazaSeleccionada;
	int eleccionVehiculo = 1000;
	int coche=0;
	int idFacturacion = 0;
	int eleccionLineaFacturacion = 1000;
	String parkingSeleccionado;
	/**
	 * Billing resource URI chosen on the UI thread, then read by the worker thread that calls
	 * doPost.
	 */
	String resource_uri = null;
	//MANEJADOR DE RESPUESTAS
	final ReservarPlazaParkingPublico.ResponseHandler manejador = new ReservarPlazaParkingPublico.ResponseHandler();
	//DIALOG DE RESERVA
	ProgressDialog progressDialog;
	
	List<Vehicles> vehiclesList = new ArrayList<Vehicles>();
	/**
	 * Replaced by the client's own list in getLineaFacturacion, so a dialog item index addresses
	 * this list directly.
	 */
	List<Billings> billingsList = new ArrayList<Billings>();

	/**
	 * Builds a new dialog on each call and keeps it in progressDialog, which dismissProgressDialog
	 * relies on, so it must run before any result message arrives.
	 */
	private void showProgressDialog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Contactando con el servidor, por favor espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	private void dismissProgressDialog(){
		progressDialog.dismiss();
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_parking_registrar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		//RECOGEMOS EL OAuthConsumer DE LA APLICACION
		consumer = ((JSONApplication) getApplication()).getConsumerFirmado();
		//RECOGEMOS EL GARAJE SELECCIONADO
		seleccionado = ((JSONApplication) getApplication()).getGarageSeleccionado();		
        //RECOGEMOS LA PLAZA EN LA QUE SE HA PULSADO LA RESERVA
		plazaSeleccionada = ((JSONApplication) getApplication()).getParkingSeleccionado();		
		// IDENTIFICAMOS QUE PARKING ES EL SELECCIONADO PARA LUEGO PETICION DE FOTO
		parkingSeleccionado = ((JSONApplication) getApplication()).getIdParkingSeleccionado();
		
		// If any shared value is missing, for example after the process was recreated, the
		// activity goes back to the splash screen instead of building the view.
		if((consumer == null)||(seleccionado == null)||(plazaSeleccionada == null)||(parkingSeleccionado==null)){
			Intent i = new Intent(ReservarPlazaParkingPublico.this, SplashScreenActivity.class);
			startActivity(i);
			finish();
		}else{		
			Button botonSI = (Button) findViewById(R.id.button1);
			Button botonNO = (Button) findViewById(R.id.button2);
			
			TextView TV2 = (TextView) findViewById(R.id.textView3);
			
			// Characters 25 to 47 colour "30 minutos de cortesía " in blue. The phrase starts
			// after the 25 characters of "Si aceptas dispondras de " and the span end 48 is
			// exclusive.
			Spannable wordtoSpan2 = new SpannableString("Si aceptas dispondras de 30 minutos de cortesía para llegar a tu garaje ");
			wordtoSpan2.setSpan(new ForegroundColorSpan(Color.BLUE),25,48,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			TV2.setText(wordtoSpan2);
			
			
			// The image task is started from a plain thread, and the ImageView is looked up inside
			// run().
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					new DownloadImageTask((ImageView) findViewById(R.id.imageView1)).execute("http://www.parkingapp.example"+seleccionado.getUrl());					
				}
			}).start();

			
			
			
			botonSI.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cliente = ((JSONApplication) getApplication()).getClient();
					// The vehicle id from JSONApplication becomes a resource path, for example 7
					// gives "/api/v1/vehicles/7/".
					int coche = ((JSONApplication) getApplication()).getVehiculoAUsar();
					
					final String vehiculo = "/api/v1/vehicles/"+ coche+ "/";
					final String parking = plazaSeleccionada.getResources_uri();
					getLineaFacturacion(cliente, vehiculo, parking);
					
					

				}					
				});
			// Declining discards the booking and returns to MainActivity, the same as
			// onBackPressed and whereBackAction.
			botonNO.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
								
					Intent i = new Intent(ReservarPlazaParkingPublico.this, MainActivity.class);
					startActivity(i);
					finish();


				}
			});
		}
	}	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(ReservarPlazaParkingPublico.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Blocking network call, so it runs only on the worker threads started in getLineaFacturacion.
	 * It reports its outcome only through manejador, and the POST always goes to the fixed
	 * bookings URL.
	 */
	@SuppressLint("SimpleDateFormat")
	private void doPost(String uri, OAuthConsumer consumer,
			ResponseHandler manejador, String parking, String vehiculo, String resource_uri_billing)
					throws IOException, OAuthMessageSignerException,
					OAuthExpectationFailedException, OAuthCommunicationException,
					ParseException, JSONException {

		//PREPARAMOS EL PAYLOAD
		
		String parkingComillas = "\"" + parking + "\"";
        String vehiculoComillas = "\"" + vehiculo + "\"";
        String billingsComillas = "\"" + resource_uri_billing + "\"";
		
		
        // The three resource URIs are wrapped in quotes as they are, giving for example
        // {"parking": "/p/", "vehicle": "/api/v1/vehicles/7/", "billing": "/b/"}.
        String JSONPayload = "{\"parking\": " + parkingComillas + ", \"vehicle\": "
                + vehiculoComillas + ", \"billing\": " + billingsComillas + "}";
        
       
		//CONFIGURAMOS LA URL DE LA RESERVA
		URL url = new URL("https://www.parkingapp.example/api/v1/bookings/");
		//ABRIMOS LA CONEXION
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		//METEMOS LAS CABECERAS DE APPLICATION/JSON, PONEMOS EL OAUTH Y CONFIGURAMOS EL TIPO DE METODO HTTP
		urlConnection.setRequestProperty("Accept", "application/json");
		// Both headers and the method are set before connect(), which is required once the
		// connection is open.
		urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");
		//FIRMAMOS EL CONSUMER
		String valoresConsumer = consumer.sign("");
		//QUITAMOS EL PRIMER CARACTER DE LA CADENA
		valoresConsumer = valoresConsumer.substring(1, valoresConsumer.length());
		//CREAMOS UN ARRAY DE VALORES SEPARADOS POR &
		String[] headerParams = valoresConsumer.split("&");
		//CREAMOS UNA CADENA QUE TENDRA LA AUTENTICACION COMPLETA
		String enchufamelo = "OAuth ";
		//RECORREMOS EL ARRAY DE VALORES Y METEMOS EN LA CADENA PARA LA AUTENTICACION TOTAL
		int i;
		// Turns the signed query string into an OAuth header. The first character is dropped, then
		// each k=v pair is split on & and rejoined with commas. For example "?a=1&b=2" becomes
		// "OAuth a=1,b=2,".
		for(i=0; i< headerParams.length; i++){
			//DIVIDIMOS CADA VALOR EN SUS COMPONENTES POR =
			String[] valores = headerParams[i].split("=");
			//CREAMOS LA LINEA Y ESTRUCTURA DE DATOS
			enchufamelo = enchufamelo+valores[0]+"="+valores[1]+",";
		}
		// Strips the comma added after the last pair, giving "OAuth a=1,b=2".
		enchufamelo = enchufamelo.substring(0, enchufamelo.length()-1);
		
		//INTRODUCIMOS EL OAUTH EN LA CABECERA HTTP
		urlConnection.setRequestProperty("Authorization", enchufamelo);

		//HABILITAMOS POST DE DATOS
		urlConnection.setDoOutput(true);		
		//REALIZAMOS LA PETICION
		urlConnection.connect();
		
		//CREAMOS EL OS
		DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		//PONEMOS EL JSON PAYLOAD
		wr.writeBytes(JSONPayload);
		wr.flush();
		wr.close();
		//OBTENEMOS LA RESPUESTA
		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED){
			// Only a 201 Created response counts as a successful booking. Every other status goes
			// to the failure message.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			//CONVERSION DE INPUTSTREAM A STRING
			java.util.Scanner h = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
			// The \A delimiter makes the Scanner return the whole body as one token.
			String inputStreamString = h.next();
			//CERRAMOS LA CONEXION
			urlConnection.disconnect();
			//CERRAR INPUT STREAM
			in.close();
			
			// Only the new booking's id and parking are kept, and optInt and optString give
			// defaults when a key is missing.
			JSONObject objectJson = new JSONObject(inputStreamString);
			
			Bookings reserva = new Bookings();
			
			if(!objectJson.equals(new JSONObject())){
				reserva.setId(objectJson.optInt("id"));
				reserva.setParking(objectJson.optString("parking"));
			}
			((JSONApplication)getApplication()).setBookingNow(reserva);
			
			List<Parkings> arrayBookings = ((JSONApplication) getApplication()).getHorasParking();
			int searchListLength = arrayBookings.size();
			Parkings parkingPhotos = null;
			// Finds the parking whose resource URI matches the selected one. If several match, the
			// last match is the one kept.
			for(i=0; i<searchListLength; i++){
				if(arrayBookings.get(i).getResources_uri().equals(parkingSeleccionado)){
					parkingPhotos = arrayBookings.get(i);
				}
			}
			// Each photo of that parking is passed to DownloadImagesToSDCard.
			for(i=0; i < parkingPhotos.getPhotosList().size(); i++){
				
				new DownloadImagesToSDCard(parkingPhotos.getPhotosList().get(i));
				
			}
			
			//OBTENEMOS LOS DATOS DEL CLIENTE Y CAMBIAMOS EL ESTADO DE LA RESERVA PARA DESBLOQUEAR LA EDICION
			Clients yo = ((JSONApplication) getApplication()).getClient();
			List<Bookings> book = yo.getListBookings();
    		((JSONApplication) getApplication()).setAlquiladoYa(true);
			// Marks the client's first booking with state 0 and sets the rented flag.
			// ResponseHandler repeats this on the UI thread.
			if(book.size()!=0){			
    			book.get(0).setState(0);	
    			yo.setListBookings(book);
			}
			// what=1 with arg1=1 is the success code that ResponseHandler expects.
			Message message = Message.obtain();
			message.what = 1;
			message.arg1 = 1;		
			manejador.sendMessage(message);
			
			
		}else{
			//EN CASO DE QUE LA RESPUESTA SEA DISTINTA A 201 SE AVISA DEL FALLO
			urlConnection.disconnect();
			
			// arg1=2 is the failure code. The catch blocks in getLineaFacturacion send the same
			// code when doPost throws.
			Message message = Message.obtain();
			message.what = 1;
			message.arg1 = 2;		
			manejador.sendMessage(message);

		}
		
	}	
	
	/**
	 * Picks the billing line and then starts the POST, choosing among three cases. Several lines
	 * open a chooser dialog, none shows a notice that closes the activity, and exactly one is used
	 * directly.
	 */
	public void getLineaFacturacion( Clients cliente, final String vehiculo, final String parking){
		
		final ArrayList<String> variasLineasFacturacion = new ArrayList<String>();			
		
		this.billingsList= cliente.getListBillings();
		
		for(Billings lineasFacturacion: this.billingsList){
	
			// Once the loop ends, idFacturacion holds the id of the last billing line.
			this.idFacturacion = lineasFacturacion.getId();
			variasLineasFacturacion.add(lineasFacturacion.getDescription());
		}
		// Items are added in list order, so the chosen dialog index also indexes billingsList.
		if(variasLineasFacturacion.size() > 1 ){				
				String[] items = new String[variasLineasFacturacion.size()];
				for(int i=0; i<variasLineasFacturacion.size(); i++){
					items[i] = variasLineasFacturacion.get(i);									
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ReservarPlazaParkingPublico.this);
				builder.setTitle("¿Donde quieres que te facturemos esta reserva?")
				.setItems(items,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int item){
							Log.i("Dialogos", "Opción elegida: " + item);
							
							// resource_uri is assigned before the thread starts, so the thread
							// reads the chosen value.
							resource_uri = billingsList.get(item).getResource_uri();
							
							showProgressDialog();
					        
					        // Every exception from doPost is turned into a failure message, so the
					        // progress dialog is always closed by the handler.
					        new Thread(new Runnable() {										
								@Override
								public void run() {
									try {
										doPost("https://www.parkingapp.example/api/v1/bookings/", consumer, manejador, parking, vehiculo, resource_uri);										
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
				});
				AlertDialog alert = builder.create();
				alert.show();
				
		}else if(variasLineasFacturacion.size() == 0){
			// With no billing lines the booking cannot be made, so the only button closes this
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(ReservarPlazaParkingPublico.this);
			builder.setMessage("No tienes ninguna linea de facturación para que cobremos la reserva de la plaza, debes introducirla en nuestra web")
					.setCancelable(true)
					.setPositiveButton("Entiendo", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
						});
				AlertDialog alert = builder.create();
				alert.show();

		}else{
			// The single billing line is used without asking the user.
			resource_uri = billingsList.get(0).getResource_uri();
			
	        showProgressDialog();
	        
	        new Thread(new Runnable() {										
				@Override
				public void run() {
					try {
						doPost("https://www.parkingapp.example/api/v1/bookings/", consumer, manejador, parking, vehiculo, resource_uri);										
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
	}

	
	/**
	 * The action bar's back action leads to MainActivity, the same as the back button.
	 */
	@Override
	protected void whereBackAction() {
		Intent i = new Intent(ReservarPlazaParkingPublico.this, MainActivity.class);
		startActivity(i);
		finish();
	}	
	
	/**
	 * Created in a field initializer when the activity is constructed, so it is bound to the main
	 * looper and its callbacks can touch views and dialogs.
	 */
	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {

			// Only what=1 is handled, and arg1 tells success from failure.
			if(msg.what==1){

				//TENEMOS QUE COMPROBAR LAS POSIBLES RESPUESTAS QUE NOS VEAMOS A MOSTRAR PARA SABER EL EXITO O FRACASO
				//COMPROBAMOS 
				if(msg.arg1 == 1){

	    			//OBTENEMOS LOS DATOS DEL CLIENTE Y CAMBIAMOS EL ESTADO DE LA RESERVA PARA DESBLOQUEAR LA EDICION
	            	yo = ((JSONApplication) getApplication()).getClient();
	            	List<Bookings> book = yo.getListBookings();
	            	List<Vehicles> listvehicles = yo.getListvehicles();
	            	List<Billings> listBillings = yo.getListBillings();
	        		((JSONApplication) getApplication()).setAlquiladoYa(true);
	    			// With no stored bookings, an empty Bookings is added so the client always has
	    			// a first booking in state 0. The vehicle and billing lists are written back
	    			// as they were read.
	    			if(book.size()!=0){
	        			book.get(0).setState(0);
	        			
	        			yo.setListBookings(book);
	        			yo.setListvehicles(listvehicles);
	        			yo.setListBillings(listBillings);

	        			((JSONApplication) getApplication()).setClient(yo);
	        			
	        		}else{
	        			book.add(new Bookings());
	        			book.get(0).setState(0);
	        			yo.setListBookings(book);
	        			yo.setListvehicles(listvehicles);
	        			yo.setListBillings(listBillings);

	        			((JSONApplication) getApplication()).setClient(yo);
	        		}
	    			
	    			Intent i = new Intent(ReservarPlazaParkingPublico.this, PlazaReservada.class);
	    			// The progress dialog is dismissed before the activity finishes and opens the
	    			// confirmation screen.
	    			dismissProgressDialog();
	    			startActivity(i);
	    			finish();
					
					
				} else if(msg.arg1 == 2){					
					//AVISAMOS DEL DEFICIT DE MINUTOS GRATIS QUE HAY QUE ABONAR
					me = ((JSONApplication) getApplication()).getMe();
					// A negative free-minutes balance on the Me object selects the deficit
					// message. Otherwise a generic retry message is shown, and both paths return
					// to MainActivity.
					if(me.getFree_minutes() < 0){
						Toast.makeText(getApplicationContext(), "No se ha podido realizar la reserva de la plaza, tienes un deficit de minutos y debes abonarlos antes de reservar.",Toast.LENGTH_LONG).show();
						Intent i = new Intent(ReservarPlazaParkingPublico.this, MainActivity.class);
		    			dismissProgressDialog();
		    			startActivity(i);
		    			finish();
					}else{
						Toast.makeText(getApplicationContext(), "No se ha podido realizar la reserva de la plaza, prueba en otro momento.",Toast.LENGTH_LONG).show();
						Intent i = new Intent(ReservarPlazaParkingPublico.this, MainActivity.class);
		    			dismissProgressDialog();
		    			startActivity(i);
		    			finish();
					}
				}else if (msg.arg2 == 0){
					dismissProgressDialog();
					Toast.makeText(getApplicationContext(), "No se han podido recuperar los horarios de nuestro sistema",Toast.LENGTH_LONG).show();
				}
			
			}
			super.handleMessage(msg);
		}	
	}


	
}
