/*
 * Plain data holder for one news item, built by the feed parser and the database code and read by
 * the list screens. The setters store whatever they are given, null included, and do not check ids
 * or dates.
 */
package com.selrivik.easy.rss.reader;

/**
 * A news item of a channel. Starts with empty strings, unread and not a favourite.
 */
public class Noticia {
	private long noticiaId;
	private long canalId;
	private String titulo;
	private String link;
	private String descripcion;
	private String autor;
	/**
	 * The parser sets this as a UTC "yyyy-MM-dd HH:mm:ss" string. For example, Atom's
	 * 2026-12-15T11:00:00.5+01:00 becomes "2026-12-15 10:00:00", which DateUtil.parseDateString
	 * can read back.
	 */
	private String fecha;
	private boolean leida;
	/**
	 * Unlike leida, nothing in this class links favourites to reading state; both flags are set
	 * independently.
	 */
	private boolean favorita;

	public Noticia() {
		noticiaId=0;
		canalId=0;
		titulo="";
		link="";
		descripcion="";
		autor="";
		fecha="";
		leida=false;
		favorita=false;
	}

	public long getNoticiaId() {
		return noticiaId;
	}
	public void setNoticiaId(long noticiaId) {
		this.noticiaId = noticiaId;
	}
	public long getCanalId() {
		return canalId;
	}
	public void setCanalId(long canalId) {
		this.canalId = canalId;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public String getAutor() {
		return autor;
	}
	public void setAutor(String autor) {
		this.autor = autor;
	}
	public String getFecha() {
		return fecha;
	}
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	public boolean getLeida() {
		return leida;
	}
	public void setLeida(boolean leida) {
		this.leida = leida;
	}
	public boolean getFavorita() {
		return favorita;
	}
	public void setFavorita(boolean favorita) {
		this.favorita = favorita;
	}
}
