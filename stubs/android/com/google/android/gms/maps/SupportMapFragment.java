// Stand-in for Google Play services' SupportMapFragment (not served by any registry): a plain layer where the markers are shown as views.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mapa;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout capa = new FrameLayout(getActivity());
		capa.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		mapa = new GoogleMap(capa);
		return capa;
	}

	// null mientras el fragmento no tiene vista
	public GoogleMap getMap() {
		return mapa;
	}
}
