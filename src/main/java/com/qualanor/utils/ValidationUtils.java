package com.qualanor.utils;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Comprobaciones de los campos de los formularios. Las check* devuelven true cuando el campo
 * tiene un error, y en ese caso lo muestran en el propio campo.
 */
public class ValidationUtils {

	/**
	 * Vacio o solo espacios.
	 */
	public static boolean checkEmptyInput(Context ctx, String str, EditText editText, String message) {
		if (str == null || str.trim().length() == 0) {
			ContextUtils.showError(ctx, editText, message);
			return true;
		}
		return false;
	}

	public static boolean checkMinimumLengthInput(Context ctx, String str, int length, EditText editText, String message) {
		// Null counts as too short. Spaces count toward the length, unlike in checkEmptyInput.
		if (str == null || str.length() < length) {
			ContextUtils.showError(ctx, editText, message);
			return true;
		}
		return false;
	}

	public static boolean checkMaximumLengthInput(Context ctx, String str, int length, EditText editText, String message) {
		// Null passes this check. With a limit of 10, a 10-character text passes and an
		// 11-character one is an error.
		if (str != null && str.length() > length) {
			ContextUtils.showError(ctx, editText, message);
			return true;
		}
		return false;
	}

	/**
	 * Devuelve true cuando el formato del correo NO es valido. No muestra el error: lo muestra
	 * quien llama.
	 */
	public static boolean validateEmail(String email, EditText editText) {
		// Null is reported as an invalid address.
		return email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

}
