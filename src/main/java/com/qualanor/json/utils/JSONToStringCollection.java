/*
 * Turns a JSON object that holds garage records under position keys into a list of Garajes.
 * AsyncConector calls it on the background thread with the object fetched from the URL.
 */
package com.qualanor.json.utils;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase utilitario para convertir de la coleccion JSON a una lista de Garajes
 * 
 */

public class JSONToStringCollection {
	
	JSONObject object;
	public static String TAG= "JSONToStringCollection";
 
    public JSONToStringCollection(JSONObject object) {
        this.object = object;
    }

    /**
     * Descomponemos el objeto JSON
     * @return ArrayList de garajes obtenidos
     * @throws JSONException
     */
    
    public ArrayList<Garajes> getArrayList() throws JSONException  {
    	ArrayList<Garajes> garajes_listado = new ArrayList<Garajes>();
        ArrayList<String> data = new ArrayList<String>();

        Garajes g;
         
        if (!object.equals(new JSONObject())) {
            // The keys must run from "1" to n, where n is the object's size, so three entries are
            // fetched as "1", "2", "3". A gap in the numbering makes getJSONObject throw
            // JSONException, and no partial list is returned.
            for (int i = 1; i <= object.length(); i++) {
            	g = new Garajes();
                // Every field is read with a get call, so a missing key or wrong type in any
                // record aborts the whole list with JSONException.
                g.setId(object.getJSONObject(String.valueOf(i)).getString("id"));
            	g.setAddress(object.getJSONObject(String.valueOf(i)).getString("address"));
            	g.setLat(object.getJSONObject(String.valueOf(i)).getDouble("lat"));
            	g.setLng(object.getJSONObject(String.valueOf(i)).getDouble("lng"));
            	g.setCredit(object.getJSONObject(String.valueOf(i)).getBoolean("credit"));
            	g.setAvailable(object.getJSONObject(String.valueOf(i)).getInt("available"));
            	g.setFree(object.getJSONObject(String.valueOf(i)).getInt("free"));
            	
            	garajes_listado.add(g);
            	data.add(object.getJSONObject(String.valueOf(i)).getString("address"));
            	
            }
        }
        // The guard keeps get(1), which is the second garage, in range for the debug log line.
        if (garajes_listado.size() > 1) {
            Log.d(TAG,"json object to string:"+ garajes_listado.get(1).lat);
        }
        return garajes_listado;
    }
    
}
