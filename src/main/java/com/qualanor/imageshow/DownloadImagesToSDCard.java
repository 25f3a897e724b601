package com.qualanor.imageshow;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Guarda en la memoria externa, fuera del hilo principal, una foto del recorrido hasta la plaza.
 * La url es la ruta que da el servidor, p. ej. "/media/parkings/7/1.png". Images las muestra.
 */
public class DownloadImagesToSDCard {

	static final String HOST = "https://www.parking-app.example";

	/** Carpeta de la app en la memoria externa */
	static File carpeta() {
		return new File(Environment.getExternalStorageDirectory(), "Qualanor");
	}

	/** Carpeta con las fotos del recorrido */
	static File carpetaRecorrido() {
		return new File(carpeta(), "recorrido");
	}

	public DownloadImagesToSDCard(final String url) {
		// La ruta entera da el nombre del fichero, para que no choquen fotos de plazas distintas
		final File destino = new File(carpetaRecorrido(), url.replace('/', '_'));
		// The download runs on its own thread, so the constructor returns at once. Images may list
		// the folder before the file is complete, and a failed download leaves no notice beyond
		// the printed stack trace.
		new Thread(new Runnable() {
			public void run() {
				guardar(url, destino);
			}
		}).start();
	}

	/**
	 * Descarga HOST + url en el fichero destino, creando su carpeta si hace falta.
	 */
	static void guardar(String url, File destino) {
		try {
			destino.getParentFile().mkdirs();
			// HOST has no trailing slash, so url must begin with "/". For example,
			// "/media/parkings/7/1.png" becomes HOST + "/media/parkings/7/1.png".
			InputStream in = new URL(HOST + url).openStream();
			FileOutputStream out = new FileOutputStream(destino);
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = in.read(buffer)) != -1) {
				out.write(buffer, 0, leidos);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
