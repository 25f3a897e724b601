package com.qualanor.json.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.qualanor.R;
import com.qualanor.json.http.ConectorHttpJSON;

import java.util.ArrayList;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONObject;

/**
 * Clase AsyntaskConector para lanzar el hilo de obtencion
 * de datos del socket JSON,devuelve el objeto ArrayList<Garajes>
 * hacia el Hilo Principal.
 * 
 *
 */


public class AsyncConector extends AsyncTask<Void, Void,ArrayList<Garajes> >{

	
	/**
	 * Created in the constructor and shown in onPreExecute, before doInBackground; onPostExecute
	 * dismisses it once the load ends.
	 */
	private ProgressDialog pd;
	private String url;
	private OnFinishLoadCallback mCallback;
	private Context mcontext;
	
	/**
	 * The context is kept for resources in onPreExecute and must be able to host a dialog, because
	 * the ProgressDialog is built from it here.
	 */
	public AsyncConector(Context context,String url){
	
		this.url=url;
		this.pd = new ProgressDialog(context);
		this.mcontext=context;
	}
	
	/**
	 * Permite escuchar cuando termina de ejecutar
	 * el AsyncTask y lanza el Callback
	 * @param c el Callback del oyente
	 */
	
	public void setOnFinishLoad(OnFinishLoadCallback c){
		this.mCallback =  c;
	}
	
	@Override
	protected void onPreExecute() {
		// Indeterminate because the download reports no progress; publishProgress is never called.
		pd.setIndeterminate(true);
		pd.setMessage(mcontext.getResources().getString(R.string.MessageProgressDialog));
		pd.setTitle(R.string.TitleProgressDialog);
		pd.show();
		super.onPreExecute();
	}

	@Override
	protected ArrayList<Garajes> doInBackground(Void... params) {
		ConectorHttpJSON conector = new ConectorHttpJSON(url);
		JSONObject obj;
		ArrayList<Garajes> data = null;
		try {
			obj = conector.execute();
			data = new JSONToStringCollection(obj).getArrayList();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Runs on the main thread. The callback gets no data, so a listener must fetch results
	 * elsewhere, and a null from doInBackground still reaches it.
	 */
	@Override
	protected void onPostExecute(ArrayList<Garajes> data) {
		this.pd.dismiss();
		// With no listener set, the task only dismisses the dialog.
		if(mCallback!=null){
			try {
				mCallback.onFinishLoad();
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}
		}
		
		
		
		super.onPostExecute(data);
	}
	
	/**
	 * 
	 * Interfaz de la clase que anuncia cuando a concluido
	 * la ejecucio del doInBackjoung
	 *
	 */
	
	public interface OnFinishLoadCallback{
		/**
		 * May throw the four signpost OAuth exceptions; onPostExecute catches and logs each one so
		 * none reaches the main thread.
		 */
		public void onFinishLoad() throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException;
	}

	

	
}
