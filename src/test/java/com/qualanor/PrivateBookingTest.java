/*
 * Runs private-booking flows end to end: from a garage marker through the description and the
 * reserve screen to the reserved spot. From there it goes to confirmation, either with a contract
 * or with the door remote, and on to the bill. It also covers cancel, expiry and the start's
 * routing by an existing booking. setUp gives parkings 1 and 4 the same hours every weekday and
 * closes 2, 3 and 5. Tests change the ApiServer's data through put, hours, card and addBooking
 * under the data map's lock, then read it back with booking, user and list to check what the app
 * sent.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.activity.MostrarControladorActivity;
import com.qualanor.imageshow.Images;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Billings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Jobs 10 to 13 and the start's routing by booking state, against the server stand-in. */
@RunWith(AppTestRunner.class)
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PrivateBookingTest {

	@Before
	public void setUp() throws Exception {
		Flow.reset();
		// Every weekday the same hours, so nothing depends on the day or the time
		hours(1, "00:00:00", "23:59:58");
		hours(2, "00:00:00", "00:00:00");
		hours(3, "00:00:00", "00:00:00");
		hours(4, "00:00:00", "23:59:58");
		hours(5, "00:00:00", "00:00:00");
	}

	@Test
	public void manualGarageFromDescriptionToBill() throws Exception {
		Activity map = Flow.startSignedIn(Flow.ANA);
		shadowOf((AlertDialog) Flow.dialog()).clickOnItem(0); // Seat Ibiza
		// Creates an empty route image named for a different parking. The photo count later checks
		// that the photos screen leaves it out.
		File anterior = new File(Environment.getExternalStorageDirectory(), "Qualanor/recorrido/_media_parkings_4-1.png");
		anterior.getParentFile().mkdirs();
		anterior.createNewFile(); // a route photo of an earlier booking elsewhere
		final Activity desc = tapGarage(map, "0");
		// Waits until the description has set the garage's image. The returned drawable is null
		// until then.
		Flow.until(new Callable<Object>() {
			public Object call() {
				return ((ImageView) desc.findViewById(R.id.imageView1)).getDrawable();
			}
		});
		String shown = described(desc);
		assertTrue(shown, shown.contains("Calle de Colón 20, 46004 Valencia\nHay plazas disponibles para tu vehículo, "
				+ "comprueba el horario\n00:00:00\n23:59:58"));
		Activity reservar = click(desc, R.id.button1);
		assertTrue(Flow.texts(reservar.getWindow().getDecorView()).contains("23:59:58"));
		// Only the courtesy part of the text carries a ForegroundColorSpan.
		assertEquals("30 minutos de cortesía ", blue((TextView) reservar.findViewById(R.id.textView3)));
		reservar.findViewById(R.id.button1).performClick();
		shadowOf((AlertDialog) Flow.dialog()).clickOnItem(1); // Empresa
		Activity plaza = Flow.next(reservar);
		assertEquals(PlazaReservada.class, plaza.getClass());
		Map booking = booking(2);
		assertEquals(Arrays.asList(0L, 1L, 1L, 2L), Arrays.asList(booking.get("state"), booking.get("parking"),
				booking.get("vehicle"), booking.get("billing")));

		plaza.findViewById(R.id.button3).performClick();
		// The route button starts navigation to the garage's coordinates.
		assertEquals("google.navigation:q=39.4699,-0.3726", shadowOf(plaza).getNextStartedActivity().getDataString());

		plaza.findViewById(R.id.button4).performClick();
		((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog contract = Flow.dialog();
		assertTrue(Flow.texts(contract.getWindow().getDecorView()).contains("Contrato de alquiler de la plaza P-1"));
		assertEquals(1L, booking(2).get("state"));
		Activity confirmada = click(contract, plaza, R.id.dialogButtonOK);
		assertEquals(ReservaConfirmada.class, confirmada.getClass());
		assertTrue(Flow.texts(confirmada.getWindow().getDecorView()).contains("P-1\nCalle de Colón 20, 46004 Valencia\n23:59:58"));

		Activity codigo = click(confirmada, R.id.button1);
		assertEquals(MostrarControladorActivity.class, codigo.getClass());
		assertTrue(Flow.texts(codigo.getWindow().getDecorView()).contains((String) booking(2).get("code")));
		Activity fotos = click(confirmada, R.id.button2);
		assertEquals(Images.class, fotos.getClass());
		// under the text, the garage's photo and the two photos of P-1, none of the earlier booking
		assertEquals(4, ((LinearLayout) fotos.findViewById(R.id.linearLayout1)).getChildCount());

		Flow.finishOffline(confirmada);
		// Finishing goes through a confirm dialog, then a bill dialog. With 60 free minutes, the
		// 30-minute minimum is taken from them and nothing is charged.
		confirmada.findViewById(R.id.button3).performClick();
		((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog bill = Flow.dialog();
		assertEquals("Se te va a cobrar el minimo de 30 minutos\nSe te van a restar 30 minutos de los que disponias"
				+ "\nSe te va a facturar 0.0€ en tu cuenta", text(bill));
		assertEquals(MainActivity.class, click(bill, confirmada, R.id.dialogButtonOK).getClass());
		assertEquals(2L, booking(2).get("state"));
		// The server and the app's cached user both end up with 30 free minutes.
		assertEquals(30L, user(1).get("free_minutes"));
		assertEquals(30, ((JSONApplication) confirmada.getApplication()).getMe().getFree_minutes());
	}

	@Test
	public void descriptionHidesTheButtonWhenNothingIsOpen() {
		card(2);
		Activity map = Flow.startSignedIn(Flow.JORGE);
		View marker = marker(map, "0");
		hours(1, "00:00:00", "00:00:00"); // closed since the map loaded its parkings
		marker.performClick();
		Activity desc = Flow.next(map);
		String shown = described(desc);
		// With nothing open, the hours show as "---" and the reserve button is removed from the
		// layout.
		assertTrue(shown, shown.contains("No hay plazas disponible para tu vehículo en este momento\n---\n---"));
		assertEquals(View.GONE, desc.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void descriptionTellsWhenItsParkingsCannotBeLoaded() {
		card(2);
		// Makes the request for the garage's parkings fail. The description must show a toast,
		// dismiss its progress dialog and keep the reserve button disabled.
		Flow.offline("garage_id");
		Activity desc = tapGarage(Flow.startSignedIn(Flow.JORGE), "0");
		assertEquals("No se han podido recuperar los horarios de nuestro sistema", Flow.until(ShadowToast::getTextOfLatestToast));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(desc.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void reservarPlazaNoDeficitAndNoBillingLine() {
		card(2);
		// A negative balance is a deficit, which the reserve screen refuses.
		put(user(2), "free_minutes", -5L);
		Activity desc = tapGarage(Flow.startSignedIn(Flow.JORGE), "1");
		described(desc);
		desc.findViewById(R.id.button1).performClick();
		// The intent is kept so that Flow.open can start the reserve screen again, from the same
		// state, for each case below.
		Intent intent = shadowOf(desc).getNextStartedActivity();

		Activity reservar = Flow.open(intent);
		assertEquals(MainActivity.class, click(reservar, R.id.button2).getClass());

		reservar = Flow.open(intent);
		reservar.findViewById(R.id.button1).performClick();
		assertEquals(MainActivity.class, Flow.next(reservar).getClass());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("tienes un deficit de minutos"));
		// Only the booking the data started with exists, so the refused attempt sent nothing.
		assertEquals(1, list("bookings").size());

		// With the network down, with one billing line or a choice of two, back to the map with the reason
		JSONApplication app = (JSONApplication) RuntimeEnvironment.getApplication();
		// The deficit is cleared in the cached user, so the booking request is actually attempted.
		app.getMe().setFree_minutes(0);
		Flow.offline("/api/v1/bookings/");
		// In pass 1 there is one billing line, so no choice is asked. Appending a copy makes two,
		// so pass 2 must pick one from a dialog. Both attempts fail because of the outage.
		for (int n = 1; n <= 2; n++) {
			reservar = Flow.open(intent);
			reservar.findViewById(R.id.button1).performClick();
			if (n == 2) shadowOf((AlertDialog) Flow.dialog()).clickOnItem(1);
			assertEquals(MainActivity.class, Flow.next(reservar).getClass());
			assertEquals("No se ha podido realizar la reserva de la plaza, prueba en otro momento.", ShadowToast.getTextOfLatestToast());
			List<Billings> lines = app.getClient().getListBillings();
			lines.add(lines.get(0));
		}
		assertEquals(1, list("bookings").size());
		Flow.offline(null);

		// The map lets no one without billing lines reach this screen: only the cached client can lack them
		((JSONApplication) RuntimeEnvironment.getApplication()).getClient().getListBillings().clear();
		reservar = Flow.open(intent);
		reservar.findViewById(R.id.button1).performClick();
		AlertDialog notice = (AlertDialog) Flow.dialog();
		assertTrue(shadowOf(notice).getMessage().toString().startsWith("No tienes ninguna linea de facturación"));
		// Accepting the notice finishes the reserve screen. The callable answers null until
		// isFinishing is true.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Activity closed = reservar;
		assertNotNull(Flow.until(new Callable<Object>() {
			public Object call() {
				return closed.isFinishing() ? true : null;
			}
		}));
		assertEquals(1, list("bookings").size());
	}

	@Test
	public void automaticGarageDoorsExitByCarFinishesWithFreeMinutes() {
		card(2);
		put(user(2), "free_minutes", 60L);
		put(user(2), "neighbour_of", new ArrayList()); // doors open only for the started booking
		Activity desc = tapGarage(Flow.startSignedIn(Flow.JORGE), "1");
		described(desc); // the parking is chosen with the hours
		Activity reservar = click(desc, R.id.button1);
		reservar.findViewById(R.id.button1).performClick(); // one billing line: no choice
		Activity plaza = Flow.next(reservar);
		// The parking picked with the hours is parking 4, the open one of this garage.
		assertEquals(4L, booking(2).get("parking"));
		plaza.findViewById(R.id.button4).performClick();
		((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity mando = Flow.next(plaza); // terms already accepted: no contract
		assertEquals(ReservaConfirmadaMando.class, mando.getClass());
		assertTrue(Flow.texts(mando.getWindow().getDecorView()).contains("-1-04\nAvenida del Puerto 150, 46023 Valencia\n23:59:58"));

		// Six door requests are made here and opened() expects four openings. So two of these
		// calls record no opening: the one during the outage and the one refused for a booking not
		// started.
		door(mando, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE, "La puerta se está abriendo");
		Flow.offline("/api/v1/doors/");
		door(mando, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, "En este momento hemos tenido un problema");
		Flow.finishOffline(mando);
		door(mando, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, "La puerta se está abriendo");
		put(booking(2), "state", 0L); // a door of a booking not started is refused
		door(mando, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE, "En este momento hemos tenido un problema");
		put(booking(2), "state", 1L);
		door(mando, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE, "La puerta se está abriendo");
		// By car and out leads to a confirm dialog instead of a progress message, so nothing is
		// waited for.
		door(mando, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, null);
		((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Estoy seguro
		Dialog bill = Flow.dialog();
		assertEquals(Arrays.asList(2L, 4L, 5L, 3L), opened());
		assertEquals("Se te va a cobrar el minimo de 30 minutos\nSe te van a restar 30 minutos de los que disponias"
				+ "\nSe te va a facturar 0.0€ en tu cuenta", text(bill));
		Activity map = click(bill, mando, R.id.dialogButtonOK);
		// Ending the booking sets state 2 and leaves 60 - 30 = 30 free minutes.
		assertEquals(2L, booking(2).get("state"));
		assertEquals(30L, user(2).get("free_minutes"));
		assertEquals(30, ((JSONApplication) map.getApplication()).getMe().getFree_minutes());
	}

	@Test
	public void plazaReservadaCancel() {
		addBooking(1, 0L);
		// A booking in state 0 at sign-in sends the user straight to PlazaReservada.
		Activity plaza = Flow.next(Flow.startSignedIn(Flow.ANA));
		assertEquals(PlazaReservada.class, plaza.getClass());
		assertEquals(MainActivity.class, click(plaza, R.id.button1).getClass());
		assertEquals("Tu reserva se ha cancelado", ShadowToast.getTextOfLatestToast());
		// Cancelling puts the booking in state 3.
		assertEquals(3L, booking(2).get("state"));
	}

	@Test
	public void plazaReservadaExpiry() {
		addBooking(1, 0L);
		Activity map = Flow.startSignedIn(Flow.ANA);
		final JSONApplication app = (JSONApplication) map.getApplication();
		// Keeps the loaded client so the refresh can be detected: the refresh replaces the object,
		// and the identity check sees that.
		final Object loaded = app.getClient();
		Activity plaza = Flow.next(map);
		Flow.until(new Callable<Object>() { // the refresh that onResume starts
			public Object call() {
				return app.getClient() != loaded ? true : null;
			}
		});
		// 31 × 60000 ms is 1,860,000 ms, so the booking now looks created 31 minutes ago.
		put(booking(2), "created_at", System.currentTimeMillis() - 31 * 60000L);
		// the button reads the booking once its refresh has brought the server's state
		plaza.findViewById(R.id.button4).performClick();
		assertEquals("Tu reserva ha expirado", shadowOf((AlertDialog) Flow.dialog()).getTitle());
		assertEquals(MainActivity.class, Flow.next(plaza).getClass());
	}

	@Test
	public void startRoutesAStartedBookingByGarageType() {
		addBooking(4, 1L);
		// A started booking on parking 4 routes to the door-remote screen. Moving the same booking
		// to parking 1 routes to the contract-based screen with that spot's details.
		assertEquals(ReservaConfirmadaMando.class, Flow.next(Flow.startSignedIn(Flow.ANA)).getClass());
		put(booking(2), "parking", 1L);
		Activity confirmada = Flow.next(Flow.startSignedIn(Flow.ANA));
		assertEquals(ReservaConfirmada.class, confirmada.getClass());
		assertTrue(Flow.texts(confirmada.getWindow().getDecorView()).contains("P-1\nCalle de Colón 20"));
	}

	// ---- helpers

	/** Opens a door through the dialogs: by car (positive) or on foot, then in (positive) or out. */
	static void door(Activity mando, int how, int way, final String shown) {
		mando.findViewById(R.id.button4).performClick();
		((AlertDialog) Flow.dialog()).getButton(how).performClick();
		((AlertDialog) Flow.dialog()).getButton(way).performClick();
		// With no expected message, the caller handles the next dialog itself.
		if (shown == null) return;
		assertNotNull(shown, Flow.until(new Callable<Object>() {
			public Object call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only a ProgressDialog whose message begins with the expected text ends the wait,
				// so both success and failure messages can be told apart.
				return d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString().startsWith(shown)
						? true : null;
			}
		}));
	}

	/** Waits for the description's hours, and gives its texts. */
	static String described(final Activity desc) {
		Flow.until(new Callable<Object>() {
			public Object call() {
				// textView8 stays empty until the hours have arrived, so a non-empty length marks
				// the description as filled.
				return ((android.widget.TextView) desc.findViewById(R.id.textView8)).length() > 0 ? true : null;
			}
		});
		return Flow.texts(desc.getWindow().getDecorView());
	}

	static Activity tapGarage(Activity map, String index) {
		marker(map, index).performClick();
		return Flow.next(map);
	}

	static View marker(final Activity map, final String index) {
		return Flow.until(new Callable<View>() {
			public View call() {
				ArrayList<View> out = new ArrayList<View>();
				// Android matches content descriptions that contain the text, ignoring case, and
				// the first view found is returned. The callable returns null while the marker is
				// not drawn yet.
				map.getWindow().getDecorView().findViewsWithText(out, index, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
				return out.isEmpty() ? null : out.get(0);
			}
		});
	}

	static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		return Flow.next(a);
	}

	static Activity click(Dialog d, Activity a, int id) {
		d.findViewById(id).performClick();
		return Flow.next(a);
	}

	/** The part of the text shown in blue. */
	static String blue(TextView v) {
		Spanned text = (Spanned) v.getText();
		// Takes the first ForegroundColorSpan. Indexing throws when the text has no such span.
		ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	static String text(Dialog d) {
		return ((android.widget.TextView) d.findViewById(R.id.text)).getText().toString();
	}

	static List<Map> list(String table) {
		return (List<Map>) ApiServer.data().get(table);
	}

	// Looks rows up by id under the data map's lock, comparing through longValue. It returns null
	// when no row matches.
	static Map byId(String table, long id) {
		synchronized (ApiServer.data()) {
			for (Map m : list(table))
				if (((Number) m.get("id")).longValue() == id) return m;
		}
		return null;
	}

	/** Changes the server's state as the server itself does, under its lock. */
	static void put(Map m, String key, Object value) {
		synchronized (ApiServer.data()) {
			m.put(key, value);
		}
	}

	static Map booking(long id) {
		return byId("bookings", id);
	}

	static Map user(long id) {
		return byId("users", id);
	}

	static void card(long client) {
		put(byId("clients", client), "card_validate", true);
	}

	static void hours(long parking, String open, String close) {
		List day = Arrays.asList(open, close);
		// The same day list stands for all seven weekdays. The outer ArrayList is a fresh list
		// each call.
		put(byId("parkings", parking), "hours", new ArrayList(Arrays.asList(day, day, day, day, day, day, day)));
	}

	static void addBooking(long parking, long state) {
		long now = System.currentTimeMillis();
		Map b = new java.util.LinkedHashMap();
		// The id is one past the current count. With the single booking already present, that
		// gives 2, which is why tests read booking(2). The contract flag is true only for a
		// started booking, state 1.
		Object[] kv = { "id", list("bookings").size() + 1L, "client", 1L, "parking", parking, "vehicle", 1L, "billing", 1L,
				"code", "ABC234", "state", state, "contract", state == 1, "booking_start", now, "booking_end", 0L,
				"minutes", 0L, "created_at", now, "updated_at", now };
		for (int i = 0; i < kv.length; i += 2)
			b.put(kv[i], kv[i + 1]);
		synchronized (ApiServer.data()) {
			list("bookings").add(b);
		}
	}

	static List<Long> opened() {
		List<Long> doors = new ArrayList<Long>();
		// Door ids in the order the openings were added, each turned into a long whatever Number
		// type it was stored as.
		for (Map o : list("door_openings"))
			doors.add(((Number) o.get("door")).longValue());
		return doors;
	}
}
