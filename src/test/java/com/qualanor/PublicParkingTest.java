/*
 * Drives a public car park booking through the app's screens under Robolectric, against the
 * in-process ApiServer, whose data map is always read and edited under its own lock. Each test
 * signs a user in through Flow and taps the public car park's marker on the map. It then chains
 * description, reserve, book and start, each helper taking the activity the previous one returned
 * and giving the next. setUp opens garage 3's parkings all day, so the marker is drawn whatever
 * the clock says. The tests check the server's last booking and the client's state at each step,
 * down to the bill.
 */
package com.qualanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Billings;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Parkings;
import com.qualanor.publicparking.MostrarControladorPublicParking;
import com.qualanor.publicparking.ReservaConfirmadaPublicParking;
import com.qualanor.publicparking.ReservarPlazaParkingPublico;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Job 14: a public car park from the map's marker to the bill with and without the discount. */
@RunWith(AppTestRunner.class)
public class PublicParkingTest {

	@Before
	public void setUp() throws Exception {
		Flow.reset();
		// The map draws the car park only while one of its parkings is open: open all day, every day
		synchronized (ApiServer.data()) {
			// Raw casts are needed because the server keeps its data as untyped maps and lists.
			// For every parking of garage 3, Collections.fill replaces each entry of its hours
			// list with the same 00:00:00 to 23:59:59 pair, keeping the number of entries.
			for (Map p : (List<Map>) ApiServer.data().get("parkings"))
				if (((Number) p.get("garage")).intValue() == 3) Collections.fill((List) p.get("hours"), Arrays.asList("00:00:00", "23:59:59"));
		}
	}

	/** Signed in, the first vehicle chosen when asked, and the public car park's marker tapped. */
	private Activity description(String[] user) {
		final Activity map = Flow.startSignedIn(user);
		// Compared by reference: only Flow.ANA is asked to choose a vehicle, and the first item of
		// that list dialog is taken. For other users no dialog is expected.
		if (user == Flow.ANA) shadowOf((AlertDialog) Flow.dialog()).clickOnItem(0);
		// Markers carry their garage's index in getTodosGarages as content description, so each
		// public garage's index n is searched as text in the map view. The callable gives null
		// while the garages are not loaded or no marker matches, and the first match otherwise.
		View marker = Flow.until(new Callable<View>() {
			public View call() {
				List<Garages> garages = ((JSONApplication) map.getApplication()).getTodosGarages();
				ArrayList<View> found = new ArrayList<View>();
				for (int n = 0; garages != null && n < garages.size(); n++)
					if (garages.get(n).is_public_parking)
						map.findViewById(R.id.map).findViewsWithText(found, "" + n, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
				return found.isEmpty() ? null : found.get(0);
			}
		});
		marker.performClick();
		// The screen started by the marker tap is returned as the description that the helpers
		// below take.
		return Flow.next(map);
	}

	/** The description with a mode chosen, once its car park's parking came, and "Reservar" tapped. */
	private Activity reserve(final Activity d) {
		((Spinner) d.findViewById(R.id.spinner)).setSelection(1);
		// Selection 1 is a mode with a price. The chosen parking comes in asynchronously, so
		// Reservar is pressed only once the selected parking belongs to garage 3, matched by its
		// garage URI.
		assertNotNull(Flow.until(new Callable<Parkings>() {
			public Parkings call() {
				Parkings p = ((JSONApplication) d.getApplication()).getParkingSeleccionado();
				return p != null && p.getGarage().equals("/api/v1/garages/3/") ? p : null;
			}
		}));
		d.findViewById(R.id.button1).performClick();
		Activity r = Flow.next(d);
		assertTrue(r instanceof ReservarPlazaParkingPublico);
		return r;
	}

	/** "Sí, reservar", with the second billing line when asked for one: gives PlazaReservada. */
	private Activity book(Activity r) {
		r.findViewById(R.id.button1).performClick();
		// With two or more billing lines, a list dialog asks which line to bill, and item 1 picks
		// the second. With one line no dialog shows and the booking goes straight on.
		if (((JSONApplication) r.getApplication()).getClient().getListBillings().size() > 1)
			shadowOf((AlertDialog) Flow.dialog()).clickOnItem(1);
		Activity p = Flow.next(r);
		assertTrue(p instanceof PlazaReservada);
		return p;
	}

	/** "Comenzar aparcamiento" and "Si" to the ticket question. */
	private Activity start(Activity p) {
		p.findViewById(R.id.button4).performClick();
		AlertDialog ticket = (AlertDialog) Flow.dialog();
		assertTrue(Flow.texts(ticket.getWindow().getDecorView()).contains("ticket de entrada"));
		ticket.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return Flow.next(p);
	}

	/**
	 * Gives the last entry of the server's bookings list; get(size - 1) throws if the list is
	 * empty.
	 */
	private static Map lastBooking() {
		synchronized (ApiServer.data()) {
			List<Map> bookings = (List<Map>) ApiServer.data().get("bookings");
			return bookings.get(bookings.size() - 1);
		}
	}

	@Test
	public void descriptionShowsPricesAndNeedsAModeToBook() {
		final Activity d = description(Flow.ANA);
		assertEquals("Plaza de la Reina s/n, 46003 Valencia", ((TextView) d.findViewById(R.id.textView2)).getText().toString());
		assertNotNull(Flow.until(new Callable<Object>() {
			public Object call() {
				Object photo = ((ImageView) d.findViewById(R.id.imageView1)).getDrawable();
				return photo instanceof BitmapDrawable ? photo : null;
			}
		}));
		Spinner spinner = (Spinner) d.findViewById(R.id.spinner);
		// Index 0 is the spinner's blank entry. The others join the two price texts: mode 1 shows
		// 2.5 € and 1.5 € an hour, and 1.5 € an hour is 0.025 € a minute, the discounted rate the
		// bill test uses.
		String[] prices = { "", "2.5 € / Hora 1.5 € / Hora", "8 € / Dia 6 € / Dia", "24 € / Semana 16 € / Semana" };
		// The loop runs down to mode 0, so the spinner is left on the blank entry when Reservar is
		// pressed. The main looper is idled after each selection so both texts are updated before
		// they are read, and trim drops the joining space when both texts are empty.
		for (int mode = 3; mode >= 0; mode--) {
			spinner.setSelection(mode);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(prices[mode], (((TextView) d.findViewById(R.id.textView4)).getText() + " "
					+ ((TextView) d.findViewById(R.id.textView6)).getText()).trim());
		}
		// With no mode chosen, the tap only animates the spinner: no activity starts and the
		// description stays open. reserve then picks mode 1, and that press must go through.
		d.findViewById(R.id.button1).performClick();
		assertNotNull(spinner.getAnimation());
		assertNull(shadowOf(d).getNextStartedActivity());
		assertFalse(d.isFinishing());
		reserve(d);
	}

	@Test
	public void descriptionTellsWhenItsParkingsCannotBeLoaded() {
		// With Flow.offline given the garage_id request, the description must show the toast
		// saying the parkings could not be fetched and keep Reservar disabled.
		Flow.offline("garage_id");
		Activity d = description(Flow.ANA);
		assertEquals("No se han podido recuperar las plazas de nuestro sistema", Flow.until(ShadowToast::getTextOfLatestToast));
		assertFalse(d.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void bookingAsksTheBillingLineAmongSeveralAndNoGoesBackToTheMap() {
		Activity r = reserve(description(Flow.ANA));
		// button2 is the No answer: it goes back to the map without booking.
		r.findViewById(R.id.button2).performClick();
		assertTrue(Flow.next(r) instanceof MainActivity);

		// With the network down, either way of choosing the line ends on the map with the reason
		Flow.offline("/api/v1/bookings/");
		// The client's own billing list is edited in place. second keeps the line that is removed,
		// so it can be put back later.
		List<Billings> billings = ((JSONApplication) r.getApplication()).getClient().getListBillings();
		Billings second = billings.get(1);
		// For n = 2, subList(2, 2) is empty, so both lines stay and the list dialog is answered
		// with item 0. For n = 1 the second line is cleared and no dialog shows. Both runs must
		// end on the map with the failure toast, and subList needs at least two lines in the list.
		for (int n = 2; n >= 1; n--) {
			r = Flow.open(new Intent(r, ReservarPlazaParkingPublico.class));
			billings.subList(n, 2).clear();
			r.findViewById(R.id.button1).performClick();
			if (n == 2) shadowOf((AlertDialog) Flow.dialog()).clickOnItem(0);
			assertTrue(Flow.next(r) instanceof MainActivity);
			assertEquals("No se ha podido realizar la reserva de la plaza, prueba en otro momento.", ShadowToast.getTextOfLatestToast());
		}
		// The last booking still has id 1, so neither failed attempt added a booking.
		assertEquals(1L, ((Number) lastBooking().get("id")).longValue());

		// Once offline is cleared with null and the second line is back, the dialog lists both
		// lines. Item 1 then books with billing 2, in state 0 before the parking starts.
		Flow.offline(null);
		billings.add(second);
		r = Flow.open(new Intent(r, ReservarPlazaParkingPublico.class));
		r.findViewById(R.id.button1).performClick();
		AlertDialog lines = (AlertDialog) Flow.dialog();
		assertEquals(2, lines.getListView().getCount());
		assertEquals("Empresa: Martínez Diseño S.L.", lines.getListView().getItemAtPosition(1));
		shadowOf(lines).clickOnItem(1);
		assertTrue(Flow.next(r) instanceof PlazaReservada);
		Map b = lastBooking();
		assertEquals(1L, ((Number) b.get("client")).longValue());
		assertEquals(2L, ((Number) b.get("billing")).longValue());
		assertEquals(0L, ((Number) b.get("state")).longValue());
		assertTrue(((Number) b.get("parking")).longValue() >= 6);
	}

	@Test
	public void withoutBillingLineBookingOnlyWarns() {
		Activity r = reserve(description(Flow.JORGE));
		// The map lets no one without a billing line this far: these are lines gone after the start.
		((JSONApplication) r.getApplication()).getClient().getListBillings().clear();
		r.findViewById(R.id.button1).performClick();
		// With no line left, the tap shows a warning instead of a list. Its OK, once the looper is
		// idled, finishes the screen, and the last booking id staying at 1 shows nothing was sent.
		AlertDialog warning = (AlertDialog) Flow.dialog();
		assertTrue(Flow.texts(warning.getWindow().getDecorView()).contains("ninguna linea de facturación"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(r.isFinishing());
		assertEquals(1L, ((Number) lastBooking().get("id")).longValue());
	}

	@Test
	public void startingSkipsTheContractEvenWithTermsNotAcceptedAndTheStartComesBack() {
		// After start the server booking is in state 1, and a new signed-in start goes on to the
		// confirmed screen again.
		assertTrue(start(book(reserve(description(Flow.ANA)))) instanceof ReservaConfirmadaPublicParking);
		assertEquals(1L, ((Number) lastBooking().get("state")).longValue());
		assertTrue(Flow.next(Flow.startSignedIn(Flow.ANA)) instanceof ReservaConfirmadaPublicParking);
	}

	@Test
	public void confirmedShowsTheDiscountCodeAndBillsWithAndWithoutDiscount() {
		Activity c = start(book(reserve(description(Flow.JORGE))));
		// The booked parking is found by the id the booking holds, so its parking_number can be
		// compared with what the confirmed screen shows.
		Map b = lastBooking();
		Map parking = null;
		synchronized (ApiServer.data()) {
			for (Map p : (List<Map>) ApiServer.data().get("parkings"))
				if (p.get("id").equals(b.get("parking"))) parking = p;
		}
		assertEquals(parking.get("parking_number"), ((TextView) c.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Plaza de la Reina s/n, 46003 Valencia", ((TextView) c.findViewById(R.id.textView4)).getText().toString());
		c.findViewById(R.id.button1).performClick();
		Activity code = Flow.next(c);
		assertTrue(code instanceof MostrarControladorPublicParking);
		// The controller screen must show the booking's code exactly as the server stores it.
		assertEquals(b.get("code"), ((TextView) code.findViewById(R.id.textView2)).getText().toString());

		Flow.finishOffline(c);
		c.findViewById(R.id.button3).performClick();
		((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The end's confirmation is followed by the bill, found as the latest dialog that is
		// showing and has dialogButtonOK. The callable gives null until then.
		Dialog bill = Flow.until(new Callable<Dialog>() {
			public Dialog call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(R.id.dialogButtonOK) != null ? d : null;
			}
		});
		// 30 minutes at least, at the car park's 0.025 €/min with the discount and 0.042 €/min without
		String text = ((TextView) bill.findViewById(R.id.text)).getText().toString();
		// Worked: under 30 minutes are billed as 30, so 30 × 0.025 = 0.75 € and 30 × 0.042 = 1.26
		// €. The text is passed as the message so a failed assertion shows what the dialog said.
		assertTrue(text, text.startsWith("Se te va a cobrar el minimo de 30 minutos\n") && text.contains("sido de 0.75€") && text.contains("hubiera sido de 1.26€"));
		bill.findViewById(R.id.dialogButtonOK).performClick();
		// After OK the map opens, and the booking is in state 2 both on the server and in the
		// client's first booking.
		assertTrue(Flow.next(c) instanceof MainActivity);
		assertEquals(2L, ((Number) lastBooking().get("state")).longValue());
		assertEquals(2, ((JSONApplication) c.getApplication()).getClient().getListBookings().get(0).getState());
	}
}
