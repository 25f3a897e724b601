package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in del servidor de la API (/api/v1/...) y del servicio de búsqueda de lugares: no se
 * pueden tener aquí, así que este programa hace su trabajo sobre los datos de
 * stubs/server/data/db.json. Escucha en la dirección de stubs/hosts, puertos 80 (http) y 443 (https, con el
 * certificado que genera el build para los nombres de stubs/hosts).
 *
 * El estado vive en un Map del JDK guardado en las propiedades del sistema, así que todos los
 * classloaders de Robolectric de una misma JVM comparten el mismo servidor y los mismos datos.
 */
public class ApiServer implements HttpHandler {

	static final String DB = "server.ApiServer.db";
	static final char[] PASSWORD = "qualanor".toCharArray();

	private final Map<String, Object> db;

	private ApiServer(Map<String, Object> db) {
		this.db = db;
	}

	/** Arranca el servidor una sola vez por JVM. */
	public static void start() throws Exception {
		Properties props = System.getProperties();
		synchronized (props) {
			if (props.get(DB) != null) return;
			Map<String, Object> db = load();
			// La dirección que stubs/hosts da a los nombres de la API (127.0.0.1)
			InetAddress local = InetAddress.getByName("api.garage-service.example");
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server.p12"));
			ks.load(in, PASSWORD);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			ApiServer handler = new ApiServer(db);
			http.createContext("/", handler);
			https.createContext("/", handler);
			http.start();
			https.start();
			props.put(DB, db);
		}
	}

	/** Vuelve a los datos sembrados (arranca el servidor si hace falta). */
	public static void reset() throws Exception {
		start();
		Map<String, Object> db = data();
		Map<String, Object> fresh = load();
		synchronized (db) {
			db.clear();
			db.putAll(fresh);
		}
	}

	/** Los datos vivos del servidor, para que una prueba prepare un caso (sincronizar sobre él). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> data() {
		return (Map<String, Object>) System.getProperties().get(DB);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> load() throws IOException {
		File f = new File(System.getProperty("server.data", "stubs/server/data/db.json"));
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Servidor en marcha en 127.0.0.1:80 (http) y 127.0.0.1:443 (https)");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String kv : raw.split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0) query.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
				}
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Api.Resp r;
			synchronized (db) {
				r = new Api(db).answer(ex.getRequestMethod(), host, ex.getRequestURI().getRawPath(), query,
						ex.getRequestHeaders().getFirst("Authorization"), body);
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			if (r.body.length == 0) {
				ex.sendResponseHeaders(r.status, -1);
			} else {
				ex.sendResponseHeaders(r.status, r.body.length);
				OutputStream out = ex.getResponseBody();
				out.write(r.body);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
