package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * El arranque de la app (hace la parte del anfitrión): pone en marcha el servidor stand-in, abre
 * la actividad lanzadora del manifiesto en Robolectric, deja correr el bucle principal y los hilos
 * hasta llegar a la siguiente pantalla, imprime su nombre y sus textos y guarda una captura en
 * start.png dentro del directorio del build. Se lanza con
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ApiServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String launcher = intent.getComponent().getClassName();
		Activity current = open(intent);
		// Hasta 30 s para salir del lanzador; después, 2 s más por si esa pantalla abre otra.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = open(next);
				if (end - System.currentTimeMillis() > 2000) end = System.currentTimeMillis() + 2000;
			}
		}
		View root = current.getWindow().getDecorView();
		System.out.println("Pantalla: " + current.getClass().getSimpleName()
				+ (current.getClass().getName().equals(launcher) ? " (no ha salido del lanzador)" : ""));
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(new File(System.getProperty("server.keystore", "target/server.p12")).getParentFile(), "start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Captura: " + png.getAbsolutePath());
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0) System.out.println("  " + t.getText());
			else if (v instanceof EditText && t.getHint() != null) System.out.println("  [" + t.getHint() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
