// Stand-in for the AEAT's Validador (not served by any registry): checks a Spanish NIF (8 digits and its control letter).
package com.aeat.valida;

public class Validador {

	private static final String LETRAS = "TRWAGMYFPDXBNJZSQVHLCKE";

	// 1 si el NIF es valido, 0 si la letra no corresponde, -1 si no tiene la forma de un NIF
	public int checkNif(String nif) {
		if (nif == null) {
			return -1;
		}
		nif = nif.trim().toUpperCase();
		if (!nif.matches("[0-9]{8}[A-Z]")) {
			return -1;
		}
		int numero = Integer.parseInt(nif.substring(0, 8));
		if (LETRAS.charAt(numero % 23) == nif.charAt(8)) {
			return 1;
		}
		return 0;
	}
}
