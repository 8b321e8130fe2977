/*
 * Builds each channel row from a Canal. The row shows the name, the unread and total count, the
 * latest-news date and the logo. Recycled rows are reused when given, and each view lookup is
 * null-checked. The logo is decoded again from the stored bytes on every draw and written back
 * into the Canal before it is displayed.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CanalesAdapter extends ArrayAdapter<Canal>{
	ArrayList<Canal> canales;
	Context context;
	
	public CanalesAdapter(Context context, int textViewResourceId, ArrayList<Canal> canales) {
		super(context,textViewResourceId,canales);
		this.canales=canales;
		this.context=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		// A null convertView means no recycled row is available, so a new fila_canal row is
		// inflated.
		if (v==null) {
			LayoutInflater vi=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.fila_canal, null);
		}
		Canal canal=canales.get(position);	
		if (canal!=null) {
			TextView nombreCanal=(TextView) v.findViewById(R.id.NombreCanal);
			TextView numNoLeidos=(TextView) v.findViewById(R.id.NumNoLeidos);			
			TextView fecha=(TextView) v.findViewById(R.id.fechaUltimaNoticia);
			ImageView logo=(ImageView) v.findViewById(R.id.LogoCanal);
			
			if (nombreCanal!=null) {
				nombreCanal.setText(canal.getNombreCanal());
			}
			// The count shows only once the total is known (not -1), e.g. "(3/20)"; until then it is blank.
			if ((numNoLeidos!=null) && (canal.getTotalNoticias()!=-1)) {
					numNoLeidos.setText("("+String.valueOf(canal.getNoLeidos())+"/"+String.valueOf(canal.getTotalNoticias())+")");
			} else if (numNoLeidos!=null) {
				numNoLeidos.setText("");
			}
			if (fecha!=null) {
				// SimpleDateFormat with no arguments uses the default pattern and locale; the
				// stored date string is first parsed by DateUtil.
				SimpleDateFormat formatter=new SimpleDateFormat();
				String fechaFormatted=formatter.format(DateUtil.parseDateString(canal.getUltimaNoticia()));
				fecha.setText(fechaFormatted);
			}
			if (logo!=null) {
				try {
					byte[] imagenInByte=canal.getImagenInByte();
					// Stored bytes decode to the logo, and no bytes means the launcher icon. An
					// OutOfMemoryError or runtime error while decoding also falls back to the
					// launcher icon rather than failing the row.
					if (imagenInByte != null) {
						Bitmap bitMapImage = BitmapFactory.decodeByteArray(
								imagenInByte, 0, imagenInByte.length);
						Drawable d = new BitmapDrawable(context.getResources(),bitMapImage);
						canal.setImagen(d);
					} else {
						canal.setImagen(context.getResources().getDrawable(
								R.drawable.ic_launcher));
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
		
				logo.setImageDrawable(canal.getImagen());
			}
		}
		return v;
	}
	
}
