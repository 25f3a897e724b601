/*
 * Flow tests for three screens, each starting from a signed-in launch against ApiServer's seeded
 * data. They cover registering a vehicle and seeing it after the start screen reloads the client,
 * claiming promotions, and opening garage doors as a neighbour. setUp resets data, network and
 * saved credentials before every test.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualanor.json.application.JSONApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(AppTestRunner.class)
public class AddedScreensTest {

	@Before
	public void setUp() throws Exception {
		Flow.reset();
	}

	static JSONApplication app(Activity a) {
		return (JSONApplication) a.getApplication();
	}

	/**
	 * Waits until the activity starts another one and returns the target class, without opening
	 * it.
	 */
	static Class<?> started(Activity a) throws Exception {
		return Class.forName(Flow.until(() -> shadowOf(a).getNextStartedActivity()).getComponent().getClassName());
	}

	/**
	 * Returns the latest toast text. A test that expects a second toast resets ShadowToast first,
	 * so the earlier text is not returned.
	 */
	static String toast() {
		return Flow.until(() -> ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carsListRegistersAVehicleAndGoesThroughTheStart() throws Exception {
		Activity main = Flow.startSignedIn(Flow.ANA);
		Activity cars = Flow.open(new Intent(main, CarsListActivity.class));
		cars.findViewById(R.id.button1).performClick();
		RegisterVehicle alta = (RegisterVehicle) Flow.next(cars);

		// A first click with an empty plate must set the error on the plate field instead of
		// registering.
		alta.findViewById(R.id.button1).performClick();
		assertEquals("La matrícula no puede estar vacía", String.valueOf(alta.matricula.getError()));
		alta.matricula.setText("9012 JKL");
		alta.modelo.setText("Opel Corsa");
		// Spinner position 2 must reach the server as size 2, as the stored record checked below
		// shows.
		alta.tamano.setSelection(2);
		alta.findViewById(R.id.button1).performClick();
		Activity splash = Flow.next(alta);
		assertEquals(SplashScreenActivity.class, splash.getClass());
		assertEquals("Tu vehículo se ha registrado", toast());
		// Index 3 is the fourth vehicle in the server data, the one just created. The trailing 1
		// in the expected text is the client id stored with it.
		Map v = ((List<Map>) ApiServer.data().get("vehicles")).get(3);
		assertEquals("9012 JKL Opel Corsa 2 1", v.get("number_plate") + " " + v.get("vehicle_model") + " " + v.get("size") + " " + v.get("client"));

		// the start loads the client again, with the new vehicle
		Activity lista = Flow.open(new Intent(Flow.next(splash), CarsListActivity.class));
		// Each vehicle shows its plate and model as two texts, with the new vehicle last.
		assertEquals("1234 BCD\nSeat Ibiza\n5678 FGH\nRenault Kangoo\n9012 JKL\nOpel Corsa\n",
				Flow.texts(lista.findViewById(R.id.listView1)));
		lista.onBackPressed();
		assertEquals(MainActivity.class, started(lista));
	}

	@Test
	public void promotionsListTakesAFreeOneAndRefusesOneThatNeedsPayment() throws Exception {
		Activity main = Flow.startSignedIn(Flow.ANA);
		RegisterPromotions promos = (RegisterPromotions) Flow.open(new Intent(main, RegisterPromotions.class));
		ListView lista = Flow.until(() -> promos.lista.getAdapter() != null ? promos.lista : null);
		// Two promotions are listed, and the first one is named Bienvenida.
		assertEquals(2, lista.getAdapter().getCount());
		assertTrue(Flow.texts(lista.getAdapter().getView(0, null, lista)).contains("Bienvenida"));

		lista.performItemClick(null, 0, 0);
		assertEquals("Promoción conseguida, ahora dispones de 90 minutos gratis", toast());
		assertEquals(90, app(promos).getMe().getFree_minutes());

		ShadowToast.reset();
		// The second promotion needs payment, so it is refused and free minutes stay at 90.
		lista.performItemClick(null, 1, 1);
		assertEquals("Esta promoción necesita un pago y no se puede conseguir desde aquí", toast());
		assertEquals(90, app(promos).getMe().getFree_minutes());
	}

	@Test
	public void garageOwnerOpensHisDoorsOnlyWhileNeighbour() throws Exception {
		Activity main = Flow.startSignedIn(Flow.JORGE);
		Intent i = new Intent(main, GarageOwnerActivity.class);
		// Opens the owner screen for the first garage in the user's neighbour_of list.
		i.putExtra("id", app(main).getMe().getNeighbour_of().get(0));
		GarageOwnerActivity owner = (GarageOwnerActivity) Flow.open(i);
		LinearLayout puertas = Flow.until(() -> owner.puertas.getChildCount() > 0 ? owner.puertas : null);
		assertEquals("Avenida del Puerto 150, 46023 Valencia", owner.direccion.getText().toString());
		assertEquals(4, puertas.getChildCount());

		puertas.getChildAt(1).performClick();
		assertEquals(owner.frasePuerta, Flow.until(() -> owner.estado.length() > 0 ? owner.estado.getText().toString() : null));
		// Clicking the second row records an opening of door 3, so row positions and door ids
		// differ.
		assertEquals(3L, ((List<Map>) ApiServer.data().get("door_openings")).get(0).get("door"));

		// The status is cleared so the next until waits for the new message, not the old one.
		owner.estado.setText("");
		Map<String, Object> db = ApiServer.data();
		// The data map is locked while it is changed. Emptying the second user's neighbour_of
		// makes the same click end in the failure phrase.
		synchronized (db) {
			((List<Map>) db.get("users")).get(1).put("neighbour_of", new ArrayList());
		}
		puertas.getChildAt(1).performClick();
		assertEquals(owner.fraseFallo, Flow.until(() -> owner.estado.length() > 0 ? owner.estado.getText().toString() : null));
	}
}
