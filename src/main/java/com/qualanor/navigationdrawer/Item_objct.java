package com.qualanor.navigationdrawer;

/**
 * Opcion del menu lateral: titulo e icono.
 */
public class Item_objct {

	private String titulo;
	/**
	 * Id del recurso drawable del icono.
	 */
	private int icono;

	/**
	 * The icon must be a drawable resource id, because NavigationAdapter passes it to
	 * setImageResource.
	 */
	public Item_objct(String title, int icon) {
		this.titulo = title;
		this.icono = icon;
	}

	public String getTitulo() {
		return titulo;
	}

	public int getIcono() {
		return icono;
	}

}
