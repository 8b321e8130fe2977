/*
 * Runs one feed update on the IntentService worker thread each time the service is started. When
 * the sync mode preference is "auto" and a connection exists, it loads every channel and fills in
 * each channel's last-news date. It then parses each channel's feed and stores entries newer than
 * that date and not older than the purge cutoff, and saves the channel's new last date. At most
 * once per calendar day it then refreshes the channel logos and records that day under
 * "timeStampLogo", and finally it starts DBMaintenanceService. Any other sync mode cancels the
 * alarm instead of updating.
 */
package com.selrivik.easy.rss.reader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class ReaderService extends IntentService {
	private Context context;
	private final String TAG = "ReaderService";
	/**
	 * Set at the start of each update and read by its three stages.
	 */
	private boolean hayConexion = false;
    
    public ReaderService() {
    	super("ReaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	context = getApplicationContext();
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);
    	String syncMode = prefs.getString("pref_syncMode", "auto");
    	// Any mode other than "auto" cancels the repeating alarm, so no further broadcasts start
    	// this service.
    	if (!syncMode.equals("auto")) {
    		ReaderBootstrap.clearAlarm(context);
    		MyLog.i(TAG, "Alarm stopped by service");
    		stopSelf();
    	} else {
    		lanzarDescarga();
    	}
    }
        
    /**
     * Comprueba si hay conexion y si la hay lanza la descarga de noticias y logos
     */
    private void lanzarDescarga() {
		hayConexion = ConnectionUtil.hayConexion(context);
		
		ArrayList<Noticia> listaNoticias = null;
		
		SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		if (hayConexion) {
			
			// Cutoff from DateUtil: entries dated before it are not stored.
			Date fechaBorrar = DateUtil.fechaBorrar(context);
	        		       
	        MyLog.i(TAG, "descarga noticias abriendo DB");
	        ArrayList<Canal> canales = null;
	        
	        DBHelper db = new DBHelper(context);
	        
	        try {
	        	canales = db.getAllCanales();
	        	
	        	// Channels with no cached last date get one from their stored news. That date is
	        	// the baseline for the comparison further down.
	        	for(Canal canal: canales) {
	            	String ultimaFecha = canal.getUltimaNoticia();
	            	MyLog.i(TAG, "Ultima fecha "+ ultimaFecha);
	            	if (ultimaFecha==null) {
	            		ultimaFecha = db.getUltimaFechaCanal(canal);
	            		canal.setUltimaNoticia(ultimaFecha);
	            	}
	            }
	        } catch (Exception e) {
	        	MyLog.e(TAG, "Error al actualizar", e);
	        } finally {
	        	db.cleanup();
	        }
	        
	        // Actualizo los canales
	        for(Canal canal: canales) {
	        	MyLog.i(TAG, "Empezando actualizacion canal "+canal.getNombreCanal());
	        	ParserHelper parserNoticias;
	        	
	        	URL url=null;
	        	try {
	        		url = new URL(canal.getUrlCanal());
	        	} catch (MalformedURLException e) {
	        		MyLog.e(TAG, "MalformedURLException ");
	                e.printStackTrace();
	                // Setting the list to null means the insert step skips this channel instead of
	                // reusing the previous channel's entries.
	                listaNoticias = null;
	            }

	        	if (url != null) {
	        		parserNoticias = new ParserHelper(url, context);
	        		try {
	        			// Obtengo las noticias
	        			if (listaNoticias != null) { listaNoticias.clear(); }
	        			listaNoticias = parserNoticias.parseNoticias();
	        		} catch (XmlPullParserException e) {
	        			MyLog.e(TAG, "XmlPullParserException");
	        			e.printStackTrace();
	        		} catch (IOException e) {
	        			MyLog.e(TAG, "IOException");
	                    e.printStackTrace();
	                }
	        	}
	        	
	        	
	        	// Each channel opens its own helper and closes it in finally, so an exception on
	        	// one channel is logged and the loop goes on to the next.
	        	db = new DBHelper(context);
	            try {
	            	String ultimaFecha = canal.getUltimaNoticia();
	            	
	            	// Inserto las noticias
	            	if (listaNoticias != null) {
	            		
	                    Noticia noticia;
	                    boolean existe = false;
	                    String fecha;
	                    Date fechaDate;
	                    for(int i=0;i<listaNoticias.size();i++) {
	                    	noticia = listaNoticias.get(i);
	                    	fecha = noticia.getFecha();
	                    	fechaDate = DateUtil.parseDateString(fecha);
	                    	// An entry is kept only if its date string sorts after the channel's
	                    	// last stored date and its parsed date is not before the purge cutoff.
	                    	if (fecha.compareTo(ultimaFecha)>0 && !fechaDate.before(fechaBorrar)) {
	                    		// An entry whose link is already stored for this channel is
	                    		// updated, not inserted, so a re-fetched item is not stored twice.
	                    		existe = db.isLinkInChannel(canal.getCanalId(), noticia.getLink());
	                    		if (existe) {
	                    			db.updateNoticiaByLink(noticia);
	                    			MyLog.i(TAG, "noticia actualizada "+noticia.getTitulo());
	                    		} else {
	                    			noticia.setCanalId(canal.getCanalId());
	                    			db.insertNoticia(noticia);
	                    			MyLog.i(TAG, "noticia insertada "+noticia.getTitulo());
	                    		}
	                    	}
	                    }

	            	}
	            	// Actualizo la fecha de la última noticia
	            	canal.setUltimaNoticia(db.getUltimaFechaCanal(canal));
	            	// Saves the last date recomputed from stored news, which becomes the starting
	            	// point for the next run's comparison.
	            	db.updateCanal(canal);
	        	} catch (Exception e) {
	        		MyLog.e(TAG, "Error al actualizar", e);
		        } finally {
		        	db.cleanup();
		        }
	        	MyLog.i(TAG, "Fin actualizacion canal "+canal.getNombreCanal());
	        }
	        MyLog.i(TAG, "descarga noticias cerrando DB");    		
		}
		
		// Obtener logos de los canales
		if (hayConexion) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String timeStamp = sdf.format(new Date());
			String lastTimeStamp = prefs.getString("timeStampLogo", "00000000");
			
			MyLog.i(TAG, "LastTimeStamp " + lastTimeStamp);

			// "yyyyMMdd" strings sort in date order, so a positive compareTo means a later day
			// than the one stored. The default "00000000" sorts before any real day, so the first
			// run always refreshes the logos.
			if (timeStamp.compareTo(lastTimeStamp)>0) {
				// Actualizo los logos de los canales
				MyLog.i(TAG, "Actualizacion logos abriendo DB");
				ArrayList<Canal> canales;
				DBHelper db = new DBHelper(context);
	            try {
	            	canales = db.getAllCanales();
	            	
	            	Bitmap bitmap;
	            	
	            	for(Canal canal: canales) {
	            		if (canal.getLinkImagen()!=null && !canal.getLinkImagen().equals("")) {
	            			canal.setImagen(canal.getLinkImagen());
	            			
	            			// The cast expects getImagen to return a BitmapDrawable. Any exception
	            			// in this loop ends the logo pass for the remaining channels and is
	            			// logged by the catch below.
	            			bitmap = ((BitmapDrawable)canal.getImagen()).getBitmap();
	            			
	            			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            			// The logo is re-encoded as JPEG at quality 100 and stored on the
	            			// channel as a byte array.
	            			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	            			
	            			byte[] imagenInByte = stream.toByteArray();
	            			canal.setImagenInByte(imagenInByte);
	            			db.updateCanal(canal);
	            			MyLog.i(TAG, "Logo canal actualizado");
	            		}
	            	}
	        	} catch (Exception e) {
	        		MyLog.e(TAG, "Error al actualizar", e);
		        } finally {
		            db.cleanup();
		            MyLog.i(TAG, "Actualizacion logos cerrando DB");
		        }
				
				// The day is recorded even if the logo pass threw, so the next attempt waits for a
				// later day.
				editor.putString("timeStampLogo", timeStamp);
				editor.commit();
			}
		}

		// Database maintenance starts only when a connection was present for this update.
		if (hayConexion) {
	    	MyLog.i(TAG, "DBMaintenanceService from ReaderService");		
			Intent i = new Intent(context, DBMaintenanceService.class);
	        startService(i);
		}
	}
}
