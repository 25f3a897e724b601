package com.qualanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Descarga la imagen de la url que recibe execute() y la pone en el ImageView dado.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	ImageView bmImage;

	public DownloadImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap imagen = null;
		try {
			// Only urls[0] is read; extra URLs given to execute() are ignored. Any failure,
			// including a malformed URL, returns null.
			InputStream in = new URL(urls[0]).openStream();
			imagen = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagen;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Si no se ha podido descargar se deja lo que ya mostraba
		if (result != null) {
			bmImage.setImageBitmap(result);
		}
	}
}
