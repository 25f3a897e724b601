/*
 * Shows a map of garages, public parkings and council parkings for the signed-in client, or sends
 * the user to another screen when session data is missing or a booking is already in progress.
 * onCreate reads the client, signed consumer and profile from the shared application object, and
 * routes by the state of the first booking. Otherwise runMap builds the navigation drawer, settles
 * which vehicle to use and calls setUpMapIfNeeded. cargarGarajes runs doGet on a background
 * thread, which stores garages and parking slots in the application object and posts a message.
 * ResponseHandler then draws markers on the UI thread. Marker taps open a garage or public parking
 * description after comprobarDatosCliente passes, and search intents restart PlaceProvider loaders
 * whose first result moves the camera.
 */
package com.qualanor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.activity.LoginActivity;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.AyuntamientoParkings;
import com.qualanor.json.utils.Bookings;
import com.qualanor.json.utils.Clients;
import com.qualanor.json.utils.Doors;
import com.qualanor.json.utils.Garages;
import com.qualanor.json.utils.Me;
import com.qualanor.json.utils.Opening_hours;
import com.qualanor.json.utils.Parkings;
import com.qualanor.json.utils.Vehicles;
import com.qualanor.locationsearch.PlaceProvider;
import com.qualanor.navigationdrawer.Item_objct;
import com.qualanor.navigationdrawer.NavigationAdapter;
import com.qualanor.publicparking.PublicParkingDescription;
import com.qualanor.publicparking.ReservaConfirmadaPublicParking;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Camera target parsed from the camera position text on each marker tap, then saved to the
	 * application object as the last position.
	 */
	public double latitudeUltima;
	public double longitudeUltima;
	/**
	 * Last point the camera was centred on from a device location or from the fixed fallback
	 * coordinates.
	 */
	public LatLng puntoPartida;
	/**
	 * Camera target saved by the last marker tap, read back in runMap so a reopened map starts
	 * where the user left it.
	 */
	public LatLng ultimaPosicionLatLng;
	/**
	 * Red marker at the device location, added by setUpMapIfNeeded when a location is known.
	 */
	Marker posicionActual;
	private GoogleMap mMap;
	ProgressDialog progressDialog;
	OAuthConsumer consumer;
	/**
	 * Garage list whose indices are used as marker titles, so a tapped marker's title selects the
	 * matching garage here.
	 */
	List<Garages> todoslosgarages;
	List<Parkings> todaslasPlazas;
	List<AyuntamientoParkings> todoslosParkingsAyuntamiento;
	ImageButton buscador;
	ImageButton myposition;
	ImageButton refresh;
	/**
	 * Green marker for the latest search result; showLocations removes the previous one before
	 * adding a new one.
	 */
	Marker busqueda = null;
	/**
	 * Garage stored in the application object when a booking was made; onCreate reads it to choose
	 * the confirmation screen.
	 */
	Garages seleccionado = null;
	Boolean cocheeleccion = false;
	/**
	 * Rented flag read from the application object on each marker tap; when true and a booking
	 * exists, taps show a warning instead.
	 */
	Boolean reservado;
	ImageButton drawer;
	private ListView NavList;
	NavigationAdapter NavAdapter;
	private ArrayList<Item_objct> NavItms;
	private TypedArray NavIcons;
	private String[] titulos;
	private DrawerLayout NavDrawerLayout;
	Clients Yo;
	Tracker tracker;
	
	/**
	 * Null means no vehicle has been chosen yet, which makes runMap run the vehicle choice;
	 * onCreate and the back-press timer reset it to null.
	 */
	Boolean firstTimeVehicle=null;
	
	/**
	 * True makes cargarGarajes download again, false makes it redraw cached data; doGet sets it
	 * false after all three requests succeed.
	 */
	Boolean firstOpen = true;
	GoogleApiClient mLocationClient;
	Location mCurrentLocation;
	/**
	 * Tag map stored in markerUserData for each marker the handler draws, holding "ocupado" or
	 * "text" values.
	 */
	HashMap<String, String> data = new HashMap<String, String>();
	HashMap<Marker, HashMap<String, String>> markerUserData = new HashMap<Marker, HashMap<String, String>>();
	private ArrayList<HashMap<Marker, HashMap<String, String>>> mMarkerArray = new ArrayList<HashMap<Marker, HashMap<String, String>>>();

	/**
	 * Time captured when the activity is constructed; ResponseHandler takes it again before each
	 * drawing.
	 */
	Calendar fecha = new GregorianCalendar();
	int hora = fecha.get(Calendar.HOUR_OF_DAY);
	int minuto = fecha.get(Calendar.MINUTE);
	int segundo = fecha.get(Calendar.SECOND);
	/**
	 * Unpadded "H:M:S" text, e.g. 9 h 5 min 3 s gives "9:5:3".
	 */
	String horaActual = hora + ":" + minuto + ":" + segundo;
	ArrayList<String> variosvehiculos = new ArrayList<String>();
	List<Vehicles> vehiclesList = new ArrayList<Vehicles>();
	int coche = 0;
	int cocheSize;
	int eleccionVehiculo = -1;
	/**
	 * Calendar day number, Sunday 1 through Saturday 7; the handler remaps it before comparing
	 * with opening hours.
	 */
	int diaActual = getDayOfTheWeek(new Date());
	/**
	 * Created during activity construction on the main thread, so messages sent from the download
	 * thread are handled on the UI thread.
	 */
	final ResponseHandler manejador = new ResponseHandler();
	
	/**
	 * setFirstDayOfWeek does not change DAY_OF_WEEK values, so the result uses the Calendar
	 * constants: Sunday 1, Monday 2, up to Saturday 7, e.g. a Monday returns 2.
	 */
	public static int getDayOfTheWeek(Date d) {
	       GregorianCalendar cal = new GregorianCalendar();
	       cal.setFirstDayOfWeek(Calendar.MONDAY);
	       cal.setTime(d);
	       return cal.get(Calendar.DAY_OF_WEEK);   
	}
	
	/**
	 * Set by the first back press and cleared two seconds later, so exiting needs two presses
	 * within that window.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	
	// Progress Dialog
		private void showProgressDialog() {
			// Non-cancelable spinner that blocks the screen while garages load; ResponseHandler
			// dismisses it when drawing starts or on failure.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Actualizando...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// Progress Dialog
		private void dismissProgressDialog() {
			// Requires showProgressDialog to have run first, since progressDialog is created
			// there.
			progressDialog.dismiss();
		}

	@Override
	protected void onResume() {
		super.onResume();
		// Activation in onResume pairs with deactivation in onPause for app-event session
		// tracking.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@SuppressLint("Recycle")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Session state comes from the application object shared with other screens, so it
		// survives switching between activities.
		Yo = ((JSONApplication) getApplicationContext()).getClient();
		consumer = ((JSONApplication) getApplicationContext())
				.getConsumerFirmado();
		me = ((JSONApplication) getApplicationContext()).getMe();
		firstOpen = ((JSONApplication) getApplicationContext()).getFirstOpen();
		todoslosgarages = ((JSONApplication) getApplicationContext())
				.getTodosGarages();
		

		// Forces a fresh download when no first-open flag was stored, no garages are cached, or
		// the activity was started with any extras; the vehicle choice is also reset so runMap
		// asks again.
		if (firstOpen == null || todoslosgarages == null
				|| getIntent().getExtras() != null) {
			firstOpen = true;
			((JSONApplication) getApplication()).setFirstTimeVehicle(null);
		}

		buscador = (ImageButton) findViewById(R.id.button1);
		myposition = (ImageButton) findViewById(R.id.button2);
		refresh = (ImageButton) findViewById(R.id.button3);
		drawer = (ImageButton) findViewById(R.id.drawer);
		
		// All three are needed to show the map; without any of them the splash screen is started
		// to rebuild the session.
		if(me != null && Yo != null && consumer !=null){
		
		List<Bookings> bookings = Yo.getListBookings();

		if (Yo != null) {
			// Only the first booking is checked.
			if (!bookings.isEmpty()) {
				Bookings book = bookings.get(0);
				seleccionado = ((JSONApplication) getApplication())
						.getGarageSeleccionado();
				// State 0 goes to PlazaReservada; state 1 is routed by garage kind: day-opened
				// public goes to the public-parking confirmation, day-opened private to
				// ReservaConfirmada, public not day-opened to the public-parking confirmation, and
				// neither to ReservaConfirmadaMando.
				if (book.getState() == 0) {
					Intent mainIntent = new Intent().setClass(this,
							PlazaReservada.class);
					startActivity(mainIntent);
					finish();
				} else if (book.getState() == 1) {
					if (seleccionado.isOpened_by_day()
							|| seleccionado.is_public_parking) {
						if (seleccionado.isOpened_by_day()) {
							if (seleccionado.is_public_parking) {
								Intent mainIntent = new Intent().setClass(this,
										ReservaConfirmadaPublicParking.class);
								startActivity(mainIntent);
								finish();
							} else {
								Intent mainIntent = new Intent().setClass(this,
										ReservaConfirmada.class);
								startActivity(mainIntent);
								finish();
							}
						} else {
							Intent mainIntent = new Intent().setClass(this,
									ReservaConfirmadaPublicParking.class);
							startActivity(mainIntent);
							finish();
						}
					} else {
						Intent mainIntent = new Intent().setClass(this,
								ReservaConfirmadaMando.class);
						startActivity(mainIntent);
						finish();
					}
				} else {
					// Any other booking state, e.g. 2, shows the map.
					runMap();
				}
			} else {
				runMap();
			}
		}
		}else{
			Intent mainIntent5 = new Intent().setClass(this,
					SplashScreenActivity.class);
			startActivity(mainIntent5);
			finish();
		}

	}
	
	@SuppressLint("Recycle")
	private void runMap(){
		// Focus is blocked for the drawer's children so list rows receive clicks as whole items.
		NavDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		NavList = (ListView) findViewById(R.id.left_drawer);

		// ACA DEBAJO LE PONEMOS LOS TITULOS CON LOS ICONOS LAS OPCIONES
		NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);
		titulos = getResources().getStringArray(R.array.nav_options);

		NavItms = new ArrayList<Item_objct>();
		
		// Item order must match the click switch below: positions 0 to 6 map one-to-one to its
		// cases.
		NavItms.add(new Item_objct(titulos[0], NavIcons.getResourceId(0, -1)));
		NavItms.add(new Item_objct(titulos[1], NavIcons.getResourceId(1, -1)));
		NavItms.add(new Item_objct(titulos[2], NavIcons.getResourceId(2, -1)));
		
		// The fourth row shows the free-minute balance, e.g. 30 gives titulos[3] followed by " 30
		// minutos", 0 gives a no-minutes text, and -15 gives "Tienes un deficit de -15 minutos".
		if(me.getFree_minutes()>0){
			NavItms.add(new Item_objct(titulos[3]+" "+me.getFree_minutes()+" minutos", NavIcons.getResourceId(3, -1)));
		}else if(me.getFree_minutes()==0){
			NavItms.add(new Item_objct("No dispones de minutos", NavIcons.getResourceId(3, -1)));
		}else if(me.getFree_minutes()<0){
			NavItms.add(new Item_objct("Tienes un deficit de " + me.getFree_minutes() + " minutos", NavIcons.getResourceId(3, -1)));
		}
		NavItms.add(new Item_objct(titulos[4], NavIcons.getResourceId(4, -1)));
		NavItms.add(new Item_objct(titulos[5], NavIcons.getResourceId(5, -1)));
		NavItms.add(new Item_objct(titulos[6], NavIcons.getResourceId(6, -1)));

		NavAdapter = new NavigationAdapter(MainActivity.this, NavItms);
		NavList.setAdapter(NavAdapter);
		
		// Most cases start another screen and finish this one; cases 5 and 6 show dialogs and keep
		// the map open.
		NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg) {
				NavDrawerLayout.closeDrawers();
				switch (position) {
				case 0:
					
					// Profile fields are passed as extras together with the register flag.
					Intent mainIntent0 = new Intent().setClass(
							MainActivity.this, RegisterUserSecond.class);
					mainIntent0.putExtra("register", "true");
					String id = String.valueOf(me.getId());
					mainIntent0.putExtra("id", id);
					mainIntent0.putExtra("email", me.getEmail());
					mainIntent0.putExtra("first_name", me.getFirst_name());
					mainIntent0.putExtra("last_name", me.getLast_name());
					mainIntent0.putExtra("address", me.getAddress());
					mainIntent0.putExtra("dni", me.getDni());
					// A mobile value of "0" is treated as no number, so the extra is omitted.
					if (!"0".equals(me.getMobile()))
						mainIntent0.putExtra("mobile", me.getMobile());
					mainIntent0.putExtra("birth_date", me.getBirth_date());
					startActivity(mainIntent0);
					finish();
					
					
					break;
				case 1:
					
					Intent mainIntent1 = new Intent().setClass(
							MainActivity.this, CarsListActivity.class);
					startActivity(mainIntent1);
					finish();
					
					break;
				case 2:
					
					Intent mainIntent2 = new Intent().setClass(
							MainActivity.this, RegisterPromotions.class);
					startActivity(mainIntent2);
					finish();
					
					break;
					
				case 3:
					// Position 3 navigates only when the balance is zero or negative; a positive
					// balance just closes the drawer.
					if(me.getFree_minutes()==0){
						Intent mainIntent3 = new Intent().setClass(
								MainActivity.this, RegisterPromotions.class);
						startActivity(mainIntent3);
						finish();
					}else if(me.getFree_minutes()<0){
						Intent mainIntent3 = new Intent().setClass(
								MainActivity.this, RegisterPromotions.class);
						startActivity(mainIntent3);
						finish();
					}
					
					break;
				case 4:
					
					String[] nombreGarage = new String[me.getNeighbour_of().size()];
					
					if(me.getNeighbour_of().size()>0){
						Integer [] idsGarage = new Integer [me.getNeighbour_of().size()];
						
						for (int i=0;i<me.getNeighbour_of().size();i++){
							idsGarage[i]= me.getNeighbour_of().get(i);
						}
						int contador=0;
						for(int i=0;i<me.getNeighbour_of().size();i++){
							for(int j=0;j<todoslosgarages.size();j++){
								if(me.getNeighbour_of().get(i).intValue()==todoslosgarages.get(j).getId()){
									nombreGarage[contador]=todoslosgarages.get(j).getLegal_address();
									contador++;
								}
							}
						}
					}
					// The chosen row index is also used to index neighbour_of, so the names list
					// must line up with the ids, which holds when each id matches exactly one
					// garage.
					if(me.getNeighbour_of().size()>1){					
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setCancelable(true);
						builder.setTitle("¿A qué garaje vas?")
								.setItems(nombreGarage,
										new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int item) {
								Intent i = new Intent().setClass(MainActivity.this,
										GarageOwnerActivity.class);
								i.putExtra("id", me.getNeighbour_of().get(item));
								startActivity(i);
								finish();
	
							  }
							});
						 AlertDialog alert = builder.create(); 
						alert.show();
					}else if (me.getNeighbour_of().size() == 1){
						Intent i = new Intent().setClass(MainActivity.this,
								GarageOwnerActivity.class);
						i.putExtra("id", me.getNeighbour_of().get(0));
						startActivity(i);
						finish();
					}
					
					break;
				case 5:
					// The chosen label text decides the action: the first option opens an email
					// chooser, the other opens the dialer, which does not place the call by
					// itself.
					final String[] items = new String[] { "Enviar email",
							"Llamar a uno de nuestros agentes" };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(
							"¿Que medio quieres utilizar para ponerte en contacto?")
							.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											if ("Enviar email"
													.equals(items[item])) {
												Intent emailIntent = new Intent(
														Intent.ACTION_SENDTO,
														Uri.fromParts("mailto",
																"info@demopark.example",
																null));
												emailIntent
														.putExtra(
																Intent.EXTRA_SUBJECT,
																"Consulta APP");
												startActivity(Intent
														.createChooser(
																emailIntent,
																"Enviar email..."));
											} else {
												Intent callIntent = new Intent(
														Intent.ACTION_DIAL);
												callIntent.setData(Uri
														.parse("tel:+34900000000"));
												startActivity(callIntent);
											}
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
					break;
				// Position 6 asks for confirmation before logging out.
				case 6:
					closeSession();
					break;
				}
			}
		});
        
		// The client is read again from the application object before its bookings are checked.
		Yo = ((JSONApplication) getApplication()).getClient();
		List<Bookings> bookings = Yo.getListBookings();
		ultimaPosicionLatLng = ((JSONApplication) getApplication())
				.getUltimaPosicionLatLng();
		firstTimeVehicle = ((JSONApplication) getApplication())
				.getFirstTimeVehicle();

		// The vehicle choice runs only while firstTimeVehicle is null; otherwise the vehicle
		// already stored in the application object is kept.
		if (firstTimeVehicle == null) {

			vehiclesList = Yo.getListvehicles();
			// Labels are plate plus model, e.g. plate "1234ABC" and model "X" give "1234ABC - X";
			// an empty model or the literal text "null" leaves the plate alone.
			for (Vehicles vehiculo : vehiclesList) {
				coche = vehiculo.getId();
				if (!"".equals(vehiculo.getVehicle_model())
						&& !"null".equals(vehiculo.getVehicle_model())) {
					variosvehiculos.add(vehiculo.getNumber_plate() + " - "
							+ vehiculo.getVehicle_model());
				} else {
					variosvehiculos.add(vehiculo.getNumber_plate());
				}
			}
			// A non-cancelable dialog is shown with more than one vehicle and no booking, or when
			// the first booking's state is above 1. Map setup waits for the pick, which stores the
			// vehicle id and size and sets firstTimeVehicle to true.
			if ((variosvehiculos.size() > 1 && bookings.isEmpty())
					|| (!bookings.isEmpty() && bookings.get(0).getState() > 1)) {
				String[] items = new String[variosvehiculos.size()];
				for (int i = 0; i < variosvehiculos.size(); i++) {
					items[i] = variosvehiculos.get(i);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setCancelable(false);
				builder.setTitle("¿Que coche vas a estacionar?").setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								eleccionVehiculo = item;
								coche = vehiclesList.get(item).getId();
								cocheSize = vehiclesList.get(item).getSize();
								((JSONApplication) getApplication())
										.setVehiculoAUsar(coche);
								((JSONApplication) getApplication())
										.setVehiculoAUsarSize(cocheSize);
								((JSONApplication) getApplication())
										.setFirstTimeVehicle(true);
								setUpMapIfNeeded();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else if ((vehiclesList.size() > 0 && bookings.isEmpty())
					|| (!bookings.isEmpty() && bookings.get(0).getState() > 1)) {
				// Reached with exactly one vehicle and no booking, so that vehicle is stored
				// without asking.
				coche = vehiclesList.get(0).getId();
				cocheSize = vehiclesList.get(0).getSize();
				((JSONApplication) getApplication()).setVehiculoAUsar(coche);
				((JSONApplication) getApplication())
						.setVehiculoAUsarSize(cocheSize);
				((JSONApplication) getApplication()).setFirstTimeVehicle(true);
				setUpMapIfNeeded();
			} else if (!bookings.isEmpty() && bookings.get(0).getState() > 1) {
				// Every other case, such as no vehicles, sets up the map without storing a
				// vehicle.
				setUpMapIfNeeded();
			} else {
				setUpMapIfNeeded();
			}
		} else {
			setUpMapIfNeeded();
		}
		// Both versions are parsed as numbers, e.g. "1.5" becomes 1.5; a name with two dots such
		// as "1.2.3" throws NumberFormatException, which is not caught here.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		double versionNameDouble = Double.parseDouble(versionName);
		double d1 = Double.compare(
				Double.parseDouble(me.getMOBILE_APP_VERSION()), versionNameDouble);
		
		// Stored for the my-position button, which retries the lookup when this is null.
		mCurrentLocation = getLastKnownLocation();
		
		buscador.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system search; the query comes back through onNewIntent.
				onSearchRequested();

			}
		});

	
		drawer.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				NavDrawerLayout.openDrawer(Gravity.START);
			}
		});

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the map also removes the search and position markers, and firstOpen
				// true forces a new download.
				firstOpen = true;
				mMap.clear();
				cargarGarajes();
			}
		});

		myposition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Camera fallback order: the stored location, a freshly looked-up one, then fixed
				// coordinates at zoom 12 instead of 15.
				if (mMap == null) {
					mMap = ((SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map)).getMap();
				}
				if(mCurrentLocation!=null){
					double latitude = mCurrentLocation.getLatitude();
					double longitude = mCurrentLocation.getLongitude();
					puntoPartida = new LatLng(latitude, longitude);
	
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(puntoPartida).zoom(15).tilt(30).build();
					mMap.animateCamera(
							CameraUpdateFactory.newCameraPosition(cameraPosition));
				}else{
					mCurrentLocation = getLastKnownLocation();
					if(mCurrentLocation!=null){
						double latitude = mCurrentLocation.getLatitude();
						double longitude = mCurrentLocation.getLongitude();
						puntoPartida = new LatLng(latitude, longitude);
	
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(puntoPartida).zoom(15).tilt(30).build();
						mMap.animateCamera(
								CameraUpdateFactory.newCameraPosition(cameraPosition));
					}else{
						double latitude = 39.483478;
						double longitude = -0.3687211;
						puntoPartida = new LatLng(latitude, longitude);
	
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(puntoPartida).zoom(12).tilt(30).build();
						mMap.animateCamera(
								CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
				

			}
		});

	}

	/**
	 * Assigned in runMap and onCreate respectively, although declared after them.
	 */
	String versionName;
	Me me;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Repeats the version parse from runMap using a local profile read from the application
		// object, so the same NumberFormatException rule applies.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		Me me = ((JSONApplication) getApplication()).getMe();
		double versionNameDouble = Double.parseDouble(versionName);
		double doubleServer = Double.parseDouble(me.getMOBILE_APP_VERSION());
		double d1 = Double.compare(doubleServer, versionNameDouble);
		
	}

	/**
	 * The first successful call takes the map from the fragment, configures it, loads garages and
	 * places the camera; later calls only reload garages. When getMap returns null nothing is
	 * configured, and the info window adapter call at the end needs mMap to be set.
	 */
	private void setUpMapIfNeeded() {

		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if (mMap != null) {

				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.isMyLocationEnabled();
				// The built-in location layer stays off; the red marker drawn below marks the
				// device position instead.
				mMap.setMyLocationEnabled(false);
				
				
				final UiSettings mUiSettings = mMap.getUiSettings();
				mUiSettings.setCompassEnabled(false);
				mUiSettings.setZoomControlsEnabled(false);
				
				// Loading starts before the camera moves, because the download runs on its own
				// thread.
				cargarGarajes();
				
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
				Location location = getLastKnownLocation();
				// Prompts to open location settings when GPS is off.
				setGPS(locationManager);
				// Camera priority: saved position at zoom 15 plus a red marker when a device
				// location is also known, saved position alone, device location with marker, then
				// fixed coordinates at zoom 12.
				if (ultimaPosicionLatLng!=null&&location!=null){
					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(ultimaPosicionLatLng).zoom(15).tilt(30).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					puntoPartida = new LatLng(latitude, longitude);
					posicionActual = mMap.addMarker(new MarkerOptions()
							.position(puntoPartida).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				}else if(ultimaPosicionLatLng!=null){
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(ultimaPosicionLatLng).zoom(15).tilt(30).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}else if(location!=null){
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					puntoPartida = new LatLng(latitude, longitude);
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(puntoPartida).zoom(15).tilt(30).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					posicionActual = mMap.addMarker(new MarkerOptions()
					.position(puntoPartida).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				}else{
					double latitude = 39.483478;
					double longitude = -0.3687211;
					puntoPartida = new LatLng(latitude, longitude);
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(puntoPartida).zoom(12).tilt(30).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}

				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {

						// Extrae latitud y longitud del texto de la posicion de la camara
						String[] parts = String.valueOf(
								mMap.getCameraPosition()).split(
								",");
						// Relies on the text having the longitude followed by one closing
						// character after the first comma, and the latitude after the first "(",
						// e.g. "...: (40.1,-3.2), zoom=..." yields 40.1 and -3.2; an earlier
						// capital A in the text would shift reparts.
						parts[1] = parts[1].substring(0, parts[1].length() - 1);
						longitudeUltima = Double.parseDouble(parts[1]);
						parts[0] = parts[0].replace('(', 'A');
						String[] reparts = parts[0].split("A");
						latitudeUltima = Double.parseDouble(reparts[1]);
						

						LatLng latlngPosicionGenerada = new LatLng(
								latitudeUltima, longitudeUltima);

						((JSONApplication) getApplication())
								.setUltimaPosicionLatLng(latlngPosicionGenerada);
						
						// Council parking markers are titled "park" and only open their info
						// window; other titled markers carry a garage index.
						if("park".equals(marker.getTitle())){
							marker.showInfoWindow();
						}
						else if (marker.getTitle() != null) {
							reservado = ((JSONApplication) getApplication())
									.getAlquiladoYa();
							List<Bookings> bookings = Yo.getListBookings();

							String id = marker.getTitle();
							Garages eleccion = todoslosgarages.get(Integer.parseInt(id));
							if (!bookings.isEmpty() && reservado) {
								comprobarReserva(bookings);
							} else {
								// When the client passes the checks, the garage is stored for the
								// next screen and the description opened matches its type; on
								// failure comprobarDatosCliente redirects instead.
								if (comprobarDatosCliente(Yo, eleccion)) {
									((JSONApplication) getApplication())
											.setGarageSeleccionado(eleccion);

									Intent i;
									if (!eleccion.is_public_parking) {
										i = new Intent(
												MainActivity.this,
												GarajeDescripcion.class);
									} else {
										i = new Intent(
												MainActivity.this,
												PublicParkingDescription.class);
									}
									startActivity(i);
									finish();
								}
							}
						}
						// Returning true consumes the tap, so the map does not move the camera or
						// open the info window itself; that is why "park" markers call
						// showInfoWindow explicitly.
						return true;
					}
				});

			}
		} else {
			// With a map already set up, only the markers are reloaded.
			cargarGarajes();
		}

				mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					// Use default InfoWindow frame
					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null keeps the default frame and lets getInfoContents supply
						// the inside.
						return null;
					}

					// Defines the contents of the InfoWindow
					@Override
					public View getInfoContents(Marker marker) {

						// Getting view from the layout file windowlayout
						View v = getLayoutInflater().inflate(
								R.layout.windowlayout, null);

						TextView tvLat = (TextView) v.findViewById(R.id.tv_lat);

						TextView tvLng = (TextView) v.findViewById(R.id.tv_lng);

						// The snippet is the council parking text, and every "-1" in it becomes
						// the no-data text, e.g. "Libres: -1" becomes "Libres: Sin datos
						// disponibles".
						String texto = marker.getSnippet();

						if (texto.indexOf("-1") != -1) {
							texto = texto.replaceAll("-1",
									"Sin datos disponibles");
						}

						tvLat.setText(texto);

						// The same price range is shown for every council parking.
						tvLng.setText("Precio aproximado: Entre 2€/Hora y 3€/Hora");

						// Returning the view containing InfoWindow contents
						return v;

					}
				});
		
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// Recentres at zoom 15 on each new location, getting the map first if needed.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		puntoPartida = new LatLng(latitude, longitude);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(puntoPartida).zoom(15).tilt(30).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * The connection callbacks take no action.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	// Pinta en el mapa los garajes y parkings recibidos del servidor
	@SuppressLint("HandlerLeak")
	public class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what 1 comes from the download thread: arg1 1 means data is ready to draw, and arg1
			// 2 means the download failed.
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					// Cargar todos los garages

					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgressDialog();
					}
					// La hora y el dia de este pintado: el mapa puede llevar horas abierto
					fecha = new GregorianCalendar();
					horaActual = fecha.get(Calendar.HOUR_OF_DAY) + ":" + fecha.get(Calendar.MINUTE) + ":" + fecha.get(Calendar.SECOND);
					diaActual = getDayOfTheWeek(new Date());
					// Reads the data doGet stored; on the cached path these are the lists from an
					// earlier download.
					todoslosgarages = ((JSONApplication) getApplication())
							.getTodosGarages();
					// Null when the first download found the garages answer empty
					if (todoslosgarages == null) todoslosgarages = new ArrayList<Garages>();
					todaslasPlazas = ((JSONApplication) getApplication())
							.getHorasParking();
					todoslosParkingsAyuntamiento = ((JSONApplication) getApplication())
							.getParkingsAyuntamiento();

					// Lista con TODAS las puertas que hay dentro

					// Lista con las localizaciones de todos los garages que hay
					List<LatLng> todaslaspuertas = new ArrayList<>();
					List<LatLng> todaslocalizaciones = new ArrayList<>();

					int numero = 0;
					for (Garages s : todoslosgarages) {
						
						Boolean marcado = false;
						Boolean pintado = false;
						
						List<Doors> doorsList = s.getDoors();
						// A garage without doors has no place on the map: it is not drawn, and its
						// empty entry keeps todaslocalizaciones in step with numero.
						if (doorsList.isEmpty()) {
							todaslocalizaciones.add(null);
							numero++;
							continue;
						}
						int contador=0;
						for (Doors d : doorsList) {
							
							// Only the first door of each garage supplies its map position.
							// todaslocalizaciones therefore gains one entry per garage, and it is
							// indexed by numero.
							if(contador==0){
								LatLng garajeLocation = new LatLng(d.getLatitude(),
										d.getLongitude());
	
								todaslocalizaciones.add(garajeLocation);
								todaslaspuertas.add(garajeLocation);
								contador++;
							}
						}
						// With free places, the garage's slots are scanned; a slot matches when
						// its garage path is "/api/v1/garages/<id>/" and it is free.
						if (s.getFree_parkings() > 0) {
							for (Parkings p : todaslasPlazas) {
								String completo = "/api/v1/garages/" + s.getId()
										+ "/";
								// Comprobar si el parking esta libre
								if (p.getGarage().equals(completo)
										&& p.is_free) {
									
									List<Opening_hours> openingList = p.getOpening_hours();
									// Sunday 1 becomes 8, so diaActual-1 runs Monday 1 through
									// Sunday 7 when compared with the weekday of the opening
									// hours.
									if( diaActual-1==0) diaActual = 8;
									for (Opening_hours oh : openingList) {
								       if(diaActual-1==oh.getWeekday()){
							    	    	 DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm:ss");
												DateTime ac = df.parseLocalTime(oh.getClosing_time()).toDateTimeToday();
												// horaActual is taken at each drawing, and holds
												// unpadded fields such as "9:5:3".
												DateTime lim = df.parseLocalTime(horaActual).toDateTimeToday();
												// A slot counts as open when opening < now <
												// closing, e.g. opening 08:00:00, closing 20:00:00
												// and now 14:30:00 sets marcado.
												if(lim.isBefore(ac)){
													DateTime apt = df.parseLocalTime(oh.getOpening_time()).toDateTimeToday();
													if(apt.isBefore(lim)){
														// Once any opening period matches, marcado stays
														// true for the rest of this garage.
														if(!marcado){
															marcado=true;
														}
													}
												}
							    	     }
							        }
									// A matched slot draws an available icon, chosen by whether
									// the garage is a public parking.
									if(marcado){
										pintado=true;
										Marker marker;
										if(s.is_public_parking){
											marker = mMap
													.addMarker(new MarkerOptions()
															.position(
																	todaslocalizaciones
																			.get(numero))
															.title(String
																	.valueOf(numero))
															.icon(BitmapDescriptorFactory
																	.fromResource(R.drawable.icon_public_parking)));
										
										}else{
											marker = mMap
													.addMarker(new MarkerOptions()
															.position(
																	todaslocalizaciones
																			.get(numero))
															.title(String
																	.valueOf(numero))
															.icon(BitmapDescriptorFactory
																	.fromResource(R.drawable.icon_garaje_disponible)));
										}	
										
										data.put("ocupado", "no");

										// Associate with the HashMap with the
										// Marker
										markerUserData
												.put(marker, data);
										mMarkerArray
												.add(markerUserData);
									}

								} else {
									// Any other slot, including slots of other garages, can draw
									// one occupied marker for a private garage; pintado stops a
									// second one, and marcado skips it once the garage was found
									// open.
									if (!pintado) {
										if (!marcado) {
											pintado = true;
											if (!s.is_public_parking) {
												Marker marker = mMap
														.addMarker(new MarkerOptions()
																.position(
																		todaslocalizaciones
																				.get(numero))
																.title(String
																		.valueOf(numero))
																.icon(BitmapDescriptorFactory
																		.fromResource(R.drawable.ic_ocupado)));
	
												data.put("ocupado", "si");
	
												// Associate with the HashMap with the
												// Marker
												markerUserData
														.put(marker, data);
												mMarkerArray
														.add(markerUserData);
											}
										}

									}
								}
							}
						} else {
							// A garage with no free places gets one occupied marker, whatever its
							// type.
							if (!pintado) {
								pintado = true;
								marcado = true;
								Marker marker = mMap
										.addMarker(new MarkerOptions()
												.position(
														todaslocalizaciones
																.get(numero))
												.title(String
														.valueOf(numero))
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_ocupado)));

								data.put("ocupado", "si");

								// Associate with the HashMap with the
								// Marker
								markerUserData.put(marker, data);
								mMarkerArray.add(markerUserData);
							}
						}
						// Advances once per garage with doors, in step with the
						// todaslocalizaciones entries.
						numero++;
					}
					// Council parkings are drawn only when they are more than 300 m from every
					// garage door.
					if (todoslosParkingsAyuntamiento != null) {
						for (AyuntamientoParkings parkAyu : todoslosParkingsAyuntamiento) {
							LatLng parkAyunLocalizacion = new LatLng(
									parkAyu.getLatitud(),
									parkAyu.getLongitud());
							// Starting at 1,000,000 m lets the first real distance replace it;
							// with no doors it stays, so the parking is drawn.
							double minimum_value = 1000000;
							for (int i = 0; i < todaslaspuertas.size(); i++) {

								float[] results = new float[3];
								Location.distanceBetween(
										todaslaspuertas.get(i).latitude,
										todaslaspuertas.get(i).longitude,
										parkAyu.getLatitud(),
										parkAyu.getLongitud(), results);
								// Distances are rounded to centimetres before comparing, e.g.
								// 299.996 m becomes 300.00 and fails the "> 300" test.
								BigDecimal bd = new BigDecimal(results[0]);
								double values = bd.setScale(2,
										RoundingMode.HALF_UP).doubleValue();
								if (minimum_value > values) {
									minimum_value = values;
								}
							}

							// Solo se muestran los parkings alejados mas de 300 m de cualquier garaje
							if (minimum_value > 300) {
								Marker marker = mMap
										.addMarker(new MarkerOptions()
												.position(parkAyunLocalizacion)
												.title("park")
												.snippet(parkAyu.getTexto())
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.icon_ayun)));
								// Half-transparent so council parkings look weaker than garage
								// markers.
								marker.setAlpha(0.5f);
								data.put("text", parkAyu.getTexto());

								// Associate with the HashMap with the
								// Marker
								markerUserData.put(marker, data);
								mMarkerArray.add(markerUserData);
							}

						}
					}

				} else if (msg.arg2 == 0) {
					// On failure the message has arg1 2, and Message.obtain leaves arg2 at 0, so
					// this branch closes the spinner and shows the error toast.
					dismissProgressDialog();
					Toast.makeText(getApplicationContext(),
							"No se han podido recuperar las plazas de nuestro sistema",
							Toast.LENGTH_LONG).show();
				}

			}
			super.handleMessage(msg);
		}
	}
	
	// Ejecuta la consulta sin Filtrar
		private void doGet(final String uri, final OAuthConsumer consumer,
				final ResponseHandler manejador) throws Exception {

				// Makes three signed GET requests in sequence: garages, public parkings and
				// parking slots. Each signature replaces every "?" with "?format=json&", e.g.
				// "?a=1" becomes "?format=json&a=1". Any failure throws to cargarGarajes before
				// firstOpen is cleared.
				String params = consumer.sign("");
				params = params.replace("?", "?format=json&");

				
				URL url = new URL(uri+params);
				HttpURLConnection uc = (HttpURLConnection) url.openConnection();
				uc.connect();
				
				
				// The whole body is read line by line and joined with "\n" before JSON parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				String inputLine;
				String contenido = "";

				try {
					while ((inputLine = in.readLine()) != null) {
						contenido = contenido + inputLine + "\n";
					}
				} finally {
					in.close();
				}
				
				JSONObject jsonObj = new JSONObject(contenido);
				// A non-empty object replaces the cached garages with its "objects" array; an
				// empty object leaves the previous cache in place.
				if (jsonObj.length() != 0) {
					
					List<Garages> arrayGarages = new ArrayList<Garages>();
					JSONArray arrayGarajes = jsonObj.getJSONArray("objects");
					
					for (int k = 0; k < arrayGarajes.length(); k++) {

						Garages g = new Garages();
						g.parseDataGarage(arrayGarajes.getJSONObject(k));
						arrayGarages.add(g);
					
					}
					((JSONApplication) getApplicationContext())
				.setTodosGarages(arrayGarages);
				}

				// TODOS LOS PUBLIC_PARKING
				String parametros = consumer.sign("");
				parametros = parametros.replace("?", "?format=json&");
				// The public=True query adds public parkings to the list already stored, so they
				// follow the private garages and share the same index space.
				parametros = parametros + "&public=True";

				
				URL urlPP = new URL(uri+parametros);
				HttpURLConnection ucPP = (HttpURLConnection) urlPP.openConnection();
				ucPP.connect();
				
				
				BufferedReader inPP = new BufferedReader(new InputStreamReader(ucPP.getInputStream()));
				String inputLinePP;
				String contenidoPP = "";

				try {
					while ((inputLinePP = inPP.readLine()) != null) {
						contenidoPP = contenidoPP + inputLinePP + "\n";
					}
				} finally {
					inPP.close();
				}
				
				JSONObject jsonObjPP = new JSONObject(contenidoPP);
				
				if (jsonObjPP.length() != 0) {
					
					List<Garages> arrayGarages = ((JSONApplication) getApplicationContext())
									.getTodosGarages();
					JSONArray arrayGarajes = jsonObjPP.getJSONArray("objects");
					
					for (int k = 0; k < arrayGarajes.length(); k++) {

						Garages g = new Garages();
						g.parseDataGarage(arrayGarajes.getJSONObject(k));
						arrayGarages.add(g);
					
					}
					((JSONApplication) getApplicationContext())
				.setTodosGarages(arrayGarages);
				}
			
					String params2 = consumer.sign("");
					params2 = params2.replace("?", "?format=json&");

					int vehiculoElegido = ((JSONApplication) getApplication())
							.getVehiculoAUsarSize();
					
					 // Slots are filtered by the chosen vehicle's size, which is -1 after logout
					 // until a vehicle is chosen again.
					 String concatUrl = "&size="+vehiculoElegido ;

					URLConnection uc2 = new URL("https://www.demopark.example/api/v1/parkings/"+params2+concatUrl).openConnection();
					
					uc2.connect();
					
					BufferedReader in2 = new BufferedReader(
							new InputStreamReader(uc2.getInputStream()));

					String contenido2 = "";

					try {
						while ((inputLine = in2.readLine()) != null) {
							contenido2 = contenido2 + inputLine + "\n";
						}
					} finally {
						in2.close();
					}
					
					
					JSONObject jsonObj2 = new JSONObject(contenido2);

					if (jsonObj2.length() != 0) {
						List<Parkings> arrayBookings = new ArrayList<Parkings>();
						JSONArray arrayJSONBookings = jsonObj2
								.getJSONArray("objects");

						for (int k = 0; k < arrayJSONBookings.length(); k++) {

							Parkings p = new Parkings();
							p.parseDataParkings(arrayJSONBookings.getJSONObject(k));
							arrayBookings.add(p);

						}
						((JSONApplication) getApplicationContext())
					.setHorasParking(arrayBookings);
					}

				// Cleared only after all three requests succeed, so a failed download is retried
				// on the next load.
				firstOpen = false;
				((JSONApplication) getApplicationContext())
						.setFirstOpen(firstOpen);
				// Hands drawing to ResponseHandler on the UI thread.
				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = 1;
				manejador.sendMessage(message);
		}

	private void cargarGarajes() {

		// The spinner shown here is dismissed by ResponseHandler on either the success or the
		// failure message.
		showProgressDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					if (firstOpen == true) {
						doGet("https://www.demopark.example/api/v1/garages/",
								consumer, manejador);

					} else {
						// The cached path still sends the ready message, so drawing always happens
						// in the handler.
						Message message = Message.obtain();
						message.what = 1;
						message.arg1 = 1;
						manejador.sendMessage(message);
					}

				} catch (Exception e) {

					e.printStackTrace();
					Message message = Message.obtain();
					message.what = 1;
					// arg1 2 marks failure, which the handler reports with a toast.
					message.arg1 = 2;
					manejador.sendMessage(message);
				}

			}

		}).start();

	}

	/**
	 * Only bookings in state 0 or 1 show the warning; the dialog cannot be cancelled and closes
	 * when the timer finishes.
	 */
	private void comprobarReserva(List<Bookings> bookings) {

		if (bookings == null) {
			Yo.getListBookings();

		} else {

			Bookings book = bookings.get(0);
			
			if (book.getState() == 0 || book.getState() == 1) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						MainActivity.this);
				alertDialogBuilder.setTitle("Reserva en curso");
				alertDialogBuilder.setMessage("Ya tienes una reserva en curso!")
						.setCancelable(false);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

				// With a 3000 ms total and an 8000 ms tick, only onFinish matters: the dialog
				// closes after 3 s.
				new CountDownTimer(3000, 8000) {

					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						alertDialog.dismiss();
					}
				}.start();
			}
		}
	}

	/**
	 * Checks every enabled provider and keeps the location with the smallest accuracy radius, e.g.
	 * GPS at 10 m beats network at 500 m; returns null when none has a stored location.
	 */
	private Location getLastKnownLocation() {
		LocationManager mLocationManager = (LocationManager) getApplicationContext()
				.getSystemService(LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);
		Location bestLocation = null;
		for (String provider : providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			if (bestLocation == null
					|| l.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = l;
			}
		}
		return bestLocation;

	}

	/**
	 * Checks in order: at least one vehicle, at least one billing line, then a validated card
	 * unless the garage is a public parking. The first failing check shows a redirecting dialog;
	 * the result is true only when all pass.
	 */
	private Boolean comprobarDatosCliente(Clients yo, Garages eleccion) {
		Boolean correcto = false;
		String mensaje = "";

		if (yo.listvehicles.size() > 0) {

			if (yo.listBillings.size() > 0) {

				if (!yo.card_validate && !eleccion.is_public_parking) {
					mensaje = "No tienes ninguna tarjeta introducida, elige una de nuestras promociones para poder utilizar nuestro servicio. \n";
					Class<?> activity = RegisterPromotions.class;
					mostrarDialog(mensaje,activity);
				} else {
					correcto = true;
				}
			} else {
				mensaje = "No tienes ninguna linea de facturación, debes rellenar todos tus datos. \n";
				Class<?> activity = PlazaReservada.class;
				mostrarDialog(mensaje,activity);
			}
		} else {
			mensaje = "No tienes introducido ningún vehiculo, debes rellenar todos tus datos. ";
			Class<?> activity = RegisterVehicle.class;
			mostrarDialog(mensaje,activity);
		}

		return correcto;

	}

	/**
	 * Shows a non-cancelable message, then after four seconds closes it, opens the target screen
	 * and finishes this one.
	 */
	private void mostrarDialog(String mensaje,final Class<?> activity) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				MainActivity.this);
		alertDialogBuilder.setTitle("No puedes realizar reservas");
		alertDialogBuilder.setMessage(mensaje).setCancelable(false);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		// Make the textview clickable. Must be called after show()
		((TextView) alertDialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());

		new CountDownTimer(4000, 8000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				alertDialog.dismiss();
				Intent mainIntent = new Intent().setClass(
						MainActivity.this, activity);
				// The vehicle screen gets a "noCar" extra when it is opened because no vehicle
				// exists.
				if(activity == RegisterVehicle.class){
					mainIntent.putExtra("noCar", "noCar");
				}
				startActivity(mainIntent);
				finish();
			}
		}.start();

	}
	
	/**
	 * Asks for confirmation; on yes it clears the stored preferences and nulls or resets every
	 * session value in the application object before opening the login screen.
	 */
	private void closeSession() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("¿Estás seguro que quieres cerrar tu sesión de DemoPark?.");
		builder1.setCancelable(true);
		builder1.setPositiveButton("Si",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The preferences file is cleared entirely.
						SharedPreferences prefs = MainActivity.this.getSharedPreferences(
								"Qualanor", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.clear();
						editor.commit();
						
						((JSONApplication) getApplication())
						.setMe(null);
				      ((JSONApplication) getApplication())
				              .setTodosGarages(null);
				      ((JSONApplication) getApplication())
				              .setGarageSeleccionado(null);

				      ((JSONApplication) getApplication())
				              .setClient(null);
				      ((JSONApplication) getApplication())
		            	  .setHorasParking(null);

					((JSONApplication) getApplication())
		            	  .setParkingSeleccionado(null);
					((JSONApplication) getApplication())
		            	  .setIdParkingSeleccionado(null);
				      
				      ((JSONApplication) getApplication())
			          .setBookingNow(null);
				      ((JSONApplication) getApplication())
			          .setFactura(null);
				      ((JSONApplication) getApplication())
			          .setContrato(null);

				      ((JSONApplication) getApplication())
		              .setAlquiladoYa(null);

				      ((JSONApplication) getApplication())
		              .setFirstChoice(null);
				      
				      ((JSONApplication) getApplication())
		              .setVehiculoAUsar(-1);
				      ((JSONApplication) getApplication())
		              .setVehiculoAUsarSize(-1);
				      ((JSONApplication) getApplication())
		              .setFirstTimeVehicle(null);
				      ((JSONApplication) getApplication())
		              .setUltimaPosicionLatLng(null);
				      
				      // Once the session values are reset, the login screen starts and the map is
				      // finished.
				      Intent mainIntent5 = new Intent().setClass(
								MainActivity.this, LoginActivity.class);
						startActivity(mainIntent5);
						finish();
					}
				});
		builder1.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * The first press shows a toast and arms a two-second window; a second press inside it leaves
	 * the activity.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Vuelve a presionar para salir",
					Toast.LENGTH_SHORT).show();
			// After two seconds the window closes and the vehicle choice is reset, so runMap asks
			// again the next time it runs.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.doubleBackToExitPressedOnce = false;
					((JSONApplication) getApplicationContext())
					.setFirstTimeVehicle(null);

				}
			}, 2000);
		}
	}

	/**
	 * Offers location settings when the GPS provider is off; declining just closes the dialog.
	 */
	private void setGPS(final LocationManager locationManager) {

		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("¿Tu GPS no está activo, deseas activarlo para una mejor recepción?.");
			builder1.setCancelable(true);
			builder1.setPositiveButton("Si",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent gpsOptionsIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(gpsOptionsIntent);
						}
					});
			builder1.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();
		}
	}

	/**
	 * Loader id 0 searches places by text, id 1 fetches a chosen place's details; the query is
	 * passed as the selection argument, and any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle query) {
		CursorLoader cLoader = null;
		if (id == 0)
			cLoader = new CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI,
					null, null, new String[] { query.getString("query") }, null);
		else if (id == 1)
			cLoader = new CursorLoader(getBaseContext(),
					PlaceProvider.DETAILS_URI, null, null, new String[] { query
							.getString("query") }, null);
		return cLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Both loaders share this path, so a search and a chosen suggestion move the camera the
		// same way.
		showLocations(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Only the row at position 0 is used, with columns 1 and 2 parsed as latitude and longitude;
	 * the camera goes there at zoom 17.
	 */
	private void showLocations(Cursor c) {
		LatLng position = null;
		while (c.moveToNext()) {
			if (c.getPosition() == 0) {
				position = new LatLng(Double.parseDouble(c.getString(1)),
						Double.parseDouble(c.getString(2)));
			}

		}
		if (position != null) {
			CameraPosition cameraPosition2 = new CameraPosition.Builder()
					.target(position).zoom(17).tilt(30).build();
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition2));
			// Removing the old marker keeps at most one search marker on the map.
			if (busqueda != null) {
				busqueda.remove();
			}

			busqueda = mMap.addMarker(new MarkerOptions().position(position)
					.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		}
	}

	private void handleIntent(Intent intent) {

		// ACTION_SEARCH carries typed text for a search, while ACTION_VIEW carries a chosen
		// suggestion's key for a details lookup.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_SEARCH))
				doSearch(intent.getStringExtra(SearchManager.QUERY));
			else if (intent.getAction().equals(Intent.ACTION_VIEW))
				getPlace(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this search intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void doSearch(String query) {
		Bundle data = new Bundle();
		data.putString("query", query);
		// restartLoader drops the previous search for the same id and runs the new query.
		getSupportLoaderManager().restartLoader(0, data, this);

	}

	private void getPlace(String query) {
		Bundle data = new Bundle();
		data.putString("query", query);
		getSupportLoaderManager().restartLoader(1, data, this);

	}
}
