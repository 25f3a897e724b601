/*
 * Drives the login screen under Robolectric. The tests fill the email and password fields, click
 * the login button, and check field errors, toasts, the screens that follow a sign-in, and the
 * reset-password dialog. Each test starts from Flow.reset() and a freshly built LoginActivity, so
 * nothing a previous test left in the app or its data carries over. The tryLogin and reset helpers
 * return the error text of a field or the title of a result dialog, so each test reads as pairs of
 * input and expected message.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualanor.activity.LoginActivity;
import com.qualanor.json.application.JSONApplication;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	static final String ANA = "ana.martinez@correo.example";
	LoginActivity login;

	@Before
	public void setUp() throws Exception {
		Flow.reset();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Returns the error now set on the EditText whose id is field, or null when it has none. When
	 * the outcome comes later as a toast or a new screen, the returned value is not what the test
	 * checks.
	 */
	private String tryLogin(String email, String pass, int field) {
		((EditText) login.findViewById(R.id.editText2)).setText(email);
		((EditText) login.findViewById(R.id.editText4)).setText(pass);
		login.findViewById(R.id.button1).performClick();
		CharSequence error = ((EditText) login.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void fieldErrorsSendNothing() {
		// Validation runs before anything is sent. The final assertNull proves that none of the
		// four rejected inputs opened a dialog.
		assertEquals("Tu correo electrónico no puede estar vacío", tryLogin("", "", R.id.editText2));
		assertEquals("El formato de correo no es válido", tryLogin("ana.martinez@", "ana12345", R.id.editText2));
		assertEquals("Tu contraseña no puede estar vacía", tryLogin(ANA, "", R.id.editText4));
		assertEquals("Tu contraseña debe de tener como mínimo 6 carácteres", tryLogin(ANA, "ana12", R.id.editText4));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordShowsToast() {
		// The wrong password passes field validation, so the answer comes back asynchronously as a
		// toast. The callable returns null until a toast exists.
		tryLogin(ANA, "ana54321", R.id.editText2);
		assertEquals("Las credenciales introducidas NO son correctas", Flow.until(new Callable<String>() {
			public String call() {
				return ShadowToast.getTextOfLatestToast();
			}
		}));
	}

	@Test
	public void aUserThatFailsToLoadAfterSigningInShowsTheToast() {
		// Making the profile request fail after sign-in gives the same credentials message as a
		// wrong password. The dialog shown while signing in must end up dismissed, not left on
		// screen.
		Flow.offline("/api/v1/me/");
		tryLogin(ANA, "ana12345", R.id.editText2);
		assertEquals("Las credenciales introducidas NO son correctas", Flow.until(ShadowToast::getTextOfLatestToast));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rightCredentialsReachMapWithUserClientAndGarages() {
		tryLogin("jorge.ruiz@correo.example", "jorge123", R.id.editText2);
		// Flow.next gives the activity that the given one started. A sign-in goes through
		// SplashScreenActivity before reaching MainActivity.
		Activity splash = Flow.next(login);
		assertTrue(splash instanceof SplashScreenActivity);
		final MainActivity main = (MainActivity) Flow.next(splash);
		JSONApplication app = (JSONApplication) main.getApplication();
		assertEquals("Jorge", app.getMe().getFirst_name());
		assertEquals("9012 JKL", app.getClient().getListvehicles().get(0).getNumber_plate());
		// the three garages, as markers numbered by their place in the list
		assertEquals("[0, 1, 2]", Flow.until(new Callable<String>() {
			public String call() {
				Set<String> titles = new TreeSet<String>();
				markers(main.getSupportFragmentManager().findFragmentById(R.id.map).getView(), titles);
				// Returning null until exactly three titles are found keeps the wait going while
				// the map is still adding markers.
				return titles.size() == 3 ? titles.toString() : null;
			}
		}));
	}

	/**
	 * Walks the view tree depth first and collects every content description made only of digits.
	 * A missing description becomes the string "null" through String.valueOf, which fails the
	 * pattern, so such views are skipped. The TreeSet removes duplicates and sorts, so
	 * descriptions "2", "0", "1" come out as "[0, 1, 2]".
	 */
	static void markers(View v, Set<String> titles) {
		if (String.valueOf(v.getContentDescription()).matches("\\d+")) titles.add(v.getContentDescription().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			markers(((ViewGroup) v).getChildAt(i), titles);
	}

	/**
	 * Opens the reset dialog, types the email and presses the positive button. If the dialog is
	 * still showing, validation rejected the input and the field's error is returned. Otherwise it
	 * waits for a newer AlertDialog and returns that dialog's title. The identity check against
	 * reset keeps the input dialog itself from being taken as the answer.
	 */
	private String reset(String email) {
		login.findViewById(R.id.textView1).performClick();
		final AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(reset).getView();
		input.setText(email);
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (reset.isShowing()) return input.getError().toString();
		return Flow.until(new Callable<String>() {
			public String call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d == reset ? null : shadowOf(d).getTitle().toString();
			}
		});
	}

	@Test
	public void resetPasswordDialog() {
		assertEquals("Tu correo electrónico no puede estar vacío", reset(""));
		assertEquals("El formato de correo no es válido", reset("ana.martinez"));
		assertEquals("Has reiniciado tu contraseña", reset(ANA));
		assertEquals("NO has reiniciado tu contraseña", reset("nadie@correo.example"));
		// the app takes it, the server does not (no two-letter domain end)
		assertEquals("Ha habido un problema", reset("ana@correo.e"));
	}
}
