/*
 * Shows the client's vehicles as a list with one row per vehicle, taken from the client object the
 * application already holds, and offers a button that leads to vehicle registration. No network
 * call happens here, so the list shows whatever data was loaded before this screen opened. The
 * system back key and the action bar arrow both lead to MainActivity and close this screen.
 */
package com.qualanor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualanor.cardlistview.BaseInflaterAdapter;
import com.qualanor.cardlistview.IAdapterViewInflater;
import com.qualanor.json.application.JSONApplication;
import com.qualanor.json.utils.Vehicles;

/**
 * Lista de los vehículos del cliente, con acceso al registro de uno nuevo.
 */
public class CarsListActivity extends QualanorBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cars_list);

		ListView lista = (ListView) findViewById(R.id.listView1);
		// The adapter wraps the application's vehicle list directly, and CarInflater builds each
		// row from the item at the requested position.
		lista.setAdapter(new BaseInflaterAdapter<Vehicles>(
				((JSONApplication) getApplication()).getClient().getListvehicles(),
				new CarInflater()));

		Button buttonNuevo = (Button) findViewById(R.id.button1);
		buttonNuevo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CarsListActivity.this, RegisterVehicle.class);
				startActivity(i);
				// Finishing here keeps this list off the back stack, so registration does not
				// return to it.
				finish();
			}
		});
	}

	/**
	 * Una fila por vehículo: matrícula y modelo.
	 */
	class CarInflater implements IAdapterViewInflater<Vehicles> {
		@Override
		public View inflate(BaseInflaterAdapter<Vehicles> adapter, int position,
				View convertView, ViewGroup parent) {
			// Rows are recycled. A new view is inflated only when the list offers none to reuse,
			// and both texts are reset every time, so a reused row never keeps another vehicle's
			// plate or model.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_car, parent, false);
			}
			Vehicles vehiculo = (Vehicles) adapter.getItem(position);
			((TextView) convertView.findViewById(R.id.textView1)).setText(vehiculo.getNumber_plate());
			((TextView) convertView.findViewById(R.id.textView2)).setText(vehiculo.getVehicle_model());
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		whereBackAction();
	}

	@Override
	protected void whereBackAction() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
