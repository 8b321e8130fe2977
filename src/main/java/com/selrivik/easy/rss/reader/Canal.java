/*
 * A plain holder for one channel: names, addresses, description, the logo both as a Drawable and
 * as bytes, the unread count, the latest-news date string and a total count. Both constructors
 * start totalNoticias at -1, which the adapters treat as "not computed". setImagen(String)
 * performs a blocking network download of the logo; the callers shown run it inside background
 * tasks.
 */
package com.selrivik.easy.rss.reader;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Canal {
	private static final String TAG="Canal";
	private long canal_id;
	private String nombreCanal;
	private String urlCanal;
	private String descripcion;
	private String link;
	private String linkImagen;
	private Drawable imagen;
	private byte[] imagenInByte;
	private int noLeidos;
	private String ultimaNoticia;
	private int totalNoticias;	//-1 si no se ha calculado
	
	/**
	 * String fields start empty rather than null, both images start null and the unread count
	 * starts at 0.
	 */
	public Canal() {
		canal_id=0;
		nombreCanal="";
		urlCanal="";
		descripcion="";
		link="";
		linkImagen="";
		imagen=null;
		imagenInByte=null;
		noLeidos=0;
		ultimaNoticia="";
		totalNoticias=-1;
	}
	
	/**
	 * This constructor leaves both imagen and imagenInByte null.
	 */
	public Canal(int canal_id, String nombreCanal, String urlCanal, String descripcion, String link, String linkImagen, int noLeidos, String ultimaNoticia) {
		this.canal_id=canal_id;
		this.nombreCanal=nombreCanal;
		this.urlCanal=urlCanal;
		this.descripcion=descripcion;
		this.link=link;
		this.linkImagen=linkImagen;
		this.noLeidos=noLeidos;
		this.ultimaNoticia=ultimaNoticia;
		totalNoticias=-1;
	}
	
	public long getCanalId() {
		return canal_id;
	}
	public void setCanalId(long id) {
		this.canal_id=id;
	}
	
	public String getNombreCanal() {
		return nombreCanal;
	}

	public void setNombreCanal(String nombre) {
		this.nombreCanal = nombre;
	}
	
	public String getUrlCanal() {
		return urlCanal;
	}
	public void setUrlCanal(String url) {
		this.urlCanal = url;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getLinkImagen() {
		return linkImagen;
	}
	
	public void setLinkImagen(String linkImagen) {
		this.linkImagen = linkImagen;
	}

	public void setImagen(Drawable imagen) {
		this.imagen=imagen;
	}

	/**
	 * Opens the address, decodes the stream as an image and closes the stream. A bad URL or an I/O
	 * failure leaves the stream null and is only logged. The current logo is replaced only when
	 * decoding yields an image, so a failed download keeps any earlier logo.
	 */
	public void setImagen(final String url) {
		MyLog.i(TAG,"linkImagen " + url);
		InputStream is;
		try {
			is = new URL(url).openStream();
		} catch (MalformedURLException e) {
			is=null;
			MyLog.e(TAG, "Error, URL malformada "+url);
		} catch (IOException e) {
			is=null;
			MyLog.e(TAG, "Error de E/S "+url);
		}
		Drawable img= Drawable.createFromStream(is, "src");
		try {
			if (is!=null) {is.close();}
		} catch (IOException e) {
			MyLog.e(TAG, "Error de E/S "+url);
		}
		MyLog.i(TAG, "imagen " + img);
		if (img!=null) {
			// Every downloaded logo is scaled by GraphicsUtil.resize to 96 by 96 before it is
			// stored.
			imagen = GraphicsUtil.resize(img, 96, 96);
		}
	}
	
	public Drawable getImagen() {
		return imagen;
	}

	public void setImagenInByte(byte[] imagen) {
		this.imagenInByte=imagen;
	}

	public byte[] getImagenInByte() {
		return imagenInByte;
	}
	public int getNoLeidos() {
		return noLeidos;
	}
	public void setNoLeidos(int num) {
		this.noLeidos=num;
	}
	public String getUltimaNoticia() {
		return ultimaNoticia;
	}
	
	public void setUltimaNoticia(String ultimaNoticia) {
		this.ultimaNoticia=ultimaNoticia;
	}

	public int getTotalNoticias() {
		return totalNoticias;
	}

	public void setTotalNoticias(int totalNoticias) {
		this.totalNoticias = totalNoticias;
	}
}
