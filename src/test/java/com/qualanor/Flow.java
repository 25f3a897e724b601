package com.qualanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Runs the app the way a user does in the flow tests: the server stand-in with its seeded data,
 * the start with saved credentials, the activities each screen starts, and waiting for the
 * background threads that post to the main looper.
 */
public class Flow {

	/**
	 * The values are in the order startSignedIn stores them: consumer key, consumer secret, token,
	 * token secret.
	 */
	public static final String[] ANA = { "ckAna4Tq8", "csAna7Kq2", "tkAna91xP", "tsAna33Lm" };
	public static final String[] JORGE = { "ckJor5Wd1", "csJor8Hn6", "tkJor27Zb", "tsJor64Vc" };

	/** Seeded server data, the network up, and no saved credentials nor cached session. */
	public static void reset() throws Exception {
		ApiServer.reset();
		// This installs a selector that sends every request directly, undoing any offline setting
		// left by an earlier test.
		offline(null);
		// commit, not apply, so the preferences are cleared before the next activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("Qualanor", Context.MODE_PRIVATE)
				.edit().clear().commit();
	}

	/** Saves the user's OAuth credentials as a login does, and starts the app at its launcher. */
	public static Activity startSignedIn(String[] user) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Qualanor", Context.MODE_PRIVATE).edit()
				.putString("consumer_key", user[0]).putString("consumer_secret", user[1])
				.putString("token", user[2]).putString("token_secret", user[3]).commit();
		return next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
	}

	/**
	 * From now on the app's requests whose URL holds the text fail as when the network is down: they
	 * go to a proxy that refuses the connection. With null, every request goes through again.
	 */
	public static void offline(final String part) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// The match is a substring of the whole URI, so "/finish/" catches the finish
				// request of any booking.
				return Collections.singletonList(part != null && uri.toString().contains(part)
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** With the network down for it, a booking's finish button and "Si" end in the failure toast, no spinner left. */
	public static void finishOffline(Activity screen) {
		offline("/finish/");
		screen.findViewById(R.id.button3).performClick();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("No se ha podido realizar la peticion solicitada en nuestro sistema", until(ShadowToast::getTextOfLatestToast));
		// The progress dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The network comes back up for the rest of the test.
		offline(null);
	}

	/** Waits (running the main looper) until the activity starts another one, and opens it. */
	public static Activity next(final Activity from) {
		Intent intent = until(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(from).getNextStartedActivity();
			}
		});
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		return open(intent);
	}

	public static Activity open(Intent intent) {
		// An intent without a component gives null instead of building an activity.
		if (intent.getComponent() == null) return null;
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until a dialog other than the progress dialogs is shown, and returns it. */
	public static Dialog dialog() {
		return until(new Callable<Dialog>() {
			public Dialog call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Progress dialogs are skipped because they show during requests, while the wanted
				// dialog appears later.
				return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
			}
		});
	}

	/** Runs the main looper and lets the background threads work until the call gives non-null (10 s at most). */
	public static <T> T until(Callable<T> check) {
		// The deadline is 10000 ms. On timeout the last value, null, is returned and the callers
		// assert on it.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// idleFor runs the posted tasks and moves the looper clock by 50 ms. The 20 ms
				// sleep below gives the background threads real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				T value = check.call();
				if (value != null || System.currentTimeMillis() > end) return value;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions from the check or from an interrupt become AssertionError, so callers
			// need not declare them.
			throw new AssertionError(e);
		}
	}

	/** The texts shown in a view tree, one per line, to look for what the user reads. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		// Traversal is depth first, a parent's text before its children's. Buttons are TextViews,
		// so their labels are included.
		if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}
}
