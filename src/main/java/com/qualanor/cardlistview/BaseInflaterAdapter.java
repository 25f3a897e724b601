package com.qualanor.cardlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adaptador sobre una lista de elementos que pide cada fila a un IAdapterViewInflater, p. ej. las
 * tarjetas de la lista de coches.
 */
public class BaseInflaterAdapter<T> extends BaseAdapter {

	private List<T> m_items;
	private IAdapterViewInflater<T> m_viewInflater;

	public BaseInflaterAdapter(List<T> items, IAdapterViewInflater<T> viewInflater) {
		// The list is held as given, not copied; the rows follow whatever that list holds.
		m_items = items;
		m_viewInflater = viewInflater;
	}

	@Override
	public int getCount() {
		return m_items.size();
	}

	@Override
	public Object getItem(int pos) {
		return m_items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position serves as id, so ids don't stay with an item if the list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return m_viewInflater.inflate(this, pos, convertView, parent);
	}

}
