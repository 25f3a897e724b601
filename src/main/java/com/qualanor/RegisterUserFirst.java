/*
 * Collects the first step of user registration (first name, surnames, email and a password typed
 * twice), checks each field in a fixed order and then passes the values on to RegisterUserSecond.
 * onCreate binds the fields and, when the screen is opened with extras, refills them and flags the
 * email as already registered. onNextClick stops at the first failing check, so only one error is
 * shown at a time. Cancel, back and the action-bar up button all lead to LoginActivity and close
 * this screen.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.qualanor.activity.LoginActivity;
import com.qualanor.utils.ContextUtils;
import com.qualanor.utils.ValidationUtils;

public class RegisterUserFirst extends QualanorBarActivity {

	EditText correo, pass, repass, nombre, apellidos;
	String correoString, passString, repassString, nombreString, apellidosString;
	Button buttonSiguiente, buttonCancelar;
	/**
	 * Optional profile values read only from incoming extras; onNextClick forwards them unchanged
	 * so that data entered later is not lost when the user is sent back here.
	 */
	String email, address, dni, mobile, birth_date;

	/**
	 * Set to true only when the activity is started with extras, that is, when it is reopened
	 * rather than opened fresh.
	 */
	Boolean hasvuelto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_user);

		// show the action bar 'up' button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		nombre = (EditText) findViewById(R.id.editText1);
		apellidos = (EditText) findViewById(R.id.editText2);
		correo = (EditText) findViewById(R.id.editText3);
		pass = (EditText) findViewById(R.id.editText4);
		repass = (EditText) findViewById(R.id.editText5);

		// Any extras at all are treated as a return after a failed registration: every field is
		// refilled from them and the email field gets focus with the duplicate-email error.
		if (getIntent().getExtras() != null) {
			hasvuelto = true;

			Bundle extras = getIntent().getExtras();
			email = extras.getString("email");
			String password = extras.getString("password");
			String first_name = extras.getString("first_name");
			String last_name = extras.getString("last_name");
			address = extras.getString("address");
			dni = extras.getString("dni");
			mobile = extras.getString("mobile");
			birth_date = extras.getString("birth_date");
			correo.setText(email);
			nombre.setText(first_name);
			apellidos.setText(last_name);
			pass.setText(password);
			// The confirmation field gets the same password, so the match check passes unless the
			// user edits one of them.
			repass.setText(password);
			correo.requestFocus();
			showError(correo, "Tu correo electrónico ya está registrado");

		}

		// These locals hide the fields of the same name; the listeners below work through them.
		Button buttonSiguiente = (Button) findViewById(R.id.button2);
		Button buttonCancelar = (Button) findViewById(R.id.button1);

		buttonSiguiente.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hideKeyboard(v);
				onNextClick();
			}
		});

		buttonCancelar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hideKeyboard(v);
				// Cancel opens the login screen, and finish() removes this screen from the back
				// stack so that back does not return to a half-filled form.
				Intent mainIntent = new Intent().setClass(
						RegisterUserFirst.this, LoginActivity.class);
				startActivity(mainIntent);
				finish();

			}
		});

	}

	@SuppressLint("NewApi")
	private void onNextClick() {
		nombreString = nombre.getText().toString();
		apellidosString = apellidos.getText().toString();
		correoString = correo.getText().toString();
		passString = pass.getText().toString();
		repassString = repass.getText().toString();

		// Each check runs only while hasError is false, so the first failing field keeps its
		// message and later fields are not checked; the ValidationUtils helpers return true on
		// failure.
		boolean hasError = checkEmptyInput(nombreString, nombre,
				"Tu nombre no puede estar vacío");

		if (!hasError) {

			hasError = checkMaximumLengthInput(nombreString, 30, nombre,
					"Tu nombre es demasiado largo");

		}

		if (!hasError) {

			hasError = checkEmptyInput(apellidosString, apellidos,
					"Tus apellidos no pueden estar vacios");

		}

		if (!hasError) {

			hasError = checkMaximumLengthInput(apellidosString, 30, apellidos,
					"Tus apellidos son demasiado largas,máximo 30 carácteres");

		}

		if (!hasError) {

			hasError = checkEmptyInput(correoString, correo,
					"Tu correo no puede estar vacío");

		}

		if (!hasError) {

			hasError = checkMaximumLengthInput(correoString, 80, correo,
					"Tu correo es demasiado largo, no más de 30 carácteres");

		}

		if (!hasError) {

			// A true result from validateEmail leads to the format error and an immediate return,
			// so none of the password checks run.
			hasError = ValidationUtils.validateEmail(correoString, correo);

			if (ValidationUtils.validateEmail(correoString, correo)) {

				showError(correo, "El formato de correo no es válido");
				return;
			}

		}

		if (!hasError) {

			// Only the minimum length is checked here; each password field is tested on its own.
			hasError = checkMinimumLengthInput(passString, 6, pass,
					"Tu contraseña debe de tener como mínimo 6 carácteres");

		}

		if (!hasError) {

			hasError = checkMinimumLengthInput(repassString, 6, repass,
					"Tu contraseña debe de tener como mínimo 6 carácteres");

		}

		if (!hasError) {

			// Spaces are removed before comparing, so "abc 123" and "abc123" count as equal; the
			// extras below still carry the text as typed.
			passString = pass.getText().toString();
			passString = passString.replace(" ", "");
			repassString = repass.getText().toString();
			repassString = repassString.replace(" ", "");

			if (passString.equals(repassString)) {
				hasError = false;

			} else {
				hasError = true;

			}

			if (hasError) {
				showError(repass, "Las contraseñas deben de ser iguales");
				return;
			}
		}

		if (!hasError) {

			Intent mainIntent = new Intent().setClass(RegisterUserFirst.this,
					RegisterUserSecond.class);
			// Values are reread from the views instead of the strings above, so the password goes
			// on with any spaces it contains.
			mainIntent.putExtra("email", correo.getText().toString());
			mainIntent.putExtra("password", pass.getText().toString());
			mainIntent.putExtra("first_name", nombre.getText().toString());
			mainIntent.putExtra("last_name", apellidos.getText().toString());

			// Null or empty optional values are left out, so RegisterUserSecond sees no extra for
			// them at all rather than an empty string.
			if (address != null && !address.isEmpty()) {
				mainIntent.putExtra("address", address);

			}
			if (dni != null && !dni.isEmpty()) {
				mainIntent.putExtra("dni", dni);
			}
			if (mobile != null && !mobile.isEmpty()) {
				mainIntent.putExtra("mobile", mobile);
			}
			if (birth_date != null && !birth_date.isEmpty()) {
				mainIntent.putExtra("birth_date", birth_date);
			}

			startActivity(mainIntent);

			// Fade transition between the two steps; finish() then drops this step from the stack.
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);

			finish();

		}

	}

	/**
	 * The wrappers below pass this activity as the context the ValidationUtils and ContextUtils
	 * helpers need.
	 */
	private boolean checkEmptyInput(String texto, EditText content,
			String errorLabel) {
		
		return ValidationUtils.checkEmptyInput(this, texto, content, errorLabel);
		
	}
	
	private boolean checkMinimumLengthInput(String texto, int length,
			EditText content, String errorLabel) {
		
		return ValidationUtils.checkMinimumLengthInput(this, texto, length, content, errorLabel);
		
	}
	
	private boolean checkMaximumLengthInput(String texto, int length,
			EditText content, String errorLabel) {
		
		return ValidationUtils.checkMaximumLengthInput(this, texto, length, content, errorLabel);
		
	}
	
	private void showError(EditText edit, String label) {
		
		ContextUtils.showError(this, edit, label);
		
	}



	/**
	 * Back leads to LoginActivity instead of whatever screen was below this one.
	 */
	@Override
	public void onBackPressed() {

		Intent mainIntent = new Intent().setClass(RegisterUserFirst.this,
				LoginActivity.class);
		startActivity(mainIntent);
		finish();

	}

	/**
	 * Action-bar up behaves exactly like back and cancel.
	 */
	@Override
	protected void whereBackAction() {

		Intent mainIntent = new Intent().setClass(RegisterUserFirst.this,
				LoginActivity.class);
		startActivity(mainIntent);
		finish();

	}

	public void hideKeyboard(View view) {

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of the clicked view identifies the window whose soft keyboard is
		// hidden; flag 0 sets no extra hiding options.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

}
