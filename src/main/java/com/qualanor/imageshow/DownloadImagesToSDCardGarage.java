package com.qualanor.imageshow;

import com.qualanor.json.utils.Garages;

import java.io.File;

/**
 * Guarda en la memoria externa, fuera del hilo principal, la foto del garaje. Images la muestra
 * antes de las fotos del recorrido.
 */
public class DownloadImagesToSDCardGarage {

	/** Fichero de la foto del garaje con ese id */
	static File fichero(int idGaraje) {
		return new File(DownloadImagesToSDCard.carpeta(), "garaje_" + idGaraje);
	}

	public DownloadImagesToSDCardGarage(Garages garaje) {
		// Una descripción se abre sólo sin reserva en curso: las fotos del recorrido que queden son
		// de una reserva anterior, y las de la nueva se guardan al reservar
		File[] anteriores = DownloadImagesToSDCard.carpetaRecorrido().listFiles();
		// listFiles gives null while the route folder does not exist yet, before any route photo
		// has been saved.
		if (anteriores != null) {
			for (File foto : anteriores) {
				foto.delete();
			}
		}
		final String url = garaje.getUrl();
		// The name is "garaje_" + id, so garage 12 gives "garaje_12" in the app folder, the same
		// file Images looks up.
		final File destino = fichero(garaje.getId());
		new Thread(new Runnable() {
			public void run() {
				DownloadImagesToSDCard.guardar(url, destino);
			}
		}).start();
	}
}
