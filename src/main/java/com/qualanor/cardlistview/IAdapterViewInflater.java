/*
 * Callback that builds or reuses the row view for one adapter position.
 */
package com.qualanor.cardlistview;

import android.view.View;
import android.view.ViewGroup;

public interface IAdapterViewInflater<T> {
	public View inflate(BaseInflaterAdapter<T> adapter, int position, View convertView, ViewGroup parent);
}
