/*
 * Builds a vertical list of saved photos and shows it. The photo of the garage selected in
 * JSONApplication comes first, and only if its file exists. Then come all files in the route
 * folder, in name order. Each file is decoded to a bitmap and added to the container. When there
 * are no files at all, the text view says there are no route photos.
 */
package com.qualanor.imageshow;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.QualanorBarActivity;
import com.qualanor.R;
import com.qualanor.json.application.JSONApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fotos guardadas en la memoria externa: la del garaje de la reserva y las del recorrido hasta la
 * plaza, una debajo de otra.
 */
public class Images extends QualanorBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);

		LinearLayout contenedor = (LinearLayout) findViewById(R.id.linearLayout1);

		List<File> fotos = new ArrayList<File>();
		File fotoGaraje = DownloadImagesToSDCardGarage.fichero(
				((JSONApplication) getApplication()).getGarageSeleccionado().getId());
		if (fotoGaraje.exists()) {
			fotos.add(fotoGaraje);
		}
		File[] recorrido = DownloadImagesToSDCard.carpetaRecorrido().listFiles();
		// listFiles gives null when the route folder does not exist yet, for example before any
		// route photo was saved.
		if (recorrido != null) {
			// Sorting by path makes the order stable. Because slashes became underscores,
			// "_media_parkings_7_1.png" comes before "_media_parkings_7_2.png".
			Arrays.sort(recorrido);
			fotos.addAll(Arrays.asList(recorrido));
		}

		for (File foto : fotos) {
			ImageView imagen = new ImageView(this);
			imagen.setAdjustViewBounds(true);
			imagen.setImageBitmap(BitmapFactory.decodeFile(foto.getAbsolutePath()));
			imagen.setPadding(0, 8, 0, 8);
			contenedor.addView(imagen);
		}
		if (fotos.isEmpty()) {
			((TextView) findViewById(R.id.textView1)).setText("No hay fotos del recorrido");
		}
	}

	@Override
	protected void whereBackAction() {
		finish();
	}
}
