/*
 * Runs AsyncConector against a local HttpServer and checks that it parses a JSON object of garages
 * into Garajes entries. load checks that the progress dialog shows while the task runs and is
 * hidden once the finish callback fires, then returns the task's result. A failing url must still
 * call back, and then yields null.
 */
package com.qualanor.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.qualanor.AppTestRunner;
import com.qualanor.Flow;
import com.qualanor.json.utils.AsyncConector;
import com.qualanor.json.utils.Garajes;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LibraryTest {

	/**
	 * A JSON object keyed by id, not an array. The second entry is the one whose fields the test
	 * reads back.
	 */
	static final String GARAJES = "{\"1\":{\"id\":\"1\",\"address\":\"Calle de Colón 20\",\"lat\":39.47,\"lng\":-0.37,\"credit\":true,\"available\":3,\"free\":2},"
			+ "\"2\":{\"id\":\"2\",\"address\":\"Avenida del Puerto 150\",\"lat\":39.46,\"lng\":-0.35,\"credit\":false,\"available\":2,\"free\":0}}";

	/** Runs the task on the url, checking that its dialog shows while it loads and that it calls back. */
	static ArrayList<Garajes> load(Activity activity, String url) throws Exception {
		final AtomicBoolean avisado = new AtomicBoolean();
		AsyncConector tarea = new AsyncConector(activity, url);
		tarea.setOnFinishLoad(() -> avisado.set(true));
		tarea.execute();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// The callback sets the flag; the callable gives null until then.
		assertTrue(Flow.until(() -> avisado.get() ? true : null));
		assertFalse(pd.isShowing());
		return tarea.get();
	}

	@Test
	public void asyncConectorLoadsTheGaragesObjectAndCallsBackEvenWhenTheUrlFails() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the url.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		http.createContext("/garajes", ex -> {
			byte[] body = GARAJES.getBytes("UTF-8");
			// The context matches the /garajes prefix, so /garajes/no/ also reaches the handler.
			// It gets the same body with status 404, and load must then return null.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/garajes/") ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			Activity activity = Robolectric.setupActivity(Activity.class);
			String url = "http://localhost:" + http.getAddress().getPort() + "/garajes/";
			ArrayList<Garajes> garajes = load(activity, url);
			assertEquals(2, garajes.size());
			Garajes g = garajes.get(1);
			assertEquals("2 Avenida del Puerto 150 39.46 -0.35 false 2 0",
					g.id + " " + g.address + " " + g.lat + " " + g.lng + " " + g.credit + " " + g.available + " " + g.free);
			assertNull(load(activity, url + "no/"));
		} finally {
			http.stop(0);
		}
	}
}
