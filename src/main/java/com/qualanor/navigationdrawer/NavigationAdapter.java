/*
 * Feeds the side menu ListView from a list of Item_objct. Count and item come straight from that
 * list, and the id is just the position. getView fills a recycled or newly inflated drawer_item
 * row with the item's title and icon.
 */
package com.qualanor.navigationdrawer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualanor.R;

import java.util.ArrayList;

/**
 * Adaptador del ListView del menu lateral: cada fila muestra el icono y el titulo de su opcion.
 */
public class NavigationAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The caller's list is kept by reference, not copied, so its changes show after the adapter is
	 * told the data changed.
	 */
	private ArrayList<Item_objct> arrayitms;

	public NavigationAdapter(Activity activity, ArrayList<Item_objct> listarry) {
		super();
		this.activity = activity;
		this.arrayitms = listarry;
	}

	@Override
	public int getCount() {
		return arrayitms.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayitms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A holder kept in the row's tag, so a reused row skips the findViewById lookups.
	 */
	public static class Fila {
		TextView titulo_itm;
		ImageView icono;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Fila view;
		// Se reutiliza la fila que devuelve el ListView cuando la hay
		if (convertView == null) {
			// The parent is passed only for layout parameters and the row is not attached, because
			// the ListView adds rows itself.
			convertView = activity.getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
			view = new Fila();
			view.titulo_itm = (TextView) convertView.findViewById(R.id.title_item);
			view.icono = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(view);
		} else {
			view = (Fila) convertView.getTag();
		}

		Item_objct itm = arrayitms.get(position);
		view.titulo_itm.setText(itm.getTitulo());
		view.icono.setImageResource(itm.getIcono());
		return convertView;
	}

}
