/*
 * Shows one garage that the user has already selected, with its address and image, a spinner of
 * parking modes with fixed prices, and a button that moves on to the booking screen. The signed
 * OAuth consumer and the selected garage come from the shared JSONApplication object. If either is
 * missing, the screen sends the user to the splash screen instead. Otherwise a background thread
 * fetches the garage's parking spots, filtered by the chosen vehicle size, and writes the last one
 * returned back to the application as the selected parking. The booking screen depends on that
 * stored parking.
 */
package com.qualanor.publicparking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.QualanorBarActivity;
import com.qualanor.DownloadImageTask;
import com.qualanor.MainActivity;
import com.qualanor.R;
import com.qualanor.SplashScreenActivity;
import com.qualanor.imageshow.DownloadImagesToSDCardGarage;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Parkings;
import com.qualanor.utils.ContextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicParkingDescription  extends QualanorBarActivity {

	OAuthConsumer consumer;
	TextView direccionPlaza;
	TextView precioNormal;
	TextView precioQualanor;
	Spinner spinner;
	Button button;
	ProgressDialog progressDialog;
	/**
	 * Overwritten in onCreate by the application's selected garage, which can be null. This
	 * default instance is only a placeholder until then.
	 */
	Garages seleccionado = new Garages();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_parking_description);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		direccionPlaza = (TextView) findViewById(R.id.textView2);
        precioNormal = (TextView) findViewById(R.id.textView4);
        precioQualanor = (TextView) findViewById(R.id.textView6);
        spinner = (Spinner) findViewById(R.id.spinner);
        button = (Button) findViewById(R.id.button1);
	
        // Both values are kept in the application object by earlier screens. Without either one,
        // the spot request cannot be signed or filtered.
        consumer = ((JSONApplication) getApplicationContext()).getConsumerFirmado();
		seleccionado = ((JSONApplication)getApplication()).getGarageSeleccionado();
        // runActivity uses both the consumer and the garage, so it runs only when both exist. Any
        // other case restarts the flow at the splash screen.
        if (consumer != null && seleccionado != null) {
        	runActivity();
        }else{
            // redirreccionamos al splashscreen
            Intent i = new Intent(this,SplashScreenActivity.class);
            startActivity(i);
            finish();
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
            	Object item = parent.getItemAtPosition(pos);
            	// Matches on the item's displayed text, so these strings must stay identical to
            	// the spinner's entries. Any other label, such as the placeholder prompt, clears
            	// both prices.
            	if (item.toString().equals("Por horas")){
            		precioNormal.setText("2.5 € / Hora");
            		precioQualanor.setText("1.5 € / Hora");
            	}else if(item.toString().equals("1 día o varios")){
            		precioNormal.setText("8 € / Dia");
            		precioQualanor.setText("6 € / Dia");
            	}else if (item.toString().equals("1 semana o varias")){
            		precioNormal.setText("24 € / Semana");
            		precioQualanor.setText("16 € / Semana");
            	}else{
            		precioNormal.setText("");
            		precioQualanor.setText("");
            	}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	}
	
    private void runActivity(){
		// Network access runs off the main thread. Because Toast and view changes must happen on
		// the UI thread, a failure is posted back through runOnUiThread.
		Thread mythread = new Thread(new Runnable() {
			public void run() {
				try {
					doGet("https://www.service.example/api/v1/parkings/", consumer);
				} catch (Exception e) {
					e.printStackTrace();
					// Sin las plazas de este parking no se puede reservar
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "No se han podido recuperar las plazas de nuestro sistema", Toast.LENGTH_LONG).show();
							// With no spots stored in the application, the booking screen would
							// have no parking to work with, so the button is switched off.
							button.setEnabled(false);
						}
					});
				}
			}
		});
		mythread.start();
		// Both image downloads start at the same time as the spot request. None of them waits for
		// the others.
		new DownloadImagesToSDCardGarage(seleccionado);
		new DownloadImageTask((ImageView) findViewById(R.id.imageView1))
        .execute("http://www.service.example"+seleccionado.getUrl());
		direccionPlaza.setText(String.valueOf(seleccionado.getLegal_address()));
    	button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The placeholder entry means no mode was picked, so the user stays on this screen
				// and an error is attached to the spinner.
				if (spinner.getSelectedItem().toString().equals("Elige tu modo de aparcamiento")){
					showError(spinner, "El formato de correo no es válido");
				}else{
		            Intent i = new Intent(PublicParkingDescription.this, ReservarPlazaParkingPublico.class);
		            startActivity(i);
		            finish();
				}
			}
		});
	}
    
    @Override
    public void onBackPressed() {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
            return;

} 
	
	
	@Override
	protected void whereBackAction() {
        Intent mainIntent = new Intent().setClass(PublicParkingDescription.this, MainActivity.class);
        startActivity(mainIntent);
        finish();  
  }
	
	private void doGet(String uri, OAuthConsumer consumer) throws Exception {
		// sign("") returns the OAuth parameters as a query string. Each "?" in it is replaced so
		// that format=json becomes the first parameter, followed by the signature fields.
		String params = consumer.sign("").replace("?", "?format=json&");
        // The garage id and the vehicle size are appended, so the server returns only spots in
        // this garage that fit the chosen vehicle.
        params += "&garage_id="+seleccionado.getId();
        int vehiculoElegido = ((JSONApplication)getApplication()).getVehiculoAUsarSize();
        String concatUrl = "&size=" + vehiculoElegido;
        params += concatUrl;
		URL url = new URL(uri + params);
        URLConnection uc = url.openConnection();
        uc.connect();
        // The whole body is read line by line, with a newline after each line, and the reader is
        // closed even if a read fails.
        BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
        String inputLine, contenido="";
        try {
            while ((inputLine = in.readLine()) != null) {
                contenido += inputLine + "\n";
            }
        } finally {
            in.close();
        }
        JSONObject jsonObj = new JSONObject(contenido);
        if (!jsonObj.equals(new JSONObject())){
        	List<Parkings> arrayBookings = new ArrayList<Parkings>();
        	// getJSONArray throws a JSONException if the body has no "objects" array. The
        	// exception propagates to runActivity, which shows the error toast and disables the
        	// button.
        	JSONArray arrayJSONBookings = jsonObj.getJSONArray("objects");
        	Parkings p;
        	// The application setters run on every pass, so after the loop the selected parking
        	// and its resource URI belong to the last element. For example, with three objects the
        	// third one wins. An empty array leaves the previous selection unchanged.
        	for (int k = 0; k < arrayJSONBookings.length(); k++) {
    			p = new Parkings();
    			p.parseDataParkings(arrayJSONBookings.getJSONObject(k));
        		arrayBookings.add(p);
        		((JSONApplication)getApplicationContext()).setParkingSeleccionado(p);
        		((JSONApplication)getApplicationContext()).setIdParkingSeleccionado(p.getResources_uri());
        	}
	        return ;
        }else{
        	return;
        }
        
	}
	
	 /**
     * Muestra un mensaje de error asociado al spinner.
     * @param txtview
     * @param error
     */
    private void showError(Spinner txtview, String error) {
        // Delegates to ContextUtils, which attaches the given message to the spinner.
        ContextUtils.showErrorSpinner(this, txtview, error);
    }   
	
}
