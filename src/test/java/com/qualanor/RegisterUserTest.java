/*
 * Walks user sign-up through its two form screens and the vehicle screen, then a profile edit,
 * against the in-process ApiServer. send fills a screen's fields in order, presses its next button
 * and reads the error set on one chosen field, so each assertion shows which check fired first.
 * Fields given no value keep the text from the call before. second opens the second screen with
 * the extras the first one passes on. Server data is checked by its index in the users list, under
 * the data map's lock.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualanor.json.application.JSONApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(AppTestRunner.class)
public class RegisterUserTest {

	/**
	 * Field ids in the order send fills them: FIRST for name, surnames, email, password and its
	 * repeat, SECOND for address, DNI and mobile, as the assertions use them.
	 */
	static final int[] FIRST = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5 };
	static final int[] SECOND = { R.id.address, R.id.dni, R.id.mobile };

	@Before
	public void setUp() throws Exception {
		Flow.reset();
	}

	/** Types the values into the fields, clicks "next" and gives the error shown on the field. */
	static String send(Activity a, int[] ids, int field, String... values) {
		// Errors are cleared as each field is filled, so an error read afterwards comes from this
		// press. Fields past values.length keep their text and any old error.
		for (int i = 0; i < values.length; i++) {
			((TextView) a.findViewById(ids[i])).setText(values[i]);
			((TextView) a.findViewById(ids[i])).setError(null);
		}
		a.findViewById(R.id.button2).performClick();
		CharSequence error = ((TextView) a.findViewById(field)).getError();
		// Gives null when the field has no error, which is also what a passing press gives.
		return error == null ? null : error.toString();
	}

	@Test
	public void firstStepChecksOneAtATimeThenPassesTheFields() {
		Activity first = Robolectric.buildActivity(RegisterUserFirst.class).setup().get();
		// Each call gets one more field right, since a failing field hides the checks after it.
		// With all five fields empty, only the name is flagged.
		assertEquals("Tu nombre no puede estar vacío", send(first, FIRST, R.id.editText1, "", "", "", "", ""));
		assertEquals("Tu nombre es demasiado largo", send(first, FIRST, R.id.editText1, "Ana María de los Ángeles Teresa"));
		assertEquals("Tus apellidos no pueden estar vacios", send(first, FIRST, R.id.editText2, "Luisa", ""));
		assertEquals("El formato de correo no es válido", send(first, FIRST, R.id.editText3, "Luisa", "Gil", "luisa@"));
		assertEquals("Tu contraseña debe de tener como mínimo 6 carácteres",
				send(first, FIRST, R.id.editText4, "Luisa", "Gil", "luisa@correo.example", "luisa"));
		assertEquals("Las contraseñas deben de ser iguales",
				send(first, FIRST, R.id.editText5, "Luisa", "Gil", "luisa@correo.example", "luisa1", "luisa2"));
		// With all five fields valid there is no error, and the started intent carries the email,
		// password, first and last name.
		send(first, FIRST, R.id.editText5, "Luisa", "Gil", "luisa@correo.example", "luisa1", "luisa1");
		Intent next = Shadows.shadowOf(first).getNextStartedActivity();
		assertEquals(RegisterUserSecond.class.getName(), next.getComponent().getClassName());
		assertEquals("luisa@correo.example luisa1 Luisa Gil", next.getStringExtra("email") + " "
				+ next.getStringExtra("password") + " " + next.getStringExtra("first_name") + " " + next.getStringExtra("last_name"));
	}

	/**
	 * Opens the second step with the extras the first step sends. Only the email varies; the
	 * password and names are fixed.
	 */
	static Activity second(String email) {
		return Flow.open(new Intent(RuntimeEnvironment.getApplication(), RegisterUserSecond.class).putExtra("email", email)
				.putExtra("password", "luisa1").putExtra("first_name", "Luisa").putExtra("last_name", "Gil"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void secondStepChecksThenNewUserIsSignedInAndRegistersAVehicle() {
		Activity second = second("luisa@correo.example");
		String address = "Calle de Sueca 3, Valencia";
		// The unticked terms box is reported even though the three fields are valid.
		assertEquals("Debes aceptar las condiciones y términos de uso",
				send(second, SECOND, R.id.item_check, address, "12345678Z", "612000111"));
		((CheckBox) second.findViewById(R.id.item_check)).setChecked(true);
		// Only the address is filled, with empty text; the DNI and mobile keep their earlier
		// values.
		assertEquals("La dirección no es válida, no puede contener más de 50 carácteres", send(second, SECOND, R.id.address, ""));
		// 12345678 mod 23 is 14, whose check letter is Z, so the A ending is refused.
		assertEquals("El dni no es válido. Ej. 17272053H", send(second, SECOND, R.id.dni, address, "12345678A"));
		// a valid DNI and a valid NIE both get through to the phone check
		assertEquals("El teléfono introducido no es correcto", send(second, SECOND, R.id.mobile, address, "12345678Z", "6120"));
		// For the NIE the X counts as 0: 01234567 mod 23 is 19, letter L, so it passes to the
		// phone check.
		assertEquals("El teléfono introducido no es correcto", send(second, SECOND, R.id.mobile, address, "X1234567L", "6120"));
		send(second, SECOND, R.id.mobile, address, "X1234567L", "612000111");
		RegisterVehicle alta = (RegisterVehicle) Flow.next(second);
		Map<String, Object> db = ApiServer.data();
		synchronized (db) {
			// Index 2 of the server's users is the new user. The date was never picked, yet
			// 1983-01-01 is stored.
			Map<String, Object> user = ((List<Map<String, Object>>) db.get("users")).get(2);
			assertEquals("luisa@correo.example X1234567L 1983-01-01", user.get("email") + " " + user.get("dni") + " " + user.get("birth_date"));
		}
		assertEquals("Luisa", ((JSONApplication) second.getApplication()).getMe().getFirst_name());

		// The first vehicle saved, the start loads the client with it, the city car parks and the booking state
		alta.matricula.setText("3456 MNP");
		alta.findViewById(R.id.button1).performClick();
		Activity splash = Flow.next(alta);
		assertTrue(splash instanceof SplashScreenActivity);
		assertTrue(Flow.next(splash) instanceof MainActivity);
		JSONApplication app = (JSONApplication) splash.getApplication();
		// The values are joined so one assertion shows the plate, getAlquiladoYa being false and a
		// non-empty getParkingsAyuntamiento.
		assertEquals("3456 MNP false false", app.getClient().getListvehicles().get(0).getNumber_plate() + " "
				+ app.getAlquiladoYa() + " " + app.getParkingsAyuntamiento().isEmpty());
	}

	@Test
	public void aServerFailureOnRegisteringIsShownAndTheFormStays() {
		synchronized (ApiServer.data()) {
			ApiServer.data().remove("clients"); // the server fails while creating the user: 500
		}
		Activity second = second("luisa@correo.example");
		((CheckBox) second.findViewById(R.id.item_check)).setChecked(true);
		// On failure the form stays: an error dialog with that title shows and no activity starts.
		send(second, SECOND, R.id.mobile, "Calle de Sueca 3, Valencia", "12345678Z", "612000111");
		assertEquals("Existe un fallo en el formulario", Shadows.shadowOf((AlertDialog) Flow.dialog()).getTitle());
		assertNull(Shadows.shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void theDatePickerOutlivesARotation() {
		// Built as an ActivityController so recreate can rebuild it. The birth_date tap opens the
		// date picker.
		ActivityController<RegisterUserSecond> c = Robolectric.buildActivity(RegisterUserSecond.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterUserSecond.class).putExtra("email", "luisa@correo.example")).setup();
		c.get().findViewById(R.id.birth_date).performClick();
		Flow.until(() -> ShadowDialog.getLatestDialog());
		// recreate destroys and rebuilds the activity. The next wait gives the picker only once
		// the rebuilt screen is showing it again.
		c.recreate();
		DatePickerDialog picker = (DatePickerDialog) Flow.until(() -> ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
		// updateDate takes a zero-based month, so 5 is June, and the field reads 15/6/1990 with
		// the day and month unpadded.
		picker.updateDate(1990, 5, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("15/6/1990", ((TextView) c.get().findViewById(R.id.birth_date)).getText().toString());
	}

	@Test
	public void takenEmailGoesBackToFirstStepRefilled() {
		// An email the server already holds sends the user back to the first step, with the error
		// on the email field and the other fields refilled.
		Activity second = second("ana.martinez@correo.example");
		((CheckBox) second.findViewById(R.id.item_check)).setChecked(true);
		((TextView) second.findViewById(R.id.birth_date)).setText("15/06/1990"); // as the date picker sets it
		send(second, SECOND, R.id.mobile, "Calle de Sueca 3, Valencia", "12345678Z", "612000111");
		Activity first = Flow.next(second);
		assertTrue(first instanceof RegisterUserFirst);
		assertEquals("Tu correo electrónico ya está registrado", ((TextView) first.findViewById(R.id.editText3)).getError().toString());
		assertEquals("Luisa Gil luisa1", ((TextView) first.findViewById(R.id.editText1)).getText() + " "
				+ ((TextView) first.findViewById(R.id.editText2)).getText() + " " + ((TextView) first.findViewById(R.id.editText5)).getText());
		// Only the email is retyped. The refilled fields pass, so the second step opens again with
		// the DNI and date kept.
		send(first, new int[] { R.id.editText3 }, R.id.editText3, "luisa@correo.example");
		Activity again = Flow.next(first);
		assertEquals("12345678Z 15/06/1990", ((TextView) again.findViewById(R.id.dni)).getText() + " "
				+ ((TextView) again.findViewById(R.id.birth_date)).getText());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void profileUpdateFromTheDrawerReachesTheServer() {
		MainActivity main = (MainActivity) Flow.startSignedIn(Flow.JORGE);
		final JSONApplication app = (JSONApplication) main.getApplication();
		// The drawer is used only once the map has loaded, when getFirstOpen turns FALSE. The
		// callable gives null before that.
		Flow.until(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.FALSE.equals(app.getFirstOpen()) ? true : null;
			}
		});
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		Activity profile = Flow.next(main);
		// The profile shows the stored birth date as dd/MM/yyyy, and the server keeps it as
		// yyyy-MM-dd: 03/11/1979 becomes 1979-11-03.
		assertEquals("Avenida del Puerto 150, 46023 Valencia\n87654321X\n698765432\n03/11/1979\n",
				Flow.texts(profile.findViewById(R.id.address)) + Flow.texts(profile.findViewById(R.id.dni))
						+ Flow.texts(profile.findViewById(R.id.mobile)) + Flow.texts(profile.findViewById(R.id.birth_date)));
		((CheckBox) profile.findViewById(R.id.item_check)).setChecked(true);
		// Only the address is typed; the DNI, mobile and birth date keep what the profile loaded.
		send(profile, SECOND, R.id.address, "Calle de Cuba 8, Valencia");
		assertTrue(Flow.next(profile) instanceof MainActivity);
		assertEquals("Has actualizado tus datos personales", ShadowToast.getTextOfLatestToast());
		Map<String, Object> db = ApiServer.data();
		synchronized (db) {
			// Index 1 is the Flow.JORGE user signed in above.
			Map<String, Object> user = ((List<Map<String, Object>>) db.get("users")).get(1);
			assertEquals("Calle de Cuba 8, Valencia 1979-11-03", user.get("address") + " " + user.get("birth_date"));
		}
	}
}
