/*
 * Read-only content provider. The URI matcher picks between a text search, a place lookup by id
 * and search-box suggestions. Each one calls the place service through ConectorHttpJSON and copies
 * JSON fields into a MatrixCursor as text. A network or parse error is printed, and the cursor
 * keeps whatever rows were added before it. Insert, delete and update change nothing.
 */
package com.qualanor.locationsearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.net.URLEncoder;

import com.qualanor.json.http.ConectorHttpJSON;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busqueda de lugares para el buscador del mapa. Pide los lugares al servicio de busqueda en el
 * hilo que llama (MainActivity consulta desde un CursorLoader).
 *
 * SEARCH_URI (texto en selectionArgs[0]) y DETAILS_URI (id del lugar en selectionArgs[0])
 * devuelven filas _id, latitude, longitude, description: la columna 1 es la latitud y la 2 la
 * longitud. Las sugerencias del buscador llevan el id del lugar como dato extra del intent
 * ACTION_VIEW, que MainActivity pasa de nuevo a DETAILS_URI.
 */
public class PlaceProvider extends ContentProvider {

	public static final String AUTHORITY = "com.qualanor.locationsearch.PlaceProvider";

	public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");

	public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

	private static final String URL_PLACES = "http://www.place-search.example/api/v1/places/";

	/**
	 * These are the codes the matcher returns. Any other URI gives NO_MATCH, for which query and
	 * getType both return null.
	 */
	private static final int SEARCH = 1;
	private static final int SUGGESTIONS = 2;
	private static final int DETAILS = 3;

	private static final String[] COLUMNAS_LUGAR = new String[] {
			BaseColumns._ID, "latitude", "longitude", "description" };

	private static final String[] COLUMNAS_SUGERENCIA = new String[] {
			BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

	private static final UriMatcher mUriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "search", SEARCH);
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
		// The suggestion path is registered bare and with one more segment, so the typed text can
		// also arrive at the end of the URI.
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTIONS);
		uriMatcher.addURI(AUTHORITY, "details", DETAILS);
		return uriMatcher;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Only the first selection argument is used. With none, consulta stays null and codificar
		// sends an empty string.
		String consulta = null;
		if (selectionArgs != null && selectionArgs.length > 0) {
			consulta = selectionArgs[0];
		}

		switch (mUriMatcher.match(uri)) {
		case SEARCH:
			MatrixCursor mcLugares = new MatrixCursor(COLUMNAS_LUGAR);
			try {
				// Results are read from the response's "objects" array. If that array is missing,
				// getJSONArray throws and the cursor comes back empty.
				JSONArray lugares = new ConectorHttpJSON(URL_PLACES + "?query=" + codificar(consulta)).execute().getJSONArray("objects");
				for (int i = 0; i < lugares.length(); i++) {
					mcLugares.addRow(filaLugar(lugares.getJSONObject(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mcLugares;

		case DETAILS:
			// The detail cursor holds at most one row, the place whose id was asked for.
			MatrixCursor mcDetalle = new MatrixCursor(COLUMNAS_LUGAR);
			try {
				// Un id desconocido (404) deja el cursor vacio
				mcDetalle.addRow(filaLugar(new ConectorHttpJSON(URL_PLACES + codificar(consulta) + "/").execute()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mcDetalle;

		case SUGGESTIONS:
			// Sin searchSuggestSelection el texto llega como ultimo segmento de la uri
			if (consulta == null && !SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment())) {
				consulta = uri.getLastPathSegment();
			}
			MatrixCursor mcSugerencias = new MatrixCursor(COLUMNAS_SUGERENCIA);
			// A blank query, such as a single space, returns an empty cursor without calling the
			// service.
			if (consulta == null || consulta.trim().length() == 0) {
				return mcSugerencias;
			}
			try {
				JSONArray lugares = new ConectorHttpJSON(URL_PLACES + "?query=" + codificar(consulta)).execute().getJSONArray("objects");
				for (int i = 0; i < lugares.length(); i++) {
					JSONObject lugar = lugares.getJSONObject(i);
					// The row _id is the result position (0, 1, 2...). The place id goes in the
					// intent extra data column, to be passed back to DETAILS_URI later.
					mcSugerencias.addRow(new String[] { String.valueOf(i),
							lugar.optString("description"), Intent.ACTION_VIEW,
							lugar.optString("id") });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mcSugerencias;

		default:
			return null;
		}
	}

	/**
	 * Values follow COLUMNAS_LUGAR order, all as strings. A missing coordinate or description
	 * becomes an empty string instead of failing.
	 */
	private String[] filaLugar(JSONObject lugar) {
		return new String[] { lugar.optString("id"),
				lugar.optString("latitude"), lugar.optString("longitude"),
				lugar.optString("description") };
	}

	/**
	 * Null becomes "", so a search without an argument sends "?query=". Spaces are encoded as "+",
	 * so "Plaza Mayor" becomes "Plaza+Mayor".
	 */
	private String codificar(String texto) throws Exception {
		return URLEncoder.encode(texto == null ? "" : texto, "UTF-8");
	}

	@Override
	public String getType(Uri uri) {
		// Only suggestion URIs report a MIME type, the one the search framework expects for
		// suggestions.
		switch (mUriMatcher.match(uri)) {
		case SUGGESTIONS:
			return SearchManager.SUGGEST_MIME_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
