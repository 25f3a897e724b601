/*
 * Exercises MainActivity's map: garage and public-parking markers, the vehicle choice, marker
 * taps, place search with camera moves, and the drawer entries. Tests change the ApiServer's data
 * through set and hours before signing in, then read the results from the views the map fragment
 * renders. Each marker is an ImageView in the fragment's layer, and its content description is its
 * title. markers() turns that layer into one comparable string, loaded() waits until no progress
 * dialog is showing, and started() idles the main looper before reading the next started intent.
 */
package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.qualanor.json.application.JSONApplication;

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

@RunWith(AppTestRunner.class)
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Flow.reset();
	}

	/** Sets the rows of a server table: each given field of the row with that id. */
	static void set(String table, long id, Object... kv) {
		// Works under the data map's monitor, as the other helpers do, so edits don't interleave
		// with the server's own use of the map. kv holds key, value pairs, so an odd count throws
		// at kv[i + 1]. Every row whose id matches is changed. No match changes nothing, silently.
		// Ids are compared through longValue, so Integer and Long ids both match.
		Map db = ApiServer.data();
		synchronized (db) {
			for (Map row : (List<Map>) db.get(table))
				if (((Number) row.get("id")).longValue() == id)
					for (int i = 0; i < kv.length; i += 2)
						row.put(kv[i], kv[i + 1]);
		}
	}

	/** Opening hours of a parking, the same every weekday. */
	static void hours(long parking, String open, String close) {
		// Seven identical [open, close] pairs, one per weekday. The tests use "00:00:00" to
		// "00:00:00" for a parking closed all day.
		List week = new ArrayList();
		for (int i = 0; i < 7; i++)
			week.add(Arrays.asList(open, close));
		set("parkings", parking, "hours", week);
	}

	// Signs in as the given user and returns only once the markers have loaded, so callers can
	// read them straight away.
	static MainActivity map(String[] user) {
		MainActivity a = (MainActivity) Flow.startSignedIn(user);
		loaded();
		return a;
	}

	/** Waits until the map's markers are loaded (no progress dialog showing). */
	static void loaded() {
		// Answers null while any shown ProgressDialog is still showing, and true once none is.
		Flow.until(new Callable<Boolean>() {
			public Boolean call() {
				for (android.app.Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof android.app.ProgressDialog && d.isShowing()) return null;
				return true;
			}
		});
	}

	static SupportMapFragment fragment(MainActivity a) {
		return (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
	}

	/** The map's layer, where the markers are (support-v4 wraps the fragment's view). */
	static ViewGroup layer(MainActivity a) {
		// The fragment's own view wraps the map, and its first child is the layer that holds the
		// marker views.
		return (ViewGroup) ((ViewGroup) fragment(a).getView()).getChildAt(0);
	}

	/** The markers shown, in order, as "title:icon", with "~" when half transparent. */
	static String markers(MainActivity a) {
		ViewGroup capa = layer(a);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < capa.getChildCount(); i++) {
			View v = capa.getChildAt(i);
			if (!(v instanceof ImageView)) continue;
			ImageView m = (ImageView) v;
			// A marker drawn from a ColorDrawable has no resource to name, so it is written as
			// "hue". Otherwise the resource entry name of the drawable's source is used. For
			// example, a full-opacity garage marker at list place 0 appends
			// "0:icon_garaje_disponible ".
			s.append(m.getContentDescription()).append(':').append(m.getDrawable() instanceof ColorDrawable ? "hue"
					: a.getResources().getResourceEntryName(shadowOf(m.getDrawable()).getCreatedFromResId()));
			// Any alpha below 1 counts as half transparent and adds "~". So three such public
			// parkings end the string with " park:icon_ayun~ park:icon_ayun~ park:icon_ayun~ ".
			s.append(m.getAlpha() < 1 ? "~ " : " ");
		}
		return s.toString();
	}

	// Matches any child, ImageView or not, whose content description equals title. Views without a
	// description never match, because title.equals(null) is false.
	static List<View> marks(MainActivity a, String title) {
		ViewGroup capa = layer(a);
		List<View> found = new ArrayList<View>();
		for (int i = 0; i < capa.getChildCount(); i++)
			if (title.equals(capa.getChildAt(i).getContentDescription())) found.add(capa.getChildAt(i));
		return found;
	}

	static void tap(MainActivity a, String title) {
		// Clicks the first marker with that title. get(0) throws when none has been drawn.
		marks(a, title).get(0).performClick();
	}

	@Test
	public void markersByFreeSpacesAndTodaysHoursRefreshCityCarParksAndGps() {
		// Garage 1 open only through parking 1, garage 2 closed all week, the public one open
		hours(1, "00:00:00", "23:59:59");
		// Parkings 2 to 5 are closed all day. Parkings 1 and 6 stay open, which gives the garage
		// states the comment above describes.
		for (long p = 2; p <= 5; p++)
			hours(p, "00:00:00", "00:00:00");
		hours(6, "00:00:00", "23:59:59");
		// With GPS off, the map asks to turn it on. The positive button must open the location
		// source settings.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity a = map(Flow.JORGE);
		// One vehicle: chosen without asking
		assertEquals(3, app().getVehiculoAUsar());
		AlertDialog gps = (AlertDialog) Flow.dialog();
		assertEquals("¿Tu GPS no está activo, deseas activarlo para una mejor recepción?.", shadowOf(gps).getMessage());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(a).getAction());

		String m = markers(a);
		// Garage markers come first, in list order. Garage 1 sits at place 0, is open, and shows
		// the available icon.
		assertTrue(m, m.startsWith("0:icon_garaje_disponible "));
		// Garage 2, at place 1, has every parking closed, so it shows the occupied icon and never
		// a garage icon.
		assertTrue(m, m.contains("1:ic_ocupado ") && !m.contains("1:icon_garaje"));
		assertTrue(m, m.contains("2:icon_public_parking "));
		// Colón is within 300 m of garage 1's door; the other three are far from every door
		assertTrue(m, m.endsWith(" park:icon_ayun~ park:icon_ayun~ park:icon_ayun~ "));
		String info = "";
		// Clicking each "park" marker shows its info, and the texts of the whole layer are
		// gathered after each click. Checking that no gathered text names Colón is what the
		// assertions rely on.
		for (View v : marks(a, "park")) {
			v.performClick();
			info += Flow.texts(layer(a));
		}
		assertTrue(info, info.contains("Parking Estación del Norte\nPlazas libres: Sin datos disponibles\n"
				+ "Precio aproximado: Entre 2€/Hora y 3€/Hora"));
		assertTrue(info, info.contains("Parking Nuevo Centro\nPlazas libres: 85") && !info.contains("Colón"));

		// Someone books the open parking meanwhile: the refresh shows garage 1 occupied
		Map db = ApiServer.data();
		// Adds the booking under the data map's lock. State 0 on parking 1 takes the only open
		// parking of the garage at place 0.
		synchronized (db) {
			((List) db.get("bookings")).add(obj("id", 9L, "client", 1L, "parking", 1L, "state", 0L,
					"created_at", System.currentTimeMillis()));
		}
		// The top row's four buttons share the screen's width, none cut off at its edge
		int width = a.getWindow().getDecorView().getWidth() / 4;
		for (int id : new int[] { R.id.drawer, R.id.button1, R.id.button2, R.id.button3 })
			assertEquals(width, a.findViewById(id).getWidth());
		// button3 reloads the map's data, so the booking just added is seen and garage place 0
		// turns occupied.
		a.findViewById(R.id.button3).performClick();
		loaded();
		m = markers(a);
		assertTrue(m, m.startsWith("0:ic_ocupado ") && !m.contains("0:icon_garaje"));
	}

	@Test
	public void aFailedLoadIsToldAndAGarageWithoutDoorsIsLeftOffTheMap() {
		Flow.offline("/api/v1/garages/");
		MainActivity a = map(Flow.JORGE);
		assertEquals("No se han podido recuperar las plazas de nuestro sistema", ShadowToast.getTextOfLatestToast());
		// null turns the simulated outage off again before the refresh.
		Flow.offline(null);
		set("garages", 2, "doors", new ArrayList());
		a.findViewById(R.id.button3).performClick();
		loaded();
		String m = markers(a);
		assertTrue(m, m.startsWith("0:") && m.contains(" 2:icon_public_parking ") && !m.contains("1:"));
	}

	@Test
	public void severalVehiclesAskWhichOneAndItsSizeFiltersParkings() {
		MainActivity a = map(Flow.ANA);
		AlertDialog choice = (AlertDialog) Flow.dialog();
		assertEquals("¿Que coche vas a estacionar?", shadowOf(choice).getTitle());
		// The choice lists each vehicle as "plate - model". Until one is picked, no marker is
		// drawn.
		assertEquals("[1234 BCD - Seat Ibiza, 5678 FGH - Renault Kangoo]", Arrays.toString(shadowOf(choice).getItems()));
		assertEquals("", markers(a));
		// Item 1 is the second vehicle. Its id and its size both become 2, and the parkings kept
		// for that size are those with ids 1, 4, 6 and 7.
		shadowOf(choice).clickOnItem(1);
		loaded();
		assertEquals(2, app().getVehiculoAUsar());
		assertEquals(2, app().getVehiculoAUsarSize());
		String ids = "";
		for (com.qualanor.json.utils.Parkings p : app().getHorasParking())
			ids += p.getId() + " ";
		assertEquals("1 4 6 7 ", ids);
	}

	@Test
	public void markerTapOpensTheGarageOrTellsOfTheBookingInCourse() {
		MainActivity a = map(Flow.ANA);
		// Picks the first vehicle so that the markers get drawn.
		shadowOf((AlertDialog) Flow.dialog()).clickOnItem(0);
		loaded();
		tap(a, "2");
		assertEquals(com.qualanor.publicparking.PublicParkingDescription.class.getName(),
				started(a).getComponent().getClassName());
		// A garage tap opens GarajeDescripcion and records the tapped garage, id 1 at place 0, as
		// the selected one.
		tap(a, "0");
		assertEquals(GarajeDescripcion.class.getName(), started(a).getComponent().getClassName());
		assertEquals(1, app().getGarageSeleccionado().getId());

		// A booking made meanwhile (as ReservarPlaza marks it) stops a second one
		app().getClient().getListBookings().get(0).setState(0);
		app().setAlquiladoYa(true);
		// With a booking in state 0 and the already-rented flag set, the tap shows a dialog and
		// starts no activity.
		tap(a, "1");
		assertEquals("Reserva en curso", shadowOf((AlertDialog) Flow.dialog()).getTitle());
		assertNull(started(a));
	}

	@Test
	public void markerTapChecksVehicleBillingLineAndCard() {
		MainActivity a = map(Flow.JORGE);
		// The card is needed only for a private garage
		tap(a, "2");
		assertEquals(com.qualanor.publicparking.PublicParkingDescription.class.getName(),
				started(a).getComponent().getClassName());
		tap(a, "0");
		// The missing card is reported. Its OK leads to RegisterPromotions.
		assertTrue(shadowOf((AlertDialog) Flow.dialog()).getMessage().toString().startsWith("No tienes ninguna tarjeta"));
		assertEquals(RegisterPromotions.class.getName(), Flow.next(a).getClass().getName());

		set("vehicles", 3, "client", 99L);
		a = map(Flow.JORGE);
		tap(a, "0");
		assertTrue(shadowOf((AlertDialog) Flow.dialog()).getMessage().toString().startsWith("No tienes introducido ningún vehiculo"));
		Intent i = Flow.next(a).getIntent();
		assertEquals(RegisterVehicle.class.getName(), i.getComponent().getClassName());
		// The vehicle screen is told, through the "noCar" extra, that it was opened for lack of a
		// vehicle.
		assertEquals("noCar", i.getStringExtra("noCar"));

		set("vehicles", 3, "client", 2L);
		set("billing_lines", 3, "client", 99L);
		a = map(Flow.JORGE);
		tap(a, "0");
		assertTrue(shadowOf((AlertDialog) Flow.dialog()).getMessage().toString().startsWith("No tienes ninguna linea"));
	}

	@Test
	public void placeSearchMovesTheCameraWithOneGreenMarkerAndMyPosition() {
		final MainActivity a = map(Flow.JORGE);
		a.findViewById(R.id.button1).performClick();
		// Delivers a search intent directly, as the search dialog would. The place found moves the
		// camera to zoom 17.
		a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ayuntamiento"));
		assertEquals("CameraPosition{target=(39.4697,-0.3763), zoom=17.0}", camera(a, "39.4697"));
		// A suggestion from the provider, as the search dialog shows it and hands it back
		Cursor c = a.getContentResolver().query(Uri.parse("content://" + com.qualanor.locationsearch.PlaceProvider.AUTHORITY
				+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "mestalla" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Estadio de Mestalla, Valencia", c.getString(1));
		a.onNewIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY,
				c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
		c.close();
		assertEquals("CameraPosition{target=(39.4746,-0.3583), zoom=17.0}", camera(a, "39.4746"));
		String m = markers(a);
		// The first index equals the last one only when at most one untitled hue marker is
		// present. The second search must therefore replace the first search's marker rather than
		// add another.
		assertEquals(m, m.indexOf("null:hue"), m.lastIndexOf("null:hue"));

		// My position: the fallback centre without a known location, else the location
		a.findViewById(R.id.button2).performClick();
		// With no last known location, the button falls back to a fixed centre at zoom 12. With a
		// known location, it centres there at zoom 15.
		assertEquals("CameraPosition{target=(39.483478,-0.3687211), zoom=12.0}", camera(a, "39.483478"));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.47);
		l.setLongitude(-0.36);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		a.findViewById(R.id.button2).performClick();
		// The trailing comma in "39.47," tells this target apart from the earlier 39.4746, so the
		// wait ends only after the camera has moved.
		assertEquals("CameraPosition{target=(39.47,-0.36), zoom=15.0}", camera(a, "39.47,"));
	}

	@Test
	public void drawerEntries() {
		MainActivity a = map(Flow.JORGE);
		// Entry 3 shows the free minutes. With none left, it also starts RegisterPromotions.
		assertEquals("No dispones de minutos\n", drawer(a, 3));
		assertEquals(RegisterPromotions.class.getName(), started(a).getComponent().getClassName());
		drawer(a, 1);
		assertEquals(CarsListActivity.class.getName(), started(a).getComponent().getClassName());
		drawer(a, 2);
		assertEquals(RegisterPromotions.class.getName(), started(a).getComponent().getClassName());
		drawer(a, 4);
		Intent i = started(a);
		assertEquals(GarageOwnerActivity.class.getName(), i.getComponent().getClassName());
		// Entry 4 opens GarageOwnerActivity directly with garage id 2. Once the user neighbours
		// two garages, it first asks which one.
		assertEquals(2, i.getSerializableExtra("id"));
		drawer(a, 5);
		// Entry 5 offers contact options. Item 0 wraps a mail intent in a chooser, and item 1
		// starts a dial intent.
		shadowOf((AlertDialog) Flow.dialog()).clickOnItem(0);
		i = started(a);
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals("info@demopark.example", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
		drawer(a, 5);
		shadowOf((AlertDialog) Flow.dialog()).clickOnItem(1);
		i = started(a);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:+34900000000", i.getDataString());

		set("users", 2, "free_minutes", -15L, "neighbour_of", Arrays.asList(1L, 2L));
		a = map(Flow.JORGE);
		// A negative balance is shown as a deficit and still leads to RegisterPromotions.
		assertEquals("Tienes un deficit de -15 minutos\n", drawer(a, 3));
		assertEquals(RegisterPromotions.class.getName(), started(a).getComponent().getClassName());
		drawer(a, 4);
		AlertDialog garages = (AlertDialog) Flow.dialog();
		assertEquals("¿A qué garaje vas?", shadowOf(garages).getTitle());
		assertEquals("Calle de Colón 20, 46004 Valencia", shadowOf(garages).getItems()[0]);
		shadowOf(garages).clickOnItem(0);
		assertEquals(1, started(a).getSerializableExtra("id"));

		a = map(Flow.ANA);
		assertEquals("Dispones de 60 minutos\n", drawer(a, 3));
		// With 60 free minutes, entry 3 only shows the balance and starts nothing.
		assertNull(started(a));
	}

	static JSONApplication app() {
		return (JSONApplication) RuntimeEnvironment.getApplication();
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Intent started(MainActivity a) {
		// Runs what is queued on the main looper first, so a start posted by a click is recorded.
		// getNextStartedActivity then takes that intent from the queue, or gives null when none
		// was started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static Map obj(Object... kv) {
		// A LinkedHashMap keeps the keys in the order given, like a row parsed from the server's
		// JSON.
		Map o = new java.util.LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		return o;
	}

	/** Clicks the drawer's entry and gives its text. */
	static String drawer(MainActivity a, int n) {
		ListView l = (ListView) a.findViewById(R.id.left_drawer);
		// Builds a fresh row for position n, with no recycled view, and clicks it with position
		// and id both n. Its texts come from this built row.
		View row = l.getAdapter().getView(n, null, l);
		l.performItemClick(row, n, n);
		return Flow.texts(row);
	}

	/** Waits until the camera's text holds the given part, and gives it. */
	static String camera(final MainActivity a, final String part) {
		String c = Flow.until(new Callable<String>() {
			public String call() {
				String c = String.valueOf(fragment(a).getMap().getCameraPosition());
				return c.contains(part) ? c : null;
			}
		});
		// When the wait gives null, the current position is read again, so a failing assertion
		// shows the actual camera.
		return c == null ? String.valueOf(fragment(a).getMap().getCameraPosition()) : c;
	}
}
