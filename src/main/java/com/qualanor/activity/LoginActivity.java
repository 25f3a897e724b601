/*
 * Lets a user sign in or ask for a password reset, running each network call on a background
 * thread that reports back through one ResponseHandler as a Message with what set to 1 and arg1
 * holding the outcome. Login checks both fields, shows a progress dialog, signs the request
 * through Comunicator, and fetches the profile. It then stores the profile on the JSONApplication
 * and opens SplashScreenActivity. Reset reads an address from a dialog, calls the reset endpoint
 * and shows a self-closing dialog chosen by HTTP status. Back must be pressed twice within two
 * seconds to leave.
 */
package com.qualanor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.R;
import com.qualanor.RegisterUserFirst;
import com.qualanor.SplashScreenActivity;
import com.qualanor.comm.Comunicator;
import com.qualanor.comm.HeadersCommunicators;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Me;
import com.qualanor.utils.ContextUtils;
import com.qualanor.utils.ValidationUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

	EditText email;
	EditText pass;
	/**
	 * Hold the field text as read when Login is tapped; the sign-in call itself reads the fields
	 * again.
	 */
	String emailString;
	String passString;
	Button buttonLogin;
	/**
	 * Built while the activity is constructed on the main thread, so it binds to the main looper
	 * and handleMessage runs on the UI thread even when worker threads send to it.
	 */
	final ResponseHandler handler = new ResponseHandler();
	/**
	 * Set by the first Back press and cleared two seconds later; a Back press while it is true
	 * closes the activity.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Title and message of the latest reset outcome, overwritten by each result just before its
	 * dialog is shown.
	 */
	String titulo;
	String mensaje;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);


		email = (EditText) findViewById(R.id.editText2);
		pass = (EditText) findViewById(R.id.editText4);

		// RESET - PASSWORD
		TextView resetPass = (TextView) findViewById(R.id.textView1);
		resetPass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInputDialog();
			}
		});

		// BOTON LOGIN
		Button buttonLogin = (Button) findViewById(R.id.button1);

		// BOTON REGISTRO
		Button buttonRegistro = (Button) findViewById(R.id.button2);

		// LOGIN
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				hideKeyboard(view);
				emailString = email.getText().toString();
				passString = pass.getText().toString();

				// Each check returns true on error, and later checks run only while hasError is
				// false, so one message shows per tap, in the order empty email, format, empty
				// password, length.
				boolean hasError = checkEmptyInput(emailString, email,"Tu correo electrónico no puede estar vacío");
				
				if (!hasError) {
					hasError = ValidationUtils.validateEmail(emailString, email);
					// A true result from validateEmail counts as a bad format, and the tap ends
					// here without checking the password.
					if (ValidationUtils.validateEmail(emailString, email)) {
						showError(email, "El formato de correo no es válido");
						return;
					}
				}
				if (!hasError) {
					hasError = checkEmptyInput(passString, pass,
							"Tu contraseña no puede estar vacía");
				}
				if (!hasError) {
					// Six is the minimum, so a five-character password stops here with the length
					// message.
					hasError = checkMinimumLengthInput(passString, 6, pass,
							"Tu contraseña debe de tener como mínimo 6 carácteres");
				}
				if (!hasError) {

					// Dismissed in ResponseHandler on both the success and the bad-credentials
					// message.
					showProgressDialog("Autorizando el acceso...");

					// Network work runs off the main thread; its result reaches the UI only
					// through handler.
					new Thread(new Runnable() {
						public void run() {

							try {
								Comunicator comm = new Comunicator() {

									@Override
									protected void onError() {
										// arg1 2 matches no arg1 branch in ResponseHandler; it
										// reaches the last branch because an obtained Message has
										// arg2 0, which shows the bad-credentials toast.
										Message message = Message.obtain();

										message.what = 1;
										message.arg1 = 2; // ERROR
										handler.sendMessage(message);
									}

									@Override
									protected void execAction(OAuthConsumer consumer) {
										try {
											doGet("https://www.parking-app.example/api/v1/me/", consumer, handler);
											
										} catch (Exception e) {
											e.printStackTrace();
											onError();
										}
									}
								};
								// Signs in with the raw field text. It uses the "Qualanor"
								// shared preferences in private mode, and the application
								// context must be a JSONApplication or the cast throws.
								comm.initialize(
										email.getText().toString(),
										pass.getText().toString(),
										getSharedPreferences("Qualanor", MODE_PRIVATE), (JSONApplication) getApplicationContext());

							} catch (Exception e) {
								// A failure while starting sign-in, such as the JSONApplication
								// cast, is reported the same way as rejected credentials.
								Message message = Message.obtain();

								message.what = 1;
								message.arg1 = 2; // ERROR
								handler.sendMessage(message);
							}
						}
					}).start();
				}
			}
		});

		// REGISTRO
		buttonRegistro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				hideKeyboard(view);
				// Registration replaces this screen, and finish removes it from the back stack.
				Intent mainIntent = new Intent().setClass(LoginActivity.this,
						RegisterUserFirst.class);
				startActivity(mainIntent);
				finish();
			}
		});
	}

	/**
	 * Runs on the worker thread: fetches the signed profile response, parses it into a Me and
	 * stores it on the application before posting arg1 1. An empty JSON object leaves the Me
	 * unfilled but still counts as success.
	 */
	private void doGet(String urlString, OAuthConsumer consumer,
			ResponseHandler manejador) throws Exception {
		Me m = new Me();
		
		String contenidoClient = HeadersCommunicators.connectUrlGet(urlString, consumer);
		JSONObject jsonObj = new JSONObject(contenidoClient);
		if (jsonObj.length() != 0) {
			m.parseDataMe(jsonObj);
		}

		Message message = Message.obtain();

		message.what = 1;
		message.arg1 = 1; // OK CREDENTIALS
		message.obj = m;
		

        ((JSONApplication) getApplicationContext()).setMe(m);
		// setMe runs before sending, so the profile is already on the application when the handler
		// opens SplashScreenActivity.
		manejador.sendMessage(message);
	}
	
	private boolean checkEmptyInput(String str, EditText editText,
			String message) {
		// Passes this activity as context so the helper can show the message on the given field.
		return ValidationUtils.checkEmptyInput(this, str, editText, message);

	}

	private boolean checkMinimumLengthInput(String str, int length,
			EditText editText, String message) {
		return ValidationUtils.checkMinimumLengthInput(this, str, length,
				editText, message);
	}

	private void showError(EditText editText, String message) {
		ContextUtils.showError(this, editText, message);
	}

	private void showProgressDialog(String message) {
		ContextUtils.showProgressDialog(this, message);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	protected void showInputDialog() {

		// Builds the reset dialog; its positive button is wired after show so that failed
		// validation can keep the dialog open.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("¿Has olvidado tu contraseña?");
		alert.setMessage("Introduce tu correo electrónico y te enviaremos una nueva contraseña");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setHint("Correo electrónico");
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		alert.setView(input);

		// Left empty on purpose: a button listener set on the builder closes the dialog on every
		// tap, so the real listener replaces the button's own one below.
		alert.setPositiveButton("Resetear", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.setNegativeButton("No, ya la he recordado",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing
					}
				});
		final AlertDialog alert2 = alert.create();

		alert2.show();

		// getButton returns the button only after show, which is why this wiring follows
		// alert2.show().
		alert2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String correoReset = input.getText().toString();
						
						boolean hasError = checkEmptyInput(correoReset, input,
								"Tu correo electrónico no puede estar vacío");
						
						if (!hasError) {
							hasError = ValidationUtils.validateEmail(correoReset, input);
							if (ValidationUtils.validateEmail(correoReset, input)) {
								showError(input, "El formato de correo no es válido");
								return;
							}
						}
						if (!hasError) {
							alert2.dismiss();
							
							final String params = "?email="+Uri.encode(correoReset);
				            new Thread(new Runnable(){
				                  public void run() {
				                       try {
				                    	   doGetResetPass(params, handler);
				                       } catch(Exception e) {
				                    	   // A network failure is told as the server's 400
				                    	   Message message = Message.obtain();
				                    	   message.what = 1;
				                    	   message.arg1 = 400;
				                    	   handler.sendMessage(message);
				                       }
				                     }
				            }).start(); 
						}
					}
				});
	}

	/**
	 * Unsigned GET on the worker thread; the query string is appended after the path's trailing
	 * slash.
	 */
	private void doGetResetPass(String params, ResponseHandler manejador)
			throws Exception {

		URL url = new URL("https://www.parking-app.example/api/v1/api_reset_password/" +params);
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.connect();
		
		// Only 202, 404 and 400 produce a message; any other status sends nothing, so no dialog
		// appears.
		if (uc.getResponseCode() == 202) {
			Message message = Message.obtain();

			message.what = 1;
			message.arg1 = 202; // OK pass reset
			manejador.sendMessage(message);
		} else if (uc.getResponseCode() == 404){
			Message message = Message.obtain();

			message.what = 1;
			message.arg1 = 404; // NOT FOUND the user that you want to reset
			manejador.sendMessage(message);
			
		} else if (uc.getResponseCode() == 400) {
			
			Message message = Message.obtain();

			message.what = 1;
			message.arg1 = 400; // ERROR
			manejador.sendMessage(message);
		}
		// Disconnect runs only when no exception was thrown above.
		uc.disconnect();
	}

	@SuppressLint("HandlerLeak")
	public class ResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == 1) { /* ok CREDENTIALS */
					// Closes the progress dialog before leaving, then replaces this screen with
					// the splash screen.
					ContextUtils.dismissProgressDialog();
					Intent mainIntent = new Intent().setClass(LoginActivity.this,
							SplashScreenActivity.class);
					startActivity(mainIntent);
					finish();
					
				} else if (msg.arg1 == 202) { /* ok PASS RESET */
					
					mensaje = "Te hemos enviado un correo a tu cuenta con tu nueva contraseña";
					titulo = "Has reiniciado tu contraseña";
					mostrarDialogResetPass(titulo, mensaje);
					
				} else if (msg.arg1 == 404) { /* NOT FOUND the user that you want to reset */
					mensaje = "Tu correo no existe en nuestra base de datos";
					titulo = "NO has reiniciado tu contraseña";
					mostrarDialogResetPass(titulo, mensaje);
					
				} else if (msg.arg1 == 400) { /* ERROR PASS RESET */
					mensaje = "Ahora mismo no podemos reiniciar tu contraseña, prueba en otro momento";
					titulo = "Ha habido un problema";
					mostrarDialogResetPass(titulo, mensaje);
					
				}  else if (msg.arg2 == 0) { // ERROR CREDENTIALS MAKE A LOGIN
					ContextUtils.dismissProgressDialog();
					Toast.makeText(getApplicationContext(),
							"Las credenciales introducidas NO son correctas",
							Toast.LENGTH_LONG).show();
				}
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Shows a dialog that the user cannot cancel and that closes itself.
	 */
	private void mostrarDialogResetPass(String titulo, String mensaje) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setTitle(titulo);
		// seteo el mensaje
		alertDialogBuilder.setMessage(mensaje).setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		// hide automatico
		new CountDownTimer(4000, 8000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				alertDialog.dismiss();
			}
		}.start();
	}

	// Oculta el teclado
	public void hideKeyboard(View view) {
		// Hides the keyboard of the window holding the tapped view; flag 0 asks for no special
		// hiding behaviour.
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	// Para salir de la aplicación, volver atrás
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// A second press inside the two-second window performs the normal Back and closes the
		// activity.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Vuelve a presionar para salir",
				Toast.LENGTH_SHORT).show();

		// After 2000 ms this clears the flag and the application's first-time vehicle, whether or
		// not Back was pressed again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
				((JSONApplication) (getApplicationContext()))
						.setFirstTimeVehicle(null);
			}
		}, 2000);
	}

}
