/*
 * Runs the second sign-up step and also edits an existing profile: it validates address, DNI,
 * mobile and birth date, then sends them to the JSON API on a worker thread. When the launching
 * intent carries a "register" extra, datas is set and the form is in edit mode, sending a signed
 * PUT through doPutChange. Otherwise doPostLogin posts a new user and, on HTTP 201, initialises a
 * Comunicator whose execAction runs doGet to load the profile, client, bookings and garage into
 * the JSONApplication. Most results come back as Messages with what=1 to ResponseHandler, which
 * dismisses the progress dialog and picks the next screen from arg1 and arg2.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aeat.valida.Validador;
import com.qualanor.activity.LoginActivity;
import com.qualanor.comm.Comunicator;
import com.qualanor.comm.HeadersCommunicators;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.application.requestAPI;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Parkings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares OnDateSetListener, but dates are actually written by DatePickerFragment, which is its
 * own listener.
 */
public class RegisterUserSecond extends QualanorBarActivity implements DatePickerDialog.OnDateSetListener {
	
	EditText address;
	EditText dni;
	EditText mobile;
	TextView birth_date;
	Button buttonSiguiente;
	Button buttonCancelar;
	CheckBox checkBox;
	
	/**
	 * Holds the "register" extra. Non-null means edit mode, which picks PUT over POST on submit
	 * and MainActivity over LoginActivity when leaving.
	 */
	String datas = null; 
    ProgressDialog progressDialog;
    
    /**
     * Validated copies of the form values, written on the UI thread before a worker thread starts
     * and read by that thread.
     */
    String addressString;
	String dniString;
	String mobileString;
	String birth_dateString;
	
	/**
	 * Filled from the intent extras. password is only set in sign-up mode and id only in edit
	 * mode.
	 */
	String email;
	String password;
	String first_name;
	String last_name;
	String id;
		
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and background threads use it to get UI work done.
	 */
	final ResponseHandler handler = new ResponseHandler(); 

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_user_second);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true);
		
	    // Above Gingerbread, lets the main thread do network and disk I/O without StrictMode
	    // rejecting it.
	    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }
		
		this.address=(EditText)findViewById(R.id.address);
		this.dni=(EditText)findViewById(R.id.dni);
		this.mobile=(EditText)findViewById(R.id.mobile);
		this.birth_date=(TextView)findViewById(R.id.birth_date);
		
		Button buttonSiguiente=(Button) findViewById(R.id.button2);
		Button buttonCancelar=(Button) findViewById(R.id.button1);
		checkBox = (CheckBox) findViewById(R.id.item_check);


		// Consent text with two HTML links. The checkbox must be ticked before the submit handler
		// validates anything else.
		String checkBoxText = "Consiento que los datos facilitados voluntariamente por mi parte en el presente formulario sean incorporados a un fichero del que es titular Garagespot, S.L."
                + " confirmando que soy mayor de 18 años de edad y acepto la <a href='http://www.garagespot.example/politica_privacidad/'> Política de privacidad</a> y los <a href='http://www.garagespot.example/static/files/terms_and_conditions.pdf/'> Términos y condiciones de uso</a>";
		checkBox.setText(Html.fromHtml(checkBoxText));
        // Without LinkMovementMethod the anchors from Html.fromHtml are shown but do not open on
        // tap.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        
		
		birth_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);	
			}
		});
		
		// Tapping the address field also asks for the activity's search UI through
		// onSearchRequested.
		address.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		
		// Two entry modes: a "register" extra means an existing profile is being edited; otherwise
		// the extras come from the first sign-up step and carry the password.
		if(getIntent().getExtras()!=null){
			if (getIntent().getExtras().getString("register")!=null){
				Bundle bundle = getIntent().getExtras();
            	datas = bundle.getString("register");
            	email = bundle.getString("email");
            	id = bundle.getString("id");
            	first_name = bundle.getString("first_name");
            	last_name = bundle.getString("last_name");
				address.setText(bundle.getString("address"));
				dni.setText(bundle.getString("dni"));
				mobile.setText(bundle.getString("mobile"));
				
				// aaaa-mm-dd se muestra como dd/mm/aaaa
				String[] arraybirth_date=bundle.getString("birth_date").split("-");
				// Needs exactly three dash-separated parts, e.g. "1983-01-01" becomes
				// "01/01/1983". A missing birth_date extra or fewer parts throws here.
				String birth_dateString=arraybirth_date[2]+"/"+arraybirth_date[1]+"/"+arraybirth_date[0];
	        	birth_date.setText(birth_dateString);
	        	buttonSiguiente.setText("Actualizar");
	        	getSupportActionBar().setTitle("Actualiza tu perfil");
			}else{
				Bundle bundle = getIntent().getExtras();
            	email = bundle.getString("email");
            	password = bundle.getString("password");
            	first_name = bundle.getString("first_name");
            	last_name = bundle.getString("last_name");
            	// Each field is restored only when its extra is present, so absent values keep
            	// what the layout shows.
            	if (bundle.getString("address")!=null){
            		address.setText(bundle.getString("address"));
            	}
            	if (bundle.getString("dni")!=null){
            		dni.setText(bundle.getString("dni"));
            	}
            	if (bundle.getString("mobile")!=null){
            		mobile.setText(bundle.getString("mobile"));
            	}
            	if (bundle.getString("birth_date")!=null){
            		birth_date.setText(bundle.getString("birth_date"));
            	}
			}
		}
		
	
		// Checks run in a fixed order: consent, address, DNI, mobile, birth date. The first
		// failure dismisses the spinner, focuses the field, shakes it and shows the error, and
		// nothing is sent.
		buttonSiguiente.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View view){
				hideKeyboard(view);
				// The spinner is shown before validation, so every failure branch below has to
				// dismiss it.
				showProgressDialog();
				
				if (checkBox.isChecked()){
				   //Metemos la información en variables tratadas
					
					addressString=address.getText().toString();
					// Address must be non-empty and at most 50 characters.
					if ("".equals(addressString)|| addressString.length()>50){
						RegisterUserSecond.this.dismissProgressDialog();
						address.requestFocus();
						showError(address, "La dirección no es válida, no puede contener más de 50 carácteres");
						
					}else{
						dniString=dni.getText().toString();
						// Only input made entirely of lowercase letters is uppercased: "abc"
						// becomes "ABC", while "12345678h" is passed on unchanged.
						if (dniString.matches("^[a-z]+$")){
							dniString=dniString.toUpperCase();
						}
						
						if(!ValidacionNIF(dniString)){
							RegisterUserSecond.this.dismissProgressDialog();
							dni.requestFocus();
							showError(dni,"El dni no es válido. Ej. 17272053H");
							
						}else{
							mobileString=mobile.getText().toString();
							
							// Accepts 9 to 19 characters: an 8-digit number is rejected, a 9-digit
							// one passes. The characters themselves are not checked.
							if(mobileString==null || mobileString.equals("")|| mobileString.length()<=8||  mobileString.length()>=20){
								RegisterUserSecond.this.dismissProgressDialog();
								mobile.requestFocus();
								showError(mobile,"El teléfono introducido no es correcto");
								
							}else{
								birth_dateString=birth_date.getText().toString();		
								// An empty birth date falls back to 01/01/1983, which later goes
								// through doPutChange's split on '/' just like a picked date.
								if(birth_dateString==null || birth_dateString.equals(""))
									{birth_dateString="01/01/1983";}
								// A text of exactly 30 characters is also replaced by the same
								// default.
								if (birth_dateString.length()==30)
									{birth_dateString="01/01/1983";}
									
								// Sign-up mode posts a new user; edit mode sends a PUT. Both run
								// off the UI thread because they block on HTTP.
								if (datas==null){
									// Configurar la conexión							
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											try {
												doPostLogin(first_name,last_name,email,password,addressString,dniString,mobileString,birth_dateString);
											} catch (Exception e) {
												// Sin respuesta no hay usuario: se avisa y se sigue en el formulario
												runOnUiThread(new Runnable() {
													public void run() {
														RegisterUserSecond.this.dismissProgressDialog();
														showAlert("Existe un problema y no podemos crear el usuario en este momento");
													}
												});
											}
										}
									}).start();
								}else{
									new Thread(new Runnable() {							
										@Override
										public void run() {
											try {
												doPutChange(email,first_name,last_name,addressString,dniString,mobileString,birth_dateString,id);
											} catch (Exception e) {
												// arg1 stays 0, so ResponseHandler takes the arg2 ==
												// 3 branch: failure toast and back to MainActivity.
												Message message = Message.obtain();
					                            message.what = 1;
					                            message.arg2 = 3;
					                            handler.sendMessage(message);
											}
										}
									}).start();
								}
							}
						}
				    }
				}else{
					RegisterUserSecond.this.dismissProgressDialog();
					checkBox.requestFocus();
					showErrorTV(checkBox,"Debes aceptar las condiciones y términos de uso");
				}
			}  
		});
		
		// Leaving goes to MainActivity when editing and to LoginActivity during sign-up.
		// onBackPressed and whereBackAction repeat the same choice.
		buttonCancelar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
				if(datas!=null){
	            	Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,MainActivity.class);
					startActivity(mainIntent);
					RegisterUserSecond.this.finish();	
	            }else{
					Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,LoginActivity.class);
					startActivity(mainIntent);
					RegisterUserSecond.this.finish();	
	            }
			}  
		});
	 	
	}  
	
	/**
	 * Shows DatePickerFragment, which writes the chosen date straight into birth_date.
	 */
	public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        // Muestra el selector de fecha
        newFragment.show(getSupportFragmentManager(), "datePicker");     
    }
	
	/**
	 * Shakes the field with R.anim.shake and attaches the message as its error. showErrorTV does
	 * the same for any TextView, such as the checkbox.
	 */
	private void showError(EditText text, String mensaje){
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		text.startAnimation(shake);
		text.setError(mensaje);
	}
	
	private void showErrorTV(TextView text, String mensaje){
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		text.startAnimation(shake);
		text.setError(mensaje);
	}
	
	@SuppressLint("DefaultLocale")
	private Boolean ValidacionNIF(String input){
		Validador validador=new Validador();
		// NIE: la letra inicial X/Y/Z se sustituye por 0/1/2
		if(input.toUpperCase().startsWith("X")){
			input = input.substring(1);
			// Example: "X1234567L" becomes "01234567L" before the check. The prefix test ignores
			// case, but the remaining characters are kept as typed.
			input = "0"+ input;
		}else{
			if(input.toUpperCase().startsWith("Y")){
				input = input.substring(1);
				input = "1"+ input;
			}else{
				if(input.toUpperCase().startsWith("Z")){
					input = input.substring(1);
					input = "2"+ input;
				}
			}
		}
		// Zero or negative results count as invalid.
		int e=validador.checkNif(input);
		Boolean valido;
		if(e>0){
			valido = true;
		}else{
			valido = false;
		}
		return valido;
	}

	
	/**
	 * Being static, it holds no reference to the activity. It reaches the form through
	 * getActivity() and a cast, so it only works when hosted by RegisterUserSecond.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        return new DatePickerDialog(getActivity(), this, year,month, day);
	    }

	    /**
	     * Calendar months are 0-based, hence month+1. There is no zero padding, so 5 March 1990 is
	     * shown as "5/3/1990", unlike the padded text built in onCreate.
	     */
	    public void onDateSet(DatePicker view, int year, int month, int day) {
			((RegisterUserSecond) getActivity()).birth_date.setText(day+"/"+(month+1)+"/"+year);
		}
	}

	/**
	 * Required by the interface the activity declares. Left empty because DatePickerFragment
	 * handles the picked date itself.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}
	
	/**
	 * Posts the sign-up JSON unsigned and branches on the status: 201 logs in, 400 returns every
	 * value to RegisterUserFirst, and anything else shows an alert. Runs on a worker thread.
	 * Exceptions propagate to the caller, which shows the generic alert.
	 */
	public void doPostLogin(String nombreString,String apellidosString,String correoString,
			String passString,String address,String dni,String mobile,String birth_date) throws Exception{
		
		 JSONObject jsonObj = new JSONObject();
			
		 	jsonObj.put("email", correoString);
	        jsonObj.put("password", passString);
	        jsonObj.put("first_name", nombreString);
	        jsonObj.put("last_name", apellidosString);
	        jsonObj.put("address", address);
	        jsonObj.put("dni", dni);
	        jsonObj.put("mobile", mobile);
	        jsonObj.put("birth_date", birth_date);
	        
			HttpPost httpPost = new HttpPost("https://www.garagespot.example/api/v1/api_user/");
			// The body is sent as UTF-8 JSON, so accented names keep their characters.
			StringEntity entity = new StringEntity(jsonObj.toString(),"UTF-8");
			entity.setContentType("application/json");
			httpPost.setEntity(entity);
			
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			
			int code = response.getStatusLine().getStatusCode();		
			
			// After creation, the same email and password initialise a Comunicator. Its execAction
			// receives a consumer and loads the account through doGet.
			if (code == 201) {
	        	 Comunicator comm = new Comunicator(){
					@Override
					protected void execAction(OAuthConsumer consumer) {
						try {
							// doGet posts its own message first. The arg1 = 1 message below then
							// moves on to RegisterVehicle.
							doGet("https://www.garagespot.example/api/v1/me/", consumer,handler);	
						} catch (Exception e) {
							e.printStackTrace();
							// A failing doGet reports through onError and skips the
							// RegisterVehicle message.
							onError();
							return;
						}
                        Message message = Message.obtain();
                        message.what = 1;
                        message.arg1 = 1;
                        handler.sendMessage(message);
	                }

					@Override
					protected void onError() {
						// arg1 = 2 with arg2 left at 0 makes ResponseHandler show the
						// wrong-credentials toast.
						Message message = Message.obtain();
	                    message.what = 1;
	                    message.arg1 = 2;
	                    handler.sendMessage(message);
					}
				};
				comm.initialize(correoString, passString, getSharedPreferences("Qualanor", MODE_PRIVATE), (JSONApplication)getApplicationContext());
				
  
	        }else if (code == 400) {
	        	RegisterUserSecond.this.dismissProgressDialog();
	        	Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,RegisterUserFirst.class);
				mainIntent.putExtra("email", correoString);
				mainIntent.putExtra("password", passString);
				mainIntent.putExtra("first_name", nombreString);
				mainIntent.putExtra("last_name", apellidosString);
				mainIntent.putExtra("address", address);
				mainIntent.putExtra("dni", dni);
				mainIntent.putExtra("mobile", mobile);
				mainIntent.putExtra("birth_date", birth_date);
				
				startActivity(mainIntent);
				RegisterUserSecond.this.finish();	
	        	
	        } else {
	        	RegisterUserSecond.this.dismissProgressDialog();
				String respuesta="Existe un problema y no podemos crear el usuario en este momento";
				// doPostLogin corre en un hilo de fondo: el dialogo se crea en el principal
				runOnUiThread(new Runnable() {
					public void run() {
						showAlert(respuesta);
					}
				});
			
	        }
			 
	}
	
	/**
	 * Sends the edited profile as JSON via PUT to the user's id, signed with the application's
	 * signed consumer. On 200 it mirrors the new values into the cached Me. When it returns
	 * normally it has posted what=1 with arg2 2 (success) or 3 (failure); the caller turns
	 * exceptions into arg2 3.
	 */
	public void doPutChange(String email,String first_name,String last_name,String address,String dni,String mobile,String birth_date, String id) throws Exception
	{
		OAuthConsumer consumer = 
				 ((JSONApplication)getApplicationContext()).getConsumerFirmado();
		
		JSONObject jsonObj = new JSONObject();
		 	jsonObj.put("email", email);
	        jsonObj.put("first_name", first_name);
	        jsonObj.put("last_name", last_name);
	        jsonObj.put("address", address);
	        jsonObj.put("dni", dni);
	        jsonObj.put("mobile", mobile);
	        jsonObj.put("birth_date", birth_date);
	        
	        URL url = new URL("https://www.garagespot.example/api/v1/api_update_user/"+id+"/");
	    	
	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
			connection.setRequestMethod("PUT");
			
			// Los parámetros OAuth firmados se pasan a la cabecera Authorization
			String valoresConsumer=consumer.sign("");
			// sign("") returns the OAuth parameters as a query string. The first character is
			// dropped and the pairs are rejoined with commas, e.g. "?a=1&b=2" gives "OAuth
			// a=1,b=2".
			String[] headerParams = valoresConsumer.substring(1,valoresConsumer.length()).split("&");
			 				
			String enchufamelo="OAuth ";
			for(int i=0; i<headerParams.length; i++){
				String[] valores=headerParams[i].split("=");
				enchufamelo=enchufamelo+valores[0]+"="+valores[1]+",";
			}
			
			// Removes the comma left after the last pair.
			enchufamelo=enchufamelo.substring(0, enchufamelo.length() - 1);
			
			connection.setRequestProperty("Authorization", enchufamelo);
			// setDoOutput and every header must be in place before connect(), after which
			// HttpURLConnection no longer accepts request properties.
			connection.setDoOutput(true);
			connection.connect();
		    
		    OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
			osw.write(jsonObj.toString());
			osw.flush();
			osw.close();
			
			// getResponseCode waits for the reply after the body has been flushed and closed.
			if(connection.getResponseCode() == 200){
				// Only address, DNI, mobile and birth date are copied into the cached Me; email
				// and names are not.
				Me me = ((JSONApplication) getApplicationContext()).getMe();
				me.setAddress(address);
				me.setDni(dni);
				me.setMobile(mobile);
				// dd/mm/aaaa se guarda como aaaa-mm-dd
				String[] arraybirth_date=birth_date.split("/");
				// Converts back to the API form, e.g. "5/3/1990" becomes "1990-3-5". It also
				// overwrites the birth_dateString field.
				birth_dateString=arraybirth_date[2]+"-"+arraybirth_date[1]+"-"+arraybirth_date[0];
				me.setBirth_date(birth_dateString);
				((JSONApplication) getApplicationContext()).setMe(me);
	            Message message = Message.obtain();
	            message.what = 1;
	            message.arg2 = 2;
	            handler.sendMessage(message);
			}else{
				Message message = Message.obtain();
				message.what = 1;
	            message.arg2 = 3;
	            handler.sendMessage(message);
			}
	}
	
	/**
	 * Builds and shows a dialog, so it must run on the UI thread. Both background callers go
	 * through runOnUiThread.
	 */
	public void showAlert(String mensaje) {
		new AlertDialog.Builder(this)
		.setTitle("Existe un fallo en el formulario")
		.setMessage(mensaje)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
		}
	
	/**
	 * A new dialog replaces the field on each submit. dismissProgressDialog closes only the latest
	 * one and needs showProgressDialog to have run first.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Estamos actualizando tu usuario en el sistema...");
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		progressDialog.dismiss();
	}
	
	/**
	 * Decodes worker results and ignores messages whose what is not 1. arg1 == 1 means sign-up and
	 * account loading finished, so it opens RegisterVehicle. Otherwise arg2 picks the outcome: 0
	 * wrong credentials, 2 profile updated, 3 update failed, and the last two return to
	 * MainActivity. doGet's 401 message (arg1 7) lands in the arg2 == 0 branch.
	 */
	@SuppressLint("HandlerLeak")
	  public class ResponseHandler extends Handler {

	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what == 1) {
	                if(msg.arg1 == 1){
	                	RegisterUserSecond.this.dismissProgressDialog();
	                	Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,RegisterVehicle.class);
						startActivity(mainIntent);
						RegisterUserSecond.this.finish();	
	                }else{
		                if (msg.arg2 == 0){
		                	RegisterUserSecond.this.dismissProgressDialog();
		                	Toast.makeText(getApplicationContext(), "Las credenciales introducidas NO son correctas", Toast.LENGTH_LONG).show();
		                }else{
		                	if (msg.arg2 == 2){
		                		RegisterUserSecond.this.dismissProgressDialog();
		                		Toast.makeText(getApplicationContext(), "Has actualizado tus datos personales", Toast.LENGTH_LONG).show();
		                		Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,MainActivity.class);
		    					startActivity(mainIntent);
		    					RegisterUserSecond.this.finish();	
		                	}else{
		                		if (msg.arg2 == 3){
		                			RegisterUserSecond.this.dismissProgressDialog();
		                			Toast.makeText(getApplicationContext(), "No se han podido actualizar tus datos personales", Toast.LENGTH_LONG).show();
		                			Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,MainActivity.class);
		    						startActivity(mainIntent);
		    						RegisterUserSecond.this.finish();	
		                		}
		                	}
		                }
	                }
	            }
 
	            super.handleMessage(msg);
	        }
	    }
	
	/**
	 * Same routing as the cancel button.
	 */
	@Override 
    public void onBackPressed() { 
		if(datas!=null){
        	Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,MainActivity.class);
			startActivity(mainIntent);
			RegisterUserSecond.this.finish();	
        }else{
			Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,LoginActivity.class);
			startActivity(mainIntent);
			RegisterUserSecond.this.finish();	
        }
    }
	
	/**
	 * Action-bar up navigation uses the same routing as back and cancel.
	 */
	@Override
	protected void whereBackAction() {
		if(datas!=null){
        	Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,MainActivity.class);
			startActivity(mainIntent);
			RegisterUserSecond.this.finish();	
        }else{
			Intent mainIntent = new Intent().setClass(RegisterUserSecond.this,LoginActivity.class);
			startActivity(mainIntent);
			RegisterUserSecond.this.finish();	
        }
	}
	
	/**
	 * Returns the full printed stack trace of throwable as one string.
	 */
	public static String getStackTrace(final Throwable throwable) {
	     final StringWriter sw = new StringWriter();
	     final PrintWriter pw = new PrintWriter(sw, true);
	     throwable.printStackTrace(pw);
	     return sw.getBuffer().toString();
	}
	

	/**
	 * Loads the signed-in account into JSONApplication in this order: profile from uri, then the
	 * client record by the profile's id, then, if the newest booking has state 0 or 1, its garage,
	 * matching parking and parking hours. Unless an exception is thrown, it sends one message to
	 * manejador: arg1 7 on HTTP 401, arg1 10 when a current booking was loaded, otherwise a
	 * message with what 0.
	 */
	private void doGet(String uri, OAuthConsumer consumer, ResponseHandler manejador) throws Exception
	{
		Message message = Message.obtain();
		String parkingSeleccionado=null;
		
		String params = consumer.sign("");
		// Puts format=json first in the signed query, e.g. "?a=1" becomes "?format=json&a=1".
		params=params.replace("?", "?format=json&");
		
		URL url = new URL(uri + params);
		
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.connect();
 
		// On 401 nothing is stored in JSONApplication.
		if(uc.getResponseCode() == 401){
			message.what = 1;
            message.arg1 = 7;
            manejador.sendMessage(message);
		}else{

			BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String inputLine;
			String contenido = "";
			
			//Mientras hay Lineas para leer, vamos añadiendo el Contenido de cada Linea a una variable Contenido.
			while ((inputLine = in.readLine()) != null) {
				// Rebuilds the body line by line with newlines, because readLine strips them.
				contenido += inputLine + "\n";
			}
			in.close();
			//En nuestro caso, nuestro contenido son mensajes de JSON. 
				
			JSONObject jsonObj=new JSONObject(contenido);
			Me m=new Me();
				
			if (!jsonObj.equals(new JSONObject())){
				m.parseDataMe(jsonObj);
			}
				
			// The client record is fetched with the id parsed from the profile.
			String uriClient="https://www.garagespot.example/api/v1/clients/"+m.getId()+"/";
					
			String contenidoClient=HeadersCommunicators.connectUrlGet(uriClient,consumer);
				
			JSONObject objectJson=new JSONObject(contenidoClient);
			Clients client=new Clients();
							
			if (!objectJson.equals(new JSONObject())){
				client.parseDataClients(objectJson);
				// Each booking overwrites bookingNow and parkingSeleccionado in turn, so after the
				// loop both refer to the last booking in the list.
				for(int j=0; j<client.listBookings.size();j++){
					//Entre Bookings en concreto obtiene el parking
					parkingSeleccionado=client.listBookings.get(j).parking;
					Bookings b=client.listBookings.get(j);
					((JSONApplication)getApplicationContext()).setBookingNow(b);
				}
							
			}
							
			List<Bookings>listaReservas=client.getListBookings();
				
			if (!listaReservas.isEmpty()){
				// Only the newest booking, the last in the list, decides whether a rental is in
				// progress.
				Bookings lastbooking = listaReservas.get(listaReservas.size()-1);
				int ultimoState=lastbooking.getState();
				if (ultimoState==0 || ultimoState==1 ){
					
					((JSONApplication)getApplicationContext()).setAlquiladoYa(true);
					
					String ultimoparking=lastbooking.getGarage();
					// Keeps the characters from index 16 up to, but not including, the last one,
					// and uses them as the garage id in the next URL. A value shorter than 17
					// characters throws.
					ultimoparking=ultimoparking.substring(16,ultimoparking.length()-1);
					
					String uriGarage="https://www.garagespot.example/api/v1/garages/"+ultimoparking+"/";

					String contenidoGarage=HeadersCommunicators.connectUrlGet(uriGarage,consumer);

					JSONObject objectJsonGarage=new JSONObject(contenidoGarage);
					Garages eleccion=new Garages();
							
					if (!objectJsonGarage.equals(new JSONObject())){
						eleccion.parseDataGarage(objectJsonGarage);
					}
					((JSONApplication)getApplicationContext()).setGarageSeleccionado(eleccion);
					
					//CON LA URI BUSCO EL Parking que alquile
					String uri2 = "https://www.garagespot.example/api/v1/parkings/";
					// The whole parkings list is fetched and scanned for the entry whose
					// resource_uri equals the last booking's parking.
					String contenido2=HeadersCommunicators.connectUrlGet(uri2,consumer);
					
					JSONObject jsonObj2=new JSONObject(contenido2);
					if (!jsonObj2.equals(new JSONObject())){
						JSONArray arrayJSONBookings = jsonObj2.getJSONArray("objects");	
						
						for (int k = 0; k<arrayJSONBookings.length(); k++)
						{                                                                                       
					
							if(arrayJSONBookings.getJSONObject(k).optString("resource_uri").equals(parkingSeleccionado)){
								Parkings p=new Parkings();
								p.parseDataParkings(arrayJSONBookings.getJSONObject(k));
								//Seteando en la aplicación el parking asociado a la reserva
								((JSONApplication)getApplicationContext()).setParkingSeleccionado(p);
							}
						}	
					}
				
					((JSONApplication)getApplicationContext()).setHorasParking(new requestAPI().doGetParkings(consumer));
					// what=1 with arg1 10 is set only when a current booking was loaded; otherwise
					// the message keeps what 0.
					message.what = 1;
		            message.arg1 = 10;
				}
			}
			((JSONApplication)getApplicationContext()).setClient(client);
			((JSONApplication)getApplicationContext()).setMe(m);
			// Client and profile are stored before the message is sent, whatever the booking
			// state.
			manejador.sendMessage(message);
			 
		}
	}
	
	/**
	 * Closes the soft keyboard of the window that holds view. Flag 0 adds no extra conditions.
	 */
	public void hideKeyboard(View view){  
		 InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		  inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);       
	}
}
