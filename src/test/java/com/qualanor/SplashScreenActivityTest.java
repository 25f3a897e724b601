/*
 * Checks where the splash screen sends the app. It goes to login when there are no saved
 * credentials or they are refused. With a started booking it goes to the map, already loaded with
 * that booking's garage and parking. The last test logs out through the drawer, checks that the
 * preferences and every application field it reads are cleared, and that a new start goes to login
 * again.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.qualanor.activity.LoginActivity;
import com.qualanor.json.application.JSONApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

@RunWith(AppTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void withoutSavedCredentialsStartLeadsToLogin() {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Idling the main looper for 5 seconds runs any delayed step the splash posted before the
		// started activity is read.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(),
				Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedCredentialsLeadToLogin() throws Exception {
		Flow.reset();
		// Uses Flow.ANA with its second entry replaced by another value; the start must end on
		// login.
		assertTrue(Flow.startSignedIn(new String[] { Flow.ANA[0], "otro", Flow.ANA[2], Flow.ANA[3] }) instanceof LoginActivity);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void withStartedBookingStartLoadsItsGarageAndParkingAndOpensMap() throws Exception {
		Flow.reset();
		Map<String, Object> db = ApiServer.data();
		synchronized (db) {
			// The first booking becomes a started one: state 1 on parking 4, begun now.
			Map<String, Object> booking = ((List<Map<String, Object>>) db.get("bookings")).get(0);
			booking.put("state", 1L);
			booking.put("parking", 4L);
			booking.put("booking_start", System.currentTimeMillis());
			// a door not yet placed on the map
			((Map<String, Object>) ((List<Map<String, Object>>) ((List<Map<String, Object>>) db.get("garages")).get(1).get("doors"))
					.get(3)).remove("location");
		}
		Activity main = Flow.startSignedIn(Flow.ANA);
		assertTrue(main instanceof MainActivity);
		JSONApplication app = (JSONApplication) main.getApplication();
		assertEquals("ana.martinez@correo.example", app.getMe().getEmail());
		// The start resolves the booking's parking 4 to garage 2 and its URI, and loads 7 hour
		// entries and 4 city car parks.
		assertEquals(1, app.getBookingNow().getId());
		assertEquals(2, app.getGarageSeleccionado().getId());
		assertEquals(4, app.getParkingSeleccionado().getId());
		assertEquals("/api/v1/parkings/4/", app.getIdParkingSeleccionado());
		assertTrue(app.getAlquiladoYa());
		assertEquals(7, app.getHorasParking().size());
		assertEquals(4, app.getParkingsAyuntamiento().size());
		// garage 2 has automatic doors: the map goes on to the remote control screen
		assertTrue(Flow.next(main) instanceof ReservaConfirmadaMando);
	}

	@Test
	public void logOutClearsEverythingAndNextStartGoesToLogin() throws Exception {
		Flow.reset();
		final MainActivity main = (MainActivity) Flow.startSignedIn(Flow.JORGE);
		final JSONApplication app = (JSONApplication) main.getApplication();
		// the map has loaded (its progress dialog would keep the drawer out of reach)
		Flow.until(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.FALSE.equals(app.getFirstOpen()) ? true : null;
			}
		});
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer item 6 asks to log out, and the positive button confirms.
		drawer.performItemClick(null, 6, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Flow.next(main) instanceof LoginActivity);
		// The Qualanor preferences must be empty and each application field checked null, with the
		// vehicle index back to -1.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Qualanor", Context.MODE_PRIVATE).getAll().isEmpty());
		assertNull(app.getMe());
		assertNull(app.getClient());
		assertNull(app.getTodosGarages());
		assertNull(app.getHorasParking());
		assertNull(app.getAlquiladoYa());
		assertNull(app.getFirstTimeVehicle());
		assertEquals(-1, app.getVehiculoAUsar());
		// A fresh splash now finds nothing saved and goes to login.
		Activity start = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertTrue(Flow.next(start) instanceof LoginActivity);
	}
}
