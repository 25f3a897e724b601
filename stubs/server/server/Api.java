/*
 * Answers each request from the in-memory tables in db. answer first expires stale bookings, then
 * matches "METHOD path" against regexes in a fixed order. The places host, the placeholder PNGs
 * and the sign-up, token and password-reset routes are served before any OAuth check. Every other
 * /api/v1/ route is served only for the user whose PLAINTEXT signature matches. Each is() call
 * replaces the matcher m that id() and m.group read, so a handler must run right after the pattern
 * that matched its route. Bookings go from 0 to 1 on confirm, from 1 to 2 on finish, and from 0 to
 * 3 on cancel or after half an hour. Finish bills the elapsed time rounded up to whole minutes,
 * with at least 30: for example, 95 seconds gives 2 minutes, raised to 30. Only private garages
 * spend the user's free minutes first.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * Stand-in API server: las respuestas de la API, calculadas de la petición y del estado en db.
 * Una instancia por petición, con db bloqueado por quien la llama.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
class Api {

	static final String PLACES_HOST = "www.place-search.example";
	static final long HALF_HOUR = 30 * 60 * 1000L;

	static class Resp {
		int status;
		byte[] body;
		String type = "application/json; charset=utf-8";
	}

	private final Map<String, Object> db;
	private final long now = System.currentTimeMillis();
	private Map user;
	private Matcher m;

	Api(Map<String, Object> db) {
		this.db = db;
	}

	Resp answer(String method, String host, String path, Map<String, String> q, String auth, String body) throws Exception {
		expire();
		String route = method + " " + path;
		if (host.equals(PLACES_HOST)) {
			if (is(route, "GET /api/v1/places/")) return places(q.get("query"));
			if (is(route, "GET /api/v1/places/(\\d+)/")) {
				Map p = byId("places", id(1));
				return p == null ? err(404, "No existe ese lugar") : ok(200, place(p));
			}
			return err(404, "No existe");
		}
		if (is(route, "GET /media/garages/(\\d+)\\.png") && byId("garages", id(1)) != null) return png(0x3F7FBF);
		if (is(route, "GET /media/parkings/(\\d+)-(\\d+)\\.png")) {
			Map p = byId("parkings", id(1));
			if (p != null && id(2) >= 1 && id(2) <= num(p.get("photos"))) return png(0x8FA8B8);
		}
		if (is(route, "POST /api/v1/api_token/")) return token(body);
		if (is(route, "POST /api/v1/api_user/")) return createUser(body);
		if (is(route, "GET /api/v1/api_reset_password/")) return resetPassword(q.get("email"));
		if (!path.startsWith("/api/v1/")) return err(404, "No existe");

		user = authenticate(q, auth);
		if (user == null) return err(401, "Firma OAuth incorrecta");
		if (is(route, "GET /api/v1/me/")) return ok(200, me(user));
		if (is(route, "PUT /api/v1/api_update_user/(\\d+)/")) return updateUser(id(1), body);
		if (is(route, "GET /api/v1/clients/(\\d+)/")) return client(id(1));
		if (is(route, "GET /api/v1/garages/")) {
			List objects = new ArrayList();
			for (Map g : list("garages"))
				if (bool(g.get("is_public_parking")) == "True".equalsIgnoreCase(q.get("public"))) objects.add(garage(g));
			return ok(200, obj("objects", objects));
		}
		if (is(route, "GET /api/v1/garages/(\\d+)/")) {
			Map g = byId("garages", id(1));
			return g == null ? err(404, "No existe ese garaje") : ok(200, garage(g));
		}
		if (is(route, "GET /api/v1/parkings/")) return parkings(q.get("garage_id"), q.get("size"));
		if (is(route, "POST /api/v1/bookings/")) return book(body);
		if (is(route, "POST /api/v1/bookings/(\\d+)/(cancel|confirm|finish)/")) return bookingAction(id(1), m.group(2));
		if (is(route, "GET /api/v1/bookings/(\\d+)/contract/")) return contract(id(1));
		if (is(route, "POST /api/v1/doors/(\\d+)/open/")) return openDoor(id(1));
		if (is(route, "POST /api/v1/vehicles/")) return addVehicle(body);
		if (is(route, "GET /api/v1/promotions/")) {
			List objects = new ArrayList();
			for (Map p : list("promotions"))
				if (bool(p.get("is_active"))) objects.add(promotion(p));
			return ok(200, obj("objects", objects));
		}
		if (is(route, "POST /api/v1/promotions/(\\d+)/take/")) return takePromotion(id(1));
		if (is(route, "GET /api/v1/city_parkings/")) {
			List objects = new ArrayList();
			for (Map c : list("city_parkings"))
				objects.add(obj("id", c.get("id"), "latitude", c.get("latitude"), "longitude", c.get("longitude"),
						"text", c.get("name") + "\nPlazas libres: " + c.get("free")));
			return ok(200, obj("objects", objects));
		}
		return err(404, "No existe");
	}

	// ---- OAuth PLAINTEXT: oauth_signature = enc(consumer_secret) & enc(token_secret)

	private Map authenticate(Map<String, String> q, String auth) {
		Map<String, String> o = new LinkedHashMap<String, String>(q);
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String kv : auth.substring(6).split(",")) {
				int eq = kv.indexOf('=');
				if (eq > 0) o.put(kv.substring(0, eq).trim(), ApiServer.decode(kv.substring(eq + 1).trim().replace("\"", "")));
			}
		}
		if (!"PLAINTEXT".equals(o.get("oauth_signature_method"))) return null;
		for (Map u : list("users")) {
			if (u.get("consumer_key").equals(o.get("oauth_consumer_key")) && u.get("token").equals(o.get("oauth_token"))
					&& (enc((String) u.get("consumer_secret")) + "&" + enc((String) u.get("token_secret"))).equals(o.get("oauth_signature")))
				return u;
		}
		return null;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- Usuarios

	private Resp token(String body) {
		Map b = parse(body);
		if (b == null || !(b.get("email") instanceof String) || !(b.get("password") instanceof String))
			return err(400, "Faltan el correo o la contraseña");
		Map u = userByEmail((String) b.get("email"));
		if (u == null || !u.get("password").equals(b.get("password"))) return err(401, "Credenciales incorrectas");
		return ok(200, obj("consumer_key", u.get("consumer_key"), "consumer_secret", u.get("consumer_secret"),
				"token", u.get("token"), "token_secret", u.get("token_secret")));
	}

	private Resp createUser(String body) {
		Map b = parse(body);
		if (b == null) return err(400, "JSON no válido");
		for (String k : new String[] { "email", "password", "first_name", "last_name" })
			if (!(b.get(k) instanceof String) || ((String) b.get(k)).isEmpty()) return err(400, "Falta el campo " + k);
		String email = (String) b.get("email");
		if (!validEmail(email)) return err(400, "El correo no es válido");
		if (userByEmail(email) != null) return err(400, "Ese correo ya está registrado");
		long id = nextId("users");
		Map u = obj("id", id, "email", email, "password", b.get("password"), "first_name", b.get("first_name"),
				"last_name", b.get("last_name"), "address", str(b.get("address")), "dni", str(b.get("dni")),
				"mobile", str(b.get("mobile")), "birth_date", date(str(b.get("birth_date"))), "free_minutes", 0L,
				"neighbour_of", new ArrayList(), "accepted_tos", false,
				"consumer_key", random(), "consumer_secret", random(), "token", random(), "token_secret", random());
		list("users").add(u);
		list("clients").add(obj("id", id, "user", id, "card_validate", false));
		return ok(201, me(u));
	}

	private Resp updateUser(long id, String body) {
		if (id != num(user.get("id"))) return err(403, "Solo puedes cambiar tus propios datos");
		Map b = parse(body);
		if (b == null) return err(400, "JSON no válido");
		Object email = b.get("email");
		if (email != null) {
			Map other = userByEmail(str(email));
			if (!validEmail(str(email)) || (other != null && other != user)) return err(400, "El correo no es válido o ya existe");
		}
		for (String k : new String[] { "email", "first_name", "last_name", "address", "dni", "mobile", "birth_date" })
			if (b.get(k) != null) user.put(k, k.equals("birth_date") ? date(str(b.get(k))) : str(b.get(k)));
		return ok(200, me(user));
	}

	private Resp resetPassword(String email) {
		if (email == null || !validEmail(email)) return err(400, "El correo no es válido");
		if (userByEmail(email) == null) return err(404, "No existe ese usuario");
		return ok(202, obj("email", email));
	}

	private Map me(Map u) {
		return obj("id", u.get("id"), "email", u.get("email"), "first_name", u.get("first_name"), "last_name", u.get("last_name"),
				"address", u.get("address"), "dni", u.get("dni"), "mobile", u.get("mobile"), "birth_date", u.get("birth_date"),
				"free_minutes", u.get("free_minutes"), "neighbour_of", u.get("neighbour_of"),
				"MOBILE_APP_VERSION", db.get("app_version"), "accepted_tos", u.get("accepted_tos"),
				"resource_uri", "/api/v1/users/" + u.get("id") + "/");
	}

	private Resp client(long id) {
		Map c = byId("clients", id);
		if (c == null) return err(404, "No existe ese cliente");
		if (num(c.get("user")) != num(user.get("id"))) return err(403, "No es tu cliente");
		List bookings = new ArrayList();
		Map last = lastBooking(id);
		if (last != null) bookings.add(booking(last));
		List vehicles = new ArrayList();
		for (Map v : list("vehicles"))
			if (num(v.get("client")) == id) vehicles.add(vehicle(v));
		List billings = new ArrayList();
		for (Map b : list("billing_lines"))
			if (num(b.get("client")) == id)
				billings.add(obj("id", b.get("id"), "description", b.get("description"), "resource_uri", "/api/v1/billing_lines/" + b.get("id") + "/"));
		return ok(200, obj("id", id, "resource_uri", "/api/v1/clients/" + id + "/", "card_validate", c.get("card_validate"),
				"bookings", bookings, "vehicles", vehicles, "billing_lines", billings));
	}

	private Map vehicle(Map v) {
		return obj("id", v.get("id"), "number_plate", v.get("number_plate"), "vehicle_model", v.get("vehicle_model"),
				"size", v.get("size"), "resource_uri", "/api/v1/vehicles/" + v.get("id") + "/");
	}

	private Resp addVehicle(String body) {
		Map b = parse(body);
		if (b == null || str(b.get("number_plate")).trim().isEmpty()) return err(400, "Falta la matrícula");
		long id = nextId("vehicles");
		Map v = obj("id", id, "client", clientId(), "number_plate", str(b.get("number_plate")).trim(),
				"vehicle_model", str(b.get("vehicle_model")), "size", b.get("size") instanceof Number ? num(b.get("size")) : 0L);
		list("vehicles").add(v);
		return ok(201, vehicle(v));
	}

	// ---- Garajes y plazas

	private Map garage(Map g) {
		long id = num(g.get("id"));
		int free = 0, registered = 0;
		for (Map p : list("parkings")) {
			if (num(p.get("garage")) != id) continue;
			registered++;
			if (isFree(p)) free++;
		}
		return obj("id", id, "is_public_parking", g.get("is_public_parking"), "legal_address", g.get("legal_address"),
				"zone", g.get("zone"), "comments", g.get("comments"), "opened_by_day", g.get("opened_by_day"),
				"free_parkings", free, "number_of_parkings", g.get("number_of_parkings"), "registered_parkings", registered,
				"number_of_basements", g.get("number_of_basements"), "has_pedestrian_door", g.get("has_pedestrian_door"),
				"resource_uri", "/api/v1/garages/" + id + "/", "created_at", g.get("created_at"), "updated_at", g.get("updated_at"),
				"photo", obj("content_type", "image/png", "name", "garaje" + id + ".png", "url", "/media/garages/" + id + ".png"),
				"doors", g.get("doors"));
	}

	private Resp parkings(String garageId, String size) {
		List objects = new ArrayList();
		for (Map p : list("parkings")) {
			if (garageId != null && !garageId.equals(String.valueOf(p.get("garage")))) continue;
			if (size != null && !size.equals("-1") && num(p.get("size")) < Long.parseLong(size)) continue;
			List hours = new ArrayList();
			List<List> h = (List<List>) p.get("hours");
			for (int i = 0; i < h.size(); i++)
				hours.add(obj("weekday", i + 1, "opening_time", h.get(i).get(0), "closing_time", h.get(i).get(1)));
			List photos = new ArrayList();
			for (int i = 1; i <= num(p.get("photos")); i++)
				photos.add(obj("photo", obj("url", "/media/parkings/" + p.get("id") + "-" + i + ".png")));
			objects.add(obj("id", p.get("id"), "garage", "/api/v1/garages/" + p.get("garage") + "/", "parking_number", p.get("parking_number"),
					"comments", p.get("comments"), "size", p.get("size"), "is_free", isFree(p),
					"resource_uri", "/api/v1/parkings/" + p.get("id") + "/", "opening_hours", hours, "photos", photos));
		}
		return ok(200, obj("objects", objects));
	}

	/** Una plaza está libre cuando ninguna reserva reservada (0) o empezada (1) la ocupa. */
	private boolean isFree(Map p) {
		for (Map b : list("bookings"))
			if (num(b.get("parking")) == num(p.get("id")) && num(b.get("state")) <= 1) return false;
		return true;
	}

	private Resp openDoor(long doorId) {
		Map garage = null;
		for (Map g : list("garages"))
			for (Map d : (List<Map>) g.get("doors"))
				if (num(d.get("id")) == doorId) garage = g;
		if (garage == null) return err(404, "No existe esa puerta");
		long gid = num(garage.get("id"));
		boolean allowed = false;
		for (Object n : (List) user.get("neighbour_of"))
			if (num(n) == gid) allowed = true;
		Map b = lastBooking(clientId());
		if (b != null && num(b.get("state")) == 1 && num(byId("parkings", num(b.get("parking"))).get("garage")) == gid) allowed = true;
		if (!allowed) return err(403, "No puedes abrir esa puerta");
		if (db.get("door_openings") == null) db.put("door_openings", new ArrayList());
		((List) db.get("door_openings")).add(obj("door", doorId, "user", user.get("id"), "at", now));
		return ok(202, obj("door", doorId, "garage", "/api/v1/garages/" + gid + "/"));
	}

	// ---- Reservas: 0 reservada, 1 empezada, 2 terminada, 3 cancelada o caducada

	/** Una reserva sin empezar caduca a los 30 minutos. */
	private void expire() {
		for (Map b : list("bookings")) {
			if (num(b.get("state")) == 0 && now - num(b.get("created_at")) > HALF_HOUR) {
				b.put("state", 3L);
				b.put("updated_at", num(b.get("created_at")) + HALF_HOUR);
			}
		}
	}

	private Resp book(String body) {
		Map in = parse(body);
		if (in == null) return err(400, "JSON no válido");
		Map p = byUri("parkings", in.get("parking"));
		Map v = byUri("vehicles", in.get("vehicle"));
		Map bl = byUri("billing_lines", in.get("billing"));
		long client = clientId();
		if (p == null || v == null || bl == null || num(v.get("client")) != client || num(bl.get("client")) != client)
			return err(400, "La plaza, el vehículo o la línea de facturación no son válidos");
		if (num(user.get("free_minutes")) < 0) return err(402, "Tienes un déficit de minutos");
		Map last = lastBooking(client);
		if (last != null && num(last.get("state")) <= 1) return err(409, "Ya tienes una reserva en curso");
		if (!isFree(p)) return err(409, "La plaza ya está ocupada");
		StringBuilder code = new StringBuilder();
		Random r = new Random();
		for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(r.nextInt(32)));
		Map b = obj("id", nextId("bookings"), "client", client, "parking", p.get("id"), "vehicle", v.get("id"), "billing", bl.get("id"),
				"code", code.toString(), "state", 0L, "contract", false, "booking_start", 0L, "booking_end", 0L, "minutes", 0L,
				"created_at", now, "updated_at", now);
		list("bookings").add(b);
		return ok(201, booking(b));
	}

	private Resp bookingAction(long id, String action) {
		Map b = byId("bookings", id);
		if (b == null || num(b.get("client")) != clientId()) return err(404, "No existe esa reserva");
		long state = num(b.get("state"));
		if (action.equals("cancel") && state == 0) {
			b.put("state", 3L);
		} else if (action.equals("confirm") && state == 0) {
			b.put("state", 1L);
			b.put("booking_start", now);
			b.put("contract", true);
		} else if (action.equals("finish") && state == 1) {
			Map g = byId("garages", num(byId("parkings", num(b.get("parking"))).get("garage")));
			long total = Math.max(30, (now - num(b.get("booking_start")) + 59999) / 60000);
			long free = 0;
			if (!bool(g.get("is_public_parking"))) {
				free = Math.min(total, Math.max(0, num(user.get("free_minutes"))));
				user.put("free_minutes", num(user.get("free_minutes")) - free);
			}
			double quantity = Math.round((total - free) * ((Number) g.get("price_per_minute")).doubleValue() * 100) / 100.0;
			b.put("state", 2L);
			b.put("booking_end", now);
			b.put("minutes", total);
			b.put("updated_at", now);
			return ok(202, obj("id", id, "total_minutes", total, "free_minutes_used", free, "quantity", quantity));
		} else {
			return err(409, "La reserva está en el estado " + state);
		}
		b.put("updated_at", now);
		return ok(204, null);
	}

	private Resp contract(long id) {
		Map b = byId("bookings", id);
		if (b == null || num(b.get("client")) != clientId()) return err(404, "No existe esa reserva");
		Map p = byId("parkings", num(b.get("parking")));
		Map g = byId("garages", num(p.get("garage")));
		Map v = byId("vehicles", num(b.get("vehicle")));
		String text = "Contrato de alquiler de la plaza " + p.get("parking_number") + " del garaje de " + g.get("legal_address")
				+ " entre su propietario y " + user.get("first_name") + " " + user.get("last_name") + " (" + user.get("dni")
				+ "), para el vehículo " + v.get("number_plate") + ".\nEl alquiler empieza al iniciar el aparcamiento y se factura a "
				+ g.get("price_per_minute") + " € por minuto, con un mínimo de 30 minutos, a la línea de facturación elegida."
				+ "\nEl arrendatario se compromete a dejar la plaza libre al terminar la reserva.";
		return ok(200, obj("id", id, "text", text, "resource_uri", "/api/v1/bookings/" + id + "/contract/",
				"created_at", b.get("created_at"), "updated_at", b.get("updated_at")));
	}

	private Map booking(Map b) {
		Map p = byId("parkings", num(b.get("parking")));
		long state = num(b.get("state"));
		int weekday = Instant.ofEpochMilli(num(b.get("created_at"))).atZone(ZoneId.systemDefault()).getDayOfWeek().getValue();
		Object closing = ((List<List>) p.get("hours")).get(weekday - 1).get(1);
		return obj("id", b.get("id"), "resource_uri", "/api/v1/bookings/" + b.get("id") + "/",
				"parking", "/api/v1/parkings/" + p.get("id") + "/", "garage", "/api/v1/garages/" + p.get("garage") + "/",
				"vehicle", "/api/v1/vehicles/" + b.get("vehicle") + "/", "billing", "/api/v1/billing_lines/" + b.get("billing") + "/",
				"code", b.get("code"), "state", state, "booking_start", b.get("booking_start"), "booking_end", b.get("booking_end"),
				"minutes", state == 1 ? (now - num(b.get("booking_start"))) / 60000 : num(b.get("minutes")),
				"created_at", b.get("created_at"), "updated_at", b.get("updated_at"), "contract", b.get("contract"),
				"time_slot", obj("closing_time", closing));
	}

	private Map lastBooking(long client) {
		Map last = null;
		for (Map b : list("bookings"))
			if (num(b.get("client")) == client && (last == null || num(b.get("id")) > num(last.get("id")))) last = b;
		return last;
	}

	private long clientId() {
		for (Map c : list("clients"))
			if (num(c.get("user")) == num(user.get("id"))) return num(c.get("id"));
		return -1;
	}

	// ---- Promociones

	private Map promotion(Map p) {
		Map o = new LinkedHashMap(p);
		o.put("resource_uri", "/api/v1/promotions/" + p.get("id") + "/");
		return o;
	}

	private Resp takePromotion(long id) {
		Map p = byId("promotions", id);
		if (p == null || !bool(p.get("is_active"))) return err(404, "No existe esa promoción");
		// El servicio de pago es un stand-in que siempre responde "no pagado".
		if (bool(p.get("need_payment"))) return err(402, "Esta promoción necesita un pago");
		user.put("free_minutes", num(user.get("free_minutes")) + num(p.get("free_minutes")));
		return ok(202, obj("free_minutes", user.get("free_minutes")));
	}

	// ---- Lugares (servicio de búsqueda)

	private Resp places(String query) {
		String wanted = plain(query == null ? "" : query);
		List objects = new ArrayList();
		for (Map p : list("places"))
			if (plain((String) p.get("description")).contains(wanted)) objects.add(place(p));
		return ok(200, obj("objects", objects));
	}

	private Map place(Map p) {
		return obj("id", p.get("id"), "description", p.get("description"), "latitude", p.get("latitude"), "longitude", p.get("longitude"));
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	// ---- Utilidades

	private boolean is(String route, String pattern) {
		m = Pattern.compile(pattern).matcher(route);
		return m.matches();
	}

	private long id(int group) {
		return Long.parseLong(m.group(group));
	}

	private List<Map> list(String table) {
		return (List<Map>) db.get(table);
	}

	private Map byId(String table, long id) {
		for (Map o : list(table))
			if (num(o.get("id")) == id) return o;
		return null;
	}

	private Map byUri(String table, Object uri) {
		Matcher u = Pattern.compile(".*/api/v1/" + table + "/(\\d+)/?").matcher(str(uri));
		return u.matches() ? byId(table, Long.parseLong(u.group(1))) : null;
	}

	private long nextId(String table) {
		long max = 0;
		for (Map o : list(table))
			max = Math.max(max, num(o.get("id")));
		return max + 1;
	}

	private Map userByEmail(String email) {
		for (Map u : list("users"))
			if (((String) u.get("email")).equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private static boolean validEmail(String email) {
		return email.trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	}

	/** "d/m/aaaa" (como lo escribe la app) pasa a "aaaa-mm-dd"; lo demás se guarda tal cual. */
	private static String date(String s) {
		String[] p = s.split("/");
		return p.length == 3 ? String.format("%s-%02d-%02d", p[2], Integer.parseInt(p[1]), Integer.parseInt(p[0])) : s;
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	private static Map parse(String body) {
		try {
			Object o = Json.parse(body);
			return o instanceof Map ? (Map) o : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static long num(Object o) {
		return ((Number) o).longValue();
	}

	static boolean bool(Object o) {
		return Boolean.TRUE.equals(o);
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static Map obj(Object... kv) {
		Map o = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		return o;
	}

	private static Resp ok(int status, Object json) {
		Resp r = new Resp();
		r.status = status;
		r.body = json == null ? new byte[0] : Json.write(json).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Resp err(int status, String message) {
		return ok(status, obj("error", message));
	}

	/** Foto de relleno: un PNG liso de 160x120 del color dado. */
	private static Resp png(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[160 * 120];
		java.util.Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, 160, 120, pixels, 0, 160);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		Resp r = new Resp();
		r.status = 200;
		r.body = out.toByteArray();
		r.type = "image/png";
		return r;
	}
}
