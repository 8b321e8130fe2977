/*
 * Builds fila_canal_borrar rows showing only the channel name and logo. Where the logo comes from
 * depends on connectivity at draw time: with a connection it is downloaded again in a background
 * task, and without one it is decoded from stored bytes. Either way the result is stored in the
 * Canal and set on the row's ImageView.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CanalesBorrarAdapter extends ArrayAdapter<Canal>{
	private static final String TAG="CanalesBorrarAdapter";
	ArrayList<Canal> canales;
	Context context;
	
	public CanalesBorrarAdapter(Context context, int textViewResourceId, ArrayList<Canal> canales) {
		super(context,textViewResourceId,canales);
		this.canales=canales;
		this.context=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		if (v==null) {
			LayoutInflater vi=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.fila_canal_borrar, null);
		}
		Canal canal=canales.get(position);	
		if (canal!=null) {
			TextView nombreCanal=(TextView) v.findViewById(R.id.NombreCanal);
			ImageView logo=(ImageView) v.findViewById(R.id.LogoCanal);
			
			if (nombreCanal!=null) {
				nombreCanal.setText(canal.getNombreCanal());
			}
			if (logo!=null) {
				try {
					MyLog.i(TAG, "urlImagen "+canal.getNombreCanal()+" "+canal.getLinkImagen());
					// With a connection, the logo is downloaded again from linkImagen every time
					// the row is drawn, off the UI thread; a failed download keeps the previous logo.
					boolean hayConexion=ConnectionUtil.hayConexion(context);
					if (hayConexion==true) {
						// The task needs final copies of the channel and the ImageView, captured
						// at the moment this row is drawn.
						final Canal canalLogo=canal;
						final ImageView logoCanal=logo;
						new AsyncTask<Void,Void,Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								canalLogo.setImagen(canalLogo.getLinkImagen());
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								logoCanal.setImageDrawable(canalLogo.getImagen());
							}
						}.execute();
					} else {
						// Offline, the logo is rebuilt from the bytes saved at insert time, or the
						// launcher icon is used when there are none.
						byte[] imagenInByte=canal.getImagenInByte();
						if (imagenInByte != null) {
							Bitmap bitMapImage = BitmapFactory.decodeByteArray(
									imagenInByte, 0, imagenInByte.length);
							Drawable d = new BitmapDrawable(context.getResources(),bitMapImage);
							canal.setImagen(d);
						} else {
							canal.setImagen(context.getResources().getDrawable(
									R.drawable.ic_launcher));
						}
					}
					
				} catch (OutOfMemoryError e) {
					canal.setImagen(context.getResources().getDrawable(
							R.drawable.ic_launcher));
					e.printStackTrace();
				} catch (RuntimeException e) {
					canal.setImagen(context.getResources().getDrawable(
							R.drawable.ic_launcher));
					e.printStackTrace();
				}
				// Sets whatever the channel holds right now; on the connected path that is the
				// previous logo, possibly null, until the task's onPostExecute replaces it.
				logo.setImageDrawable(canal.getImagen());
			}
		}
		return v;
	}
	
}
