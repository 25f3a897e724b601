/*
 * Lets the user confirm a booking for the parking space chosen earlier. It reads the signed OAuth
 * consumer, the garage, the parking and its id from the JSONApplication, then shows today's
 * closing time and the garage image. On confirmation, getLineaFacturacion picks a billing line on
 * the main thread, and a worker thread runs doPost. The worker reports back through
 * ResponseHandler with a Message whose what is 1 and whose arg1 is 1 on success or 2 on failure.
 * The handler updates the shared client object, dismisses the progress dialog and opens either
 * PlazaReservada or MainActivity.
 */
package com.qualanor;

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

import com.qualanor.imageshow.DownloadImagesToSDCard;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Billings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Opening_hours;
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
 * Keeps the selections copied from the application in onCreate, plus a handler bound to the main
 * thread. The main thread and the worker threads share resource_uri, manejador and progressDialog.
 */
public class ReservarPlaza extends QualanorBarActivity {

	public static final String TAG = "ReservarPlaza";
	
	Clients cliente;
	
	/**
	 * Returns Calendar's DAY_OF_WEEK, which runs from Sunday=1 to Saturday=7 whatever
	 * setFirstDayOfWeek says, because that setting only affects week-numbering fields; onCreate
	 * remaps the value to a Monday-first scale itself.
	 */
	public static int getDayOfTheWeek(Date d) {
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    cal.setTime(d);
	    return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	Me me;
	OAuthConsumer consumer;
	
	Garages seleccionado;
	Parkings plazaSeleccionada;
	
	String parkingSeleccionado;
	Clients yo;
	
	ProgressDialog progressDialog;
	
	/**
	 * Built while the activity is constructed on the main thread, so this Handler is bound to the
	 * main looper. Its handleMessage therefore runs there even though the messages are sent from
	 * the worker threads in getLineaFacturacion and doPost.
	 */
	final ResponseHandler manejador = new ResponseHandler();
	
	/**
	 * Creates a fresh spinner each time it is called. Touching outside it does not cancel it.
	 * dismissProgressDialog dismisses the one created last, so that method is only valid after
	 * this one has run.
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
	
	int eleccionVehiculo = 1000;	
	int coche = 0;
	
	
	int idFacturacion = 0;
	int eleccionLineaFacturacion = 1000;
	/**
	 * Billing resource URI chosen in getLineaFacturacion. It is set on the main thread before the
	 * worker thread starts, and doPost sends it as the billing field.
	 */
	String resource_uri = null;
	
	List<Vehicles> vehiclesList = new ArrayList<Vehicles>();
	List<Billings> billingsList = new ArrayList<Billings>();
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservar_plaza);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        consumer = ((JSONApplication) this.getApplication()).getConsumerFirmado();
        seleccionado = ((JSONApplication) this.getApplication()).getGarageSeleccionado();
        plazaSeleccionada = ((JSONApplication) this.getApplication()).getParkingSeleccionado();        
        parkingSeleccionado = ((JSONApplication) this.getApplication()).getIdParkingSeleccionado();
        
        // Earlier screens must have stored all four selections in the application; if any of them
        // is null, the else branch restarts from SplashScreenActivity.
        if (consumer != null && seleccionado != null && plazaSeleccionada != null && parkingSeleccionado != null){
        
            TextView horario =  (TextView)findViewById(R.id.textView4);
            Button botonSI = (Button)findViewById(R.id.button1);
            Button botonNO = (Button)findViewById(R.id.button2);
            TextView TV = (TextView) findViewById(R.id.textView2);
            TextView TV2 = (TextView) findViewById(R.id.textView3);
            
            Spannable wordtoSpan = new SpannableString("La hora máxima de la salida de la plaza son las ");        
            // Characters 3 to 26 spell "hora máxima de la salida"; the end index 27 is exclusive.
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 3, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
            TV.setText(wordtoSpan);
            
            Spannable wordtoSpan2 = new SpannableString("Si aceptas dispondras de 30 minutos de cortesía para llegar a tu garaje ");        
            // Colors characters 25 through 47, the "30 minutos de cortesía" phrase and the space after it.
            wordtoSpan2.setSpan(new ForegroundColorSpan(Color.BLUE), 25, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
            TV2.setText(wordtoSpan2);
            
            /*
             * HORA DE CIERRE DE LA PLAZA PARA EL DIA ACTUAL
             */
			
	        int diaActual = getDayOfTheWeek(new Date());
	        String closing_time = null;
	        
			Calendar fecha = new GregorianCalendar();
			int hora = fecha.get(Calendar.HOUR_OF_DAY);
			int minuto = fecha.get(Calendar.MINUTE);
			int segundo = fecha.get(Calendar.SECOND);
									
			// The fields are not zero-padded, so 9:05:03 becomes "9:5:3" before it is parsed with
			// the HH:mm:ss formatter.
			String horaActual = hora+":"+minuto+":"+segundo;
			DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm:ss");

			List<Opening_hours> openingList = plazaSeleccionada.getOpening_hours();
	        
	        // Pasa de Domingo=1..Sabado=7 a Lunes=1..Domingo=7
	        if(diaActual-1 == 0){
	        	diaActual = 8;
	        }
	        // Worked example: Sunday gives 1, is set to 8 above and becomes 7 here; Monday gives 2
	        // and becomes 1, matching the Monday=1 weekday numbers compared below.
	        diaActual--;
	        
			// A row counts only if it is for today's weekday and the selected parking id equals
			// this parking's resource URI. Among the rows whose opening time is earlier than now,
			// the last one in the list sets closing_time; with no such row, closing_time stays
			// null.
			for(Opening_hours oh : openingList){
				if (diaActual == oh.getWeekday() && this.parkingSeleccionado.equals(plazaSeleccionada.getResources_uri())){
					
					DateTime ac = df.parseLocalTime(oh.getOpening_time()).toDateTimeToday();
					DateTime nowHour = df.parseLocalTime(horaActual).toDateTimeToday();
					
					if (ac.isBefore(nowHour))
						closing_time = oh.getClosing_time();
				}			
			}

			// With closing_time null, String.valueOf shows the text "null".
			horario.setText(String.valueOf(closing_time));
            
			new Thread(new Runnable() {
				public void run() {
					
					// The image URL is the service host followed by the garage's url path.
					new DownloadImageTask((ImageView) findViewById(R.id.imageView1))
			        .execute("http://www.host-servicio.example"+seleccionado.getUrl());
				}
			}).start();
        
        
			//IMPLEMENTACIÓN DEL BOTÓN SI
			
        	botonSI.setOnClickListener(new Button.OnClickListener(){
				
				public void onClick(View v) {
					
					cliente = ((JSONApplication) ReservarPlaza.this.getApplication()).getClient();
					
					final int coche = ((JSONApplication) ReservarPlaza.this.getApplication()).getVehiculoAUsar();
					
					// Example: vehicle id 12 gives the URI "/api/v1/vehicles/12/", which is sent
					// as the vehicle field of the booking.
					final String vehiculo = "/api/v1/vehicles/"+coche+"/";
					
					final String parking = plazaSeleccionada.getResources_uri();
            	
	         		// The billing choice, the progress dialog and the background post all happen
	         		// inside getLineaFacturacion.
	         		getLineaFacturacion(cliente, vehiculo, parking);
					            	
				}
			});
			
			// Declining opens MainActivity and finishes this activity, the same as the back
			// actions below.
			botonNO.setOnClickListener(new Button.OnClickListener(){

				public void onClick(View v) {					
					Intent i = new Intent(ReservarPlaza.this, MainActivity.class);
					ReservarPlaza.this.startActivity(i);
					ReservarPlaza.this.finish();					
				}
				
			});
			
        } else {
    		Intent i = new Intent(ReservarPlaza.this, SplashScreenActivity.class);
			ReservarPlaza.this.startActivity(i);
			ReservarPlaza.this.finish();	
        }		
	}
		
	/**
	 * Overrides the default back behaviour: it opens MainActivity and finishes this activity.
	 */
	@Override
	public void onBackPressed() {       
			Intent i = new Intent(ReservarPlaza.this, MainActivity.class);
			ReservarPlaza.this.startActivity(i);
			ReservarPlaza.this.finish();    		
    	
	}
	
	@SuppressLint("SimpleDateFormat")
	private void doPost(String uri, OAuthConsumer consumer, ResponseHandler manejador, String parking, String vehiculo, String resource_uri_billing) 
    		throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ParseException, JSONException
{
    	URL url = new URL("https://www.host-servicio.example/api/v1/bookings/");
    	
    	String parkingComillas  = "\""+parking+"\"";
    	String vehiculoComillas = "\""+vehiculo+"\"";
    	String billingsComillas = "\""+resource_uri_billing+"\"";
    		
    	// The payload is built by concatenation, with each value in quotes, e.g. {"parking":
    	// "/p/", "vehicle": "/api/v1/vehicles/12/", "billing": "/b/"}.
    	String JSONPayload = "{"+
    			"\"parking\": "+parkingComillas+", "+
    			"\"vehicle\": "+vehiculoComillas+", "+
    			"\"billing\": "+billingsComillas+
  		"}";
    	
    	
    	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    	urlConnection.setRequestProperty("Accept","application/json");
		urlConnection.setRequestProperty("Content-Type","application/json; charset=utf8");
		urlConnection.setRequestMethod("POST");			
		
		// Signing an empty URL with signpost returns the OAuth parameters as a query string that
		// starts with "?", and the lines below turn that string into the header value.
		String valoresConsumer = consumer.sign("");
						
		// Monta la cabecera Authorization con los parametros OAuth firmados
		valoresConsumer = valoresConsumer.substring(1, valoresConsumer.length());
		// Example: "?oauth_nonce=n&oauth_signature=s" loses its "?", splits into two pairs and
		// becomes "OAuth oauth_nonce=n,oauth_signature=s" once the trailing comma is dropped.
		String[] headerParams = valoresConsumer.split("&");
		
		String enchufamelo = "OAuth ";
		
		for(int i=0;i<headerParams.length;i++){
			String[] valores = headerParams[i].split("=");
			// Each pair needs an "=" followed by a value; otherwise valores[1] throws
			// ArrayIndexOutOfBoundsException, doPost fails and the caller reports failure.
			enchufamelo += valores[0]+"="+valores[1]+",";	
		}
		enchufamelo = enchufamelo.substring(0,enchufamelo.length()-1);
		
		urlConnection.setRequestProperty("Authorization", enchufamelo);
    	
		// Output has to be enabled before connect so that the JSON body can be written to the
		// request stream.
		urlConnection.setDoOutput(true);
		urlConnection.connect();
		
		// Send the request
	    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
	    
	    wr.writeBytes(JSONPayload);
	    wr.flush();
	    wr.close();
	    
	    // Only 201 Created counts as success; any other status sends the arg1 2 failure message.
	    if (urlConnection.getResponseCode() == 201){
    		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// The "\\A" delimiter makes next() return the whole body in one token. An empty body
			// throws, and the caller's catch tells the handler that the booking failed.
			String inputStreamString = new Scanner(in,"UTF-8").useDelimiter("\\A").next();
    		urlConnection.disconnect();
    		in.close();
    		
    		//Recojo el JSONObject
    		
			JSONObject objectJson = new JSONObject(inputStreamString);
			Bookings reserva = new Bookings();
			
			// An empty JSON object leaves the booking with its default id and parking.
			if(objectJson.length() != 0){
				reserva.setId(objectJson.optInt("id"));
				reserva.setParking(objectJson.optString("parking"));	
			}
														
    		((JSONApplication) this.getApplication()).setBookingNow(reserva);
    		
            // Busco el parking seleccionado
            List<Parkings> arrayBookings = ((JSONApplication) this.getApplication()).getHorasParking();
            // The last entry whose resource URI equals the selected parking id wins. If none
            // matches, parkingPhotos stays null, the photo loop throws NullPointerException and
            // the caller's catch reports failure.
            int searchListLength = arrayBookings.size();
            Parkings parkingPhotos = null;
            for (int i=0; i < searchListLength; i++) {
                if (arrayBookings.get(i).getResources_uri().equals(parkingSeleccionado)) {
                	parkingPhotos = arrayBookings.get(i);
                }
            }
            
            //Descargo las fotos
            for(int i=0;i<parkingPhotos.getPhotosList().size();i++){            	
            	// One DownloadImagesToSDCard is created for each photo entry of the matched
            	// parking.
            	new DownloadImagesToSDCard(parkingPhotos.getPhotosList().get(i));
            }
            
			Clients yo =  ((JSONApplication) this.getApplication()).getClient();
			List<Bookings> book = yo.getListBookings();
			
			((JSONApplication) this.getApplication()).setAlquiladoYa(true);
			
    		// Sets the state of the client's first booking to 0. The handler repeats this step on
    		// success, and it also adds a booking when the list is empty.
    		if (book.size()!=0){
    			book.get(0).setState(0);
    			yo.setListBookings(book);

    		}
						
			// A message with what 1 and arg1 1 is the success signal that ResponseHandler handles.
			Message message = Message.obtain();
			message.what = 1;// cualquier entero, indica el tipo de mensaje
			message.arg1 = 1; // valor1
			manejador.sendMessage(message);
							
    	} else{ //En caso de error en el servidor aviso al manejador
    		urlConnection.disconnect();
    		Message message = Message.obtain();
			message.what = 1;// cualquier entero, indica el tipo de mensaje
			message.arg1 = 2; // valor1
		    manejador.sendMessage(message);
    	}
	    
    }
	
	/**
	 * Collects the client's billing descriptions in list order, so an index in the dialog maps
	 * straight back into billingsList. With more than one line the user picks; with none, a notice
	 * finishes the activity; with exactly one, that line is used directly. Each posting path first
	 * shows the progress dialog and then runs doPost on a new thread, because Android forbids
	 * network I/O on the main thread; any exception turns into the arg1 2 failure message.
	 */
	public void getLineaFacturacion(Clients cliente, final String vehiculo, final String parking){
		 
		 ArrayList<String> variasLineasFacturacion = new ArrayList<String>();

		 billingsList = cliente.getListBillings();
		 
		 for (Billings lineasFacturacion : billingsList){
			 // After the loop, idFacturacion holds the id of the last billing line.
			 idFacturacion = lineasFacturacion.getId();
			 variasLineasFacturacion.add(lineasFacturacion.getDescription());
		 }
		 
		 if(variasLineasFacturacion.size() >1){
			 
			 final String[] items = new String[variasLineasFacturacion.size()];
			 
			 for(int i=0;i<variasLineasFacturacion.size();i++){
				 items[i] = variasLineasFacturacion.get(i); 
			 }
			 
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
			 builder.setTitle("¿Donde quieres que te facturemos esta reserva?")
			    .setItems(items, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int item) {
			               // The 'item' argument contains the index position
			               // of the selected item
			        	   
			        	   Log.i("Dialogos", "Opción elegida: "+item);
			        	   // item indexes billingsList directly, because items was filled in the
			        	   // same order.
			        	   resource_uri = billingsList.get(item).getResource_uri();
			        	   
			        	   showProgressDialog();
			        	   new Thread(new Runnable() {
 							public void run() {
 								try {
 									doPost("https://www.host-servicio.example/api/v1/bookings/", consumer, manejador, parking, vehiculo, resource_uri);					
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
			 
			 AlertDialog alert12 = builder.create();
			 
			 alert12.show();
		 }else if(variasLineasFacturacion.size() == 0){			 			 

			 AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			 builder2.setMessage("No tienes ninguna linea de facturación para que cobremos la reserva de la plaza, debes introducirla en nuestra web");
			 builder2.setCancelable(true);
			 builder2.setPositiveButton("Entiendo", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 ReservarPlaza.this.finish();
					 }
			 });
					              
			 AlertDialog alert12 = builder2.create();
			 
			 alert12.show();
		 }else{
			 // Exactly one billing line: its URI is used without asking the user.
			 resource_uri = billingsList.get(0).getResource_uri();
			 
			 showProgressDialog();
			 
			 new Thread(new Runnable() {
				public void run() {
					try {
						doPost("https://www.host-servicio.example/api/v1/bookings/", consumer, manejador, parking, vehiculo, resource_uri);					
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
	 * Handles only messages whose what is 1, always on the main thread, so it can dismiss the
	 * dialog and start activities.
	 */
	@SuppressLint("HandlerLeak")
    class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	
        	if(msg.what==1){
				//ACTUALIZAMOS AL USUARIO CON LO QUE LE HA GUARDADO
				if(msg.arg1==1){
								
					// On success the client is stored back with a first booking whose state is 0,
					// and then PlazaReservada opens.
					yo = ((JSONApplication) ReservarPlaza.this.getApplication()).getClient();
					List<Bookings> book = yo.getListBookings();
					List<Vehicles> listvehicles = yo.getListvehicles();
					List<Billings> listBillings = yo.getListBillings();
					
					((JSONApplication) ReservarPlaza.this.getApplication()).setAlquiladoYa(true);
					
		    		// When the list is empty, a new Bookings is added so that there is always a
		    		// first entry to mark.
		    		if (book.size()!=0){
		    			book.get(0).setState(0);
		    			yo.setListBookings(book);
		    			yo.setListvehicles(listvehicles);
		    			yo.setListBillings(listBillings);
		    			((JSONApplication) ReservarPlaza.this.getApplication()).setClient(yo);
		    		}else{
		    			book.add(new Bookings());
		    			book.get(0).setState(0);
		    			yo.setListBookings(book);
		    			yo.setListvehicles(listvehicles);
		    			yo.setListBillings(listBillings);
		    			((JSONApplication) ReservarPlaza.this.getApplication()).setClient(yo);
		    		}
		    		
					Intent i = new Intent(ReservarPlaza.this, PlazaReservada.class);
					ReservarPlaza.this.dismissProgressDialog();
					ReservarPlaza.this.startActivity(i);
					ReservarPlaza.this.finish();
									
				}else if(msg.arg1==2){
					
					me = ((JSONApplication) ReservarPlaza.this.getApplication()).getMe();
					
					// A negative free-minute balance picks a message asking the user to pay the
					// deficit; otherwise a generic retry message is shown. Both cases return to
					// MainActivity.
					if (me.getFree_minutes()<0){
						
						Toast.makeText(getApplicationContext(), "No se ha podido realizar la reserva de la plaza, tienes un deficit de minutos y debes abonarlos antes de reservar.", Toast.LENGTH_LONG).show();
						Intent i = new Intent(ReservarPlaza.this, MainActivity.class);
						ReservarPlaza.this.dismissProgressDialog();
						ReservarPlaza.this.startActivity(i);
						ReservarPlaza.this.finish();
						
					}else{
						
						Toast.makeText(getApplicationContext(), "No se ha podido realizar la reserva de la plaza, prueba en otro momento.", Toast.LENGTH_LONG).show();
						Intent i = new Intent(ReservarPlaza.this, MainActivity.class);
						ReservarPlaza.this.dismissProgressDialog();
						ReservarPlaza.this.startActivity(i);
						ReservarPlaza.this.finish();	
						
					}
	
				}else if(msg.arg2 == 0){
					// Reached for messages whose what is 1, whose arg1 is neither 1 nor 2 and
					// whose arg2 is 0.
					ReservarPlaza.this.dismissProgressDialog();
				Toast.makeText(getApplicationContext(), "No se han podido recuperar los horarios de nuestro sistema", Toast.LENGTH_LONG).show();
			}
		}
            super.handleMessage(msg);
        }
    }

	/**
	 * Override of QualanorBarActivity's back hook; like onBackPressed, it opens MainActivity and
	 * finishes this activity.
	 */
	@Override
	protected void whereBackAction() {
		Intent i = new Intent(ReservarPlaza.this, MainActivity.class);
		ReservarPlaza.this.startActivity(i);
		ReservarPlaza.this.finish();
		
	}
	
}
