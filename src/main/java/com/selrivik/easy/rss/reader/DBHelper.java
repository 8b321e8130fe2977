/*
 * Stores feed channels and their articles in an on-device SQLite database, turning Canal and
 * Noticia objects into rows and back. A static flag guarded by a shared monitor lets one instance
 * at a time hold the database. The constructor waits for the flag, takes it and opens a writable
 * connection through the nested SQLiteOpenHelper subclass. cleanup() closes that connection,
 * clears the flag and wakes waiters, so callers must pair the two. Between them, every insert,
 * update, delete and query runs on that one connection, and the nested helper builds the schema
 * and a seeded channel on first open.
 */
package com.selrivik.easy.rss.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

public class DBHelper {

	/**
	 * Passed as the message argument to MyLog in the catch blocks, while TAG is the log tag
	 * itself.
	 */
	private static final String CLASSNAME = DBHelper.class.getSimpleName();

	private static final String TAG = "DBHelper";

	public static final String NOMBRE_DB = "db_rss";
	public static final String TABLA_ARTICULOS = "articulos";
	public static final String TABLA_CANALES = "canales";

	public static final int READ_WRITE = 0;
	public static final int READ_ONLY = 1;

	// Indica la version interna de la base de datos
	public static final int DB_VERSION = 31;

	/**
	 * getCanal and getAllCanales read these columns by position 0 to 8, so reordering or inserting
	 * a name here shifts every getter that follows.
	 */
	private static final String[] COLS_CANALES = { "_id", "titulo", "url",
			"link", "descripcion", "imagen_url", "no_leidos", "imagen",
			"ultimaNoticia" };

	/**
	 * The article readers use positions 0 to 8 of this array, so its order must match the
	 * getLong/getString/getInt calls in every query method.
	 */
	private static final String[] COLS_ARTICULOS = { "_id", "canal", "titulo",
			"link", "descripcion", "autor", "fecha", "leido", "favorito" };

	/**
	 * Static and replaced by each constructor, so it always refers to the helper of the most
	 * recently constructed instance.
	 */
	private static DBOpenHelper dbOpenHelper = null;
	private Context context;
	/**
	 * Set to null by cleanup(), so calling any data method on the same instance afterwards throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	/**
	 * Shared by all instances: true from the moment a constructor takes the database until the
	 * holder calls cleanup().
	 */
	private static boolean dbOpen = false;
	private static Object monitor = new Object();

	// Constructor
	public DBHelper(Context context) {
		// Almacena el contexto pasado para su uso posterior
		// por las distintas funciones de la clase.
		this.context = context;
		// Sincroniza el acceso a dbOpen para evitar multiples accesos
		// a la base de datos desde distintos threads al mismo tiempo
		synchronized (monitor) {
			// Only one DBHelper at a time may hold the database; later constructors block here
			// until the holder calls cleanup(), so every instance must be cleaned up or the next
			// one waits forever. An interrupt does not end the wait; the flag is set again after it.
			boolean interrumpido = false;
			// A loop rather than an if because notifyAll wakes every waiter; only the first to
			// reacquire the monitor sees false, and the rest must check again and keep waiting.
			while (dbOpen) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					MyLog.e(TAG, "Interrupted exception open DB");
					e.printStackTrace();
					interrumpido = true;
				}
			}
			if (interrumpido) {
				Thread.currentThread().interrupt();
			}
			// Establece que se abre en este momento.
			dbOpen = true;
		}
		// Opening happens outside the synchronized block, but other constructors stay blocked
		// because dbOpen is already true.
		dbOpenHelper = new DBOpenHelper(context);
		// On first run this triggers onCreate; when the stored version is lower than DB_VERSION it
		// triggers onUpgrade before returning.
		db = dbOpenHelper.getWritableDatabase();

	}

	/**
	 * Can be called more than once: a second call finds db already null and only clears the flag
	 * and notifies again.
	 */
	public void cleanup() {
		// Sincroniza el acceso a dbOpen para evitar multiples accesos a
		// la base de datos desde distintos threads.
		synchronized (monitor) {
			// Asegúrate de que la base de datos ha sido cerrada.
			if (db != null) {
				db.close();
				db = null;
			}
			// Indica que se ha cerrado la base de datos.
			dbOpen = false;
			// Notifica a cualquier thread que está esperando que la
			// Base de datos ha sido cerrada.
			monitor.notifyAll();
		}
	}

	// Inserta nueva noticia
	public void insertNoticia(Noticia noticia) {
		// No _id is put, so SQLite assigns the next autoincrement key; the row id that insert
		// returns is discarded.
		ContentValues values = new ContentValues();

		values.put("canal", noticia.getCanalId());
		values.put("titulo", noticia.getTitulo());
		values.put("link", noticia.getLink());
		values.put("descripcion", noticia.getDescripcion());
		values.put("autor", noticia.getAutor());
		values.put("fecha", noticia.getFecha());
		// Booleans are stored as 1 or 0, which the readers turn back into booleans with
		// getInt(...) == 1.
		values.put("leido", noticia.getLeida());
		values.put("favorito", noticia.getFavorita());

		db.insert(TABLA_ARTICULOS, null, values);
	}

	/**
	 * Matches the row by _id and rewrites every column, including canal, from the given object.
	 */
	public void updateNoticia(Noticia noticia) {
		ContentValues values = new ContentValues();

		values.put("canal", noticia.getCanalId());
		values.put("titulo", noticia.getTitulo());
		values.put("link", noticia.getLink());
		values.put("descripcion", noticia.getDescripcion());
		values.put("autor", noticia.getAutor());
		values.put("fecha", noticia.getFecha());
		values.put("leido", noticia.getLeida());
		values.put("favorito", noticia.getFavorita());

		db.update(TABLA_ARTICULOS, values, "_id=" + noticia.getNoticiaId(),
				null);
	}

	/**
	 * Refreshes an article already stored under the same link, but only rows whose fecha is
	 * strictly older than the incoming one; a row with an equal fecha is left as it is.
	 */
	public void updateNoticiaByLink(Noticia noticia) {
		ContentValues values = new ContentValues();

		values.put("titulo", noticia.getTitulo());
		values.put("descripcion", noticia.getDescripcion());
		values.put("autor", noticia.getAutor());
		values.put("fecha", noticia.getFecha());
		// Forced to 0 so a refreshed article shows as unread again, whatever the object holds.
		values.put("leido", 0);
		values.put("favorito", noticia.getFavorita());

		// fecha is TEXT, so the comparison is textual and only orders correctly when dates are
		// written in a sortable form such as the one DateUtil produces; no canal filter is
		// applied, so matching rows in every channel are updated.
		db.update(TABLA_ARTICULOS, values, "link= ? AND fecha< ?",
				new String[] { String.valueOf(noticia.getLink()),
						String.valueOf(noticia.getFecha()) });
	}

	// Inserta nuevo canal
	public long insertCanal(Canal canal) {
		ContentValues values = new ContentValues();

		values.put("titulo", canal.getNombreCanal());
		values.put("url", canal.getUrlCanal());
		values.put("link", canal.getLink());
		values.put("descripcion", canal.getDescripcion());
		values.put("imagen_url", canal.getLinkImagen());
		values.put("no_leidos", canal.getNoLeidos());
		values.put("imagen", canal.getImagenInByte());
		values.put("ultimaNoticia", canal.getUltimaNoticia());

		return db.insert(TABLA_CANALES, null, values);
	}

	public void updateCanal(Canal canal) {
		ContentValues values = new ContentValues();

		values.put("titulo", canal.getNombreCanal());
		values.put("url", canal.getUrlCanal());
		values.put("link", canal.getLink());
		values.put("descripcion", canal.getDescripcion());
		values.put("imagen_url", canal.getLinkImagen());
		values.put("no_leidos", canal.getNoLeidos());
		values.put("imagen", canal.getImagenInByte());
		values.put("ultimaNoticia", canal.getUltimaNoticia());

		db.update(TABLA_CANALES, values, "_id=" + canal.getCanalId(), null);
	}

	public void deleteNoticia(long id) {
		db.delete(TABLA_ARTICULOS, "_id=" + id, null);
	}

	/**
	 * Deletes articles with fecha textually earlier than the given string and returns how many
	 * rows went.
	 */
	public int deleteNoticiaByDate(String fecha) {
		int noticiasBorradas;
		// Leemos las shared preferences
		SharedPreferences pref = context.getSharedPreferences(
				"com.selrivik.easy.rss.reader_preferences",
				Context.MODE_PRIVATE);
		// Read from the app's default preferences file; when the key is absent the default false
		// keeps bookmarked articles out of the deletion.
		boolean eliminarFavoritas = pref.getBoolean(
				"pref_cacheDeleteBookmarks", false);

		if (eliminarFavoritas == true) {
			noticiasBorradas = db.delete(TABLA_ARTICULOS, "fecha < ?",
					new String[] { String.valueOf(fecha) });
		} else {
			noticiasBorradas = db.delete(TABLA_ARTICULOS,
					"fecha < ? AND favorito = 0",
					new String[] { String.valueOf(fecha) });
		}
		return noticiasBorradas;
	}

	/**
	 * The channel's articles are deleted as well, by their canal column, so none stay pointing at
	 * a removed channel.
	 */
	public void deleteCanal(long id) {
		db.delete(TABLA_CANALES, "_id=" + id, null);
		db.delete(TABLA_ARTICULOS, "canal=" + id, null);
	}

	/**
	 * The leido=0 filter limits the write to rows that are still unread; the stored no_leidos
	 * counts in the channel table are not touched.
	 */
	public void markAllRead() {
		ContentValues values = new ContentValues();

		values.put("leido", 1);

		db.update(TABLA_ARTICULOS, values, "leido=0", null);

	}

	public void markAllRead(long canalId) {
		ContentValues values = new ContentValues();
		values.put("leido", 1);
		db.update(TABLA_ARTICULOS, values, "canal=" + canalId + " AND leido=0",
				null);

	}

	/**
	 * Returns null when no row has this id or when the query throws SQLException, which is only
	 * logged.
	 */
	public Canal getCanal(long id) {
		Canal canal = null;
		Cursor c = null;

		try {
			// The id is quoted, but SQLite's type affinity still compares it numerically against
			// the INTEGER _id column.
			c = db.query(true, TABLA_CANALES, COLS_CANALES, "_id = '" + id
					+ "'", null, null, null, null, null);

			int numReg = (c.getCount());
			if (numReg > 0) {
				c.moveToFirst();
				canal = new Canal();

				canal.setCanalId(c.getLong(0));
				canal.setNombreCanal(c.getString(1));
				canal.setUrlCanal(c.getString(2));
				canal.setLink(c.getString(3));
				canal.setDescripcion(c.getString(4));
				canal.setLinkImagen(c.getString(5));
				canal.setNoLeidos(c.getInt(6));
				canal.setImagenInByte(c.getBlob(7));
				canal.setUltimaNoticia(c.getString(8));
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return canal;
	}

	/**
	 * Any stored leido or favorito value other than 1 reads back as false.
	 */
	public Noticia getNoticia(long id) {
		Noticia noticia = null;
		Cursor c = null;

		try {
			c = db.query(true, TABLA_ARTICULOS, COLS_ARTICULOS, "_id = '" + id
					+ "'", null, null, null, null, null);

			int numReg = (c.getCount());
			if (numReg > 0) {

				c.moveToFirst();
				noticia = new Noticia();

				noticia.setNoticiaId(c.getLong(0));
				noticia.setCanalId(c.getLong(1));
				noticia.setTitulo(c.getString(2));
				noticia.setLink(c.getString(3));
				noticia.setDescripcion(c.getString(4));
				noticia.setAutor(c.getString(5));
				noticia.setFecha(c.getString(6));
				noticia.setLeida(c.getInt(7) == 1);
				noticia.setFavorita(c.getInt(8) == 1);
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return noticia;
	}

	/**
	 * Returns every article of the channel, newest first by textual fecha order, or an empty list
	 * when there are none.
	 */
	public ArrayList<Noticia> getNoticiasCanal(long canalId) {
		Cursor c = null;

		ArrayList<Noticia> arrayNoticias = new ArrayList<Noticia>();

		try {
			c = db.query(true, TABLA_ARTICULOS, COLS_ARTICULOS, "canal = '"
					+ canalId + "'", null, null, null, "fecha desc", null);

			int numReg = c.getCount();
			// The result of moveToFirst is ignored; with zero rows numReg is 0 and the loop never
			// reads the cursor.
			c.moveToFirst();

			for (int i = 0; i < numReg; i++) {
				Noticia noticia = new Noticia();

				noticia.setNoticiaId(c.getLong(0));
				noticia.setCanalId(c.getLong(1));
				noticia.setTitulo(c.getString(2));
				noticia.setLink(c.getString(3));
				noticia.setDescripcion(c.getString(4));
				noticia.setAutor(c.getString(5));
				noticia.setFecha(c.getString(6));
				noticia.setLeida(c.getInt(7) == 1);
				noticia.setFavorita(c.getInt(8) == 1);

				arrayNoticias.add(noticia);
				c.moveToNext();
			}

		} catch (SQLException e) {
			// After an error the list holds whatever rows were read before it and is still
			// returned.
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return arrayNoticias;
	}

	/**
	 * Returns one page of a channel's articles, newest first, optionally limited to unread and/or
	 * bookmarked ones.
	 */
	public ArrayList<Noticia> getNoticiasCanal(long canalId, int offset,
			int limit, boolean verSoloNoLeidos, boolean verSoloFavoritos) {
		Cursor c = null;

		ArrayList<Noticia> arrayNoticias = new ArrayList<Noticia>();
		// Uses SQLite's "offset,count" LIMIT form: offset 20 and limit 10 give "20,10", which
		// skips 20 rows and returns the next 10.
		String restriccionLimites = String.valueOf(offset) + ","
				+ String.valueOf(limit);

		String lNoLeidos = "";
		String lFavoritos = "";

		// Each filter is appended with AND after the channel test, so with both flags set only
		// unread bookmarked articles match.
		if (verSoloNoLeidos == true) {
			lNoLeidos = " AND leido = 0 ";
		}

		if (verSoloFavoritos == true) {
			lFavoritos = " AND favorito = 1 ";
		}

		try {
			c = db.query(true, TABLA_ARTICULOS, COLS_ARTICULOS, "canal = '"
					+ canalId + "'" + lNoLeidos + lFavoritos, null, null, null,
					"fecha desc", restriccionLimites);

			int numReg = c.getCount();
			c.moveToFirst();

			for (int i = 0; i < numReg; i++) {

				Noticia noticia = new Noticia();

				noticia.setNoticiaId(c.getLong(0));
				noticia.setCanalId(c.getLong(1));
				noticia.setTitulo(c.getString(2));
				noticia.setLink(c.getString(3));
				noticia.setDescripcion(c.getString(4));
				noticia.setAutor(c.getString(5));
				noticia.setFecha(c.getString(6));
				noticia.setLeida(c.getInt(7) == 1);
				noticia.setFavorita(c.getInt(8) == 1);

				arrayNoticias.add(noticia);
				c.moveToNext();
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return arrayNoticias;
	}

	/**
	 * Loads the whole article table into memory, newest first.
	 */
	public ArrayList<Noticia> getAllNoticias() {
		Cursor c = null;
		ArrayList<Noticia> arrayNoticias = new ArrayList<Noticia>();

		try {
			c = db.query(true, TABLA_ARTICULOS, COLS_ARTICULOS, null, null,
					null, null, "fecha desc", null);

			int numReg = c.getCount();
			c.moveToFirst();

			for (int i = 0; i < numReg; i++) {

				Noticia noticia = new Noticia();

				noticia.setNoticiaId(c.getLong(0));
				noticia.setCanalId(c.getLong(1));
				noticia.setTitulo(c.getString(2));
				noticia.setLink(c.getString(3));
				noticia.setDescripcion(c.getString(4));
				noticia.setAutor(c.getString(5));
				noticia.setFecha(c.getString(6));
				noticia.setLeida(c.getInt(7) == 1);
				noticia.setFavorita(c.getInt(8) == 1);

				arrayNoticias.add(noticia);
				c.moveToNext();
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return arrayNoticias;
	}

	public ArrayList<Noticia> getAllNoticias(int offset, int limit,
			boolean verSoloNoLeidas, boolean verSoloFavoritos) {
		Cursor c = null;
		String restriccionLimites = String.valueOf(offset) + ","
				+ String.valueOf(limit);

		ArrayList<Noticia> arrayNoticias = new ArrayList<Noticia>();
		// Stays null when both flags are false, which selects every row.
		String selection = null;

		// Encargarse de las restricciones de tipos de noticias
		if (verSoloNoLeidas == true) {
			// Only unread gives "leido = 0 ", unread plus bookmarked gives "leido = 0 AND favorito
			// = 1", and only bookmarked gives "favorito = 1".
			selection = "leido = 0 ";
			if (verSoloFavoritos == true) {
				selection = "leido = 0 AND favorito = 1";
			}

		} else {
			if (verSoloFavoritos == true) {
				selection = "favorito = 1";
			}
		}

		try {
			c = db.query(true, TABLA_ARTICULOS, COLS_ARTICULOS, selection,
					null, null, null, "fecha desc", restriccionLimites);

			int numReg = c.getCount();
			c.moveToFirst();

			for (int i = 0; i < numReg; i++) {
				Noticia noticia = new Noticia();

				noticia.setNoticiaId(c.getLong(0));
				noticia.setCanalId(c.getLong(1));
				noticia.setTitulo(c.getString(2));
				noticia.setLink(c.getString(3));
				noticia.setDescripcion(c.getString(4));
				noticia.setAutor(c.getString(5));
				noticia.setFecha(c.getString(6));
				noticia.setLeida(c.getInt(7) == 1);
				noticia.setFavorita(c.getInt(8) == 1);

				arrayNoticias.add(noticia);
				c.moveToNext();
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return arrayNoticias;
	}

	/**
	 * Has no ORDER BY, so channels come back in whatever order SQLite returns them.
	 */
	public ArrayList<Canal> getAllCanales() {
		Cursor c = null;
		ArrayList<Canal> arrayCanales = new ArrayList<Canal>();

		try {
			c = db.query(true, TABLA_CANALES, COLS_CANALES, null, null, null,
					null, null, null);

			int numReg = c.getCount();
			c.moveToFirst();

			for (int i = 0; i < numReg; i++) {

				Canal canal = new Canal();

				canal.setCanalId(c.getLong(0));
				canal.setNombreCanal(c.getString(1));
				MyLog.i(TAG, "Canal " + canal.getNombreCanal());
				canal.setUrlCanal(c.getString(2));
				canal.setLink(c.getString(3));
				canal.setDescripcion(c.getString(4));
				canal.setLinkImagen(c.getString(5));
				canal.setNoLeidos(c.getInt(6));
				canal.setImagenInByte(c.getBlob(7));
				canal.setUltimaNoticia(c.getString(8));

				arrayCanales.add(canal);
				c.moveToNext();
			}
		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return arrayCanales;
	}

	/**
	 * Loads every article and compares titles only; the links are logged but take no part in the
	 * decision.
	 */
	public boolean existeNoticiaBD(Noticia noticia) {
		boolean existe = false;

		ArrayList<Noticia> noticiasBD = getAllNoticias();

		// Stops at the first match, so the cost grows with the size of the whole article table.
		for (int cont = 0; (cont < noticiasBD.size()) && (existe != true); cont++) {
			MyLog.i(TAG, "Comprobando |" + noticia.getTitulo() + "| |"
					+ noticiasBD.get(cont).getTitulo() + "|\n" + "|"
					+ noticia.getLink() + "| |" + noticiasBD.get(cont).getLink()
					+ "|");
			// TextUtils.equals treats two null titles as equal, so an untitled article matches any
			// stored untitled one.
			if (TextUtils.equals(noticia.getTitulo(), noticiasBD.get(cont).getTitulo())) {
				existe = true;
				MyLog.i(TAG, "existeNoticiaBD " + noticia.getTitulo() + " "
						+ noticiasBD.get(cont).getTitulo());
			}
		}

		if (existe == true) {
			MyLog.i(TAG, "existeNoticiaBD = true");
		} else {
			MyLog.i(TAG, "existeNoticiaBD = false");
		}

		return existe;
	}

	/**
	 * Counts unread rows directly in the article table rather than reading the channel's no_leidos
	 * column; returns 0 on error.
	 */
	public int noLeidasCanal(Canal canal) {
		int noLeidas = 0;

		String query = "select count() from articulos where canal = "
				+ canal.getCanalId() + " and leido=0";
		Cursor c = null;

		try {
			c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				noLeidas = c.getInt(0);
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return noLeidas;
	}

	/**
	 * Counts every article of the channel, read or not; returns 0 when the query fails.
	 */
	public int totalNoticias(Canal canal) {
		int totalNoticias = 0;

		String query = "select count() from articulos where canal = "
				+ canal.getCanalId();
		Cursor c = null;

		try {
			c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				totalNoticias = c.getInt(0);
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}

		return totalNoticias;
	}

	/**
	 * Reuses the paged query with offset 0 and limit 1, which yields the newest article by fecha.
	 */
	public String getUltimaFechaCanal(Canal canal) {
		// Obtenemos la última noticia del canal en la base de datos
		ArrayList<Noticia> listaNoticias = getNoticiasCanal(canal.getCanalId(),
				0, 1, false, false);
		// The epoch in DateUtil's format is returned for a channel with no articles, so any real
		// article date compares as newer.
		Date ultima = new Date(0);
		String ultimaString = DateUtil.dateToSqliteDateString(ultima);
		if (listaNoticias.isEmpty() == false) {
			ultimaString = listaNoticias.get(0).getFecha();
			MyLog.i(TAG, "Ultima " + ultimaString);
		}
		return ultimaString;
	}

	/**
	 * Checks if the link of a post is already in the database.
	 * 
	 * @param canalId
	 *            id of the channel
	 * @param link
	 *            link of the post
	 * @return true if link were found, false otherwise.
	 */
	public boolean isLinkInChannel(long canalId, String link) {

		boolean existe = false;
		// The link is bound as a parameter; String.valueOf turns a null link into the text "null",
		// which is then searched for literally.
		String query = "select count(link) from articulos where canal = "
				+ canalId + " and link= ?";
		int numLinks = 0;
		Cursor c = null;

		try {
			c = db.rawQuery(query, new String[] { String.valueOf(link) });
			if (c.moveToFirst()) {
				numLinks = c.getInt(0);
			}

		} catch (SQLException e) {
			MyLog.v(TAG, CLASSNAME, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		MyLog.i(TAG, "Num links existentes " + numLinks);

		// count(link) counts only non-null links, so a match means at least one stored article of
		// this channel has the same link.
		if (numLinks > 0) {
			existe = true;
		}

		return existe;
	}

	/**
	 * Builds and upgrades the schema; SQLiteOpenHelper calls onCreate or onUpgrade from
	 * getWritableDatabase according to the stored version.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		// Sentencias Creacion DB
		// Tabla Artículos
		private static final String DB_CREATE_ARTICULOS = "CREATE TABLE "
				+ TABLA_ARTICULOS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "canal INTEGER NOT NULL," + "titulo TEXT," + "link TEXT,"
				+ "descripcion TEXT," + "autor TEXT," + "fecha TEXT,"
				+ "leido INTEGER DEFAULT (0)," + "favorito INTEGER DEFAULT (0) "
				+ ");";

		private static final String DB_CREATE_ART_INDEX = "CREATE UNIQUE INDEX idx_articulo on "
				+ TABLA_ARTICULOS + " (_id ASC);";

		/**
		 * Not unique, so the same link may appear in several rows or channels; it serves the link
		 * lookups in updateNoticiaByLink and isLinkInChannel.
		 */
		private static final String DB_CREATE_LINK_INDEX = "CREATE INDEX idx_links on "
				+ TABLA_ARTICULOS + " (link ASC);";

		// Tabla Canales
		private static final String DB_CREATE_CANALES = "CREATE TABLE "
				+ TABLA_CANALES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "titulo TEXT,"
				+ "url TEXT," + "link TEXT," + "descripcion TEXT,"
				+ "imagen_url TEXT," + "no_leidos INTEGER," + "imagen BLOB,"
				+ "ultimaNoticia TEXT" + ");";

		private static final String DB_CREATE_CANALES_INDEX = "CREATE UNIQUE INDEX idx_canales on "
				+ TABLA_CANALES + " (_id ASC);";

		// Tabla Metadata
		private static final String DB_CREATE_METADATA = "CREATE TABLE "
				+ "android_metadata" + " (" + "locale TEXT DEFAULT 'en_US')";

		/**
		 * Seeds a channel with explicit _id 1; AUTOINCREMENT then continues above it, so the first
		 * insertCanal gets 2.
		 */
		private static final String DB_INSERT_DATA1 = "INSERT INTO "
				+ TABLA_CANALES
				+ " VALUES(1,'World News Headlines - Yahoo! News','"
				+ "http://news.yahoo.com/rss/world','http://news.yahoo.com/world/','"
				+ "Get the latest world news headlines from Yahoo! News. Find breaking "
				+ "world news, including analysis and opinion on top world stories.',"
				+ "'http://l.yimg.com/a/i/us/nws/th/main_142c.gif',0,NULL,NULL);";

		private static final String DB_INSERT_DATA2 = " INSERT INTO "
				+ TABLA_CANALES
				+ " VALUES(2,'El Mundo Today','"
				+ "http://www.elmundotoday.com/feed/','http://www.elmundotoday.com','"
				+ "la actualidad del ma\u00f1ana',NULL,0,NULL,NULL);";

		private static final String DB_INSERT_DATA3 = " INSERT INTO "
				+ TABLA_CANALES
				+ " VALUES(3,'The Sydney Morning Herald News Headlines','"
				+ "http://rss.feedsportal.com/c/34697/fe.ed/feeds.smh.com.au/rssheadlines/top.xml',"
				+ "'http://www.smh.com.au/','"
				+ "The top News headlines from The Sydney Morning Herald. "
				+ "For all the news, visit http://www.smh.com.au.',"
				+ "'http://images.smh.com.au/2012/06/12/3368669/logo-rss-smh.png',0,NULL,NULL);";

		/**
		 * Writes the locale row into the android_metadata table that the framework creates when it
		 * opens the database.
		 */
		private static final String DB_INSERT_DATA4 = "INSERT INTO "
				+ "android_metadata" + " VALUES ('en_US')";

		/**
		 * Name and version go to the framework, which compares the version with the one stored in
		 * the file to choose between onCreate and onUpgrade.
		 */
		public DBOpenHelper(Context context) {
			super(context, NOMBRE_DB, null, DB_VERSION);
		}

		/**
		 * Each table is created before its indexes, and channels before the seed row that goes
		 * into them; on SQLException the error is logged and the remaining statements are skipped.
		 */
		public void onCreate(SQLiteDatabase db) {

			try {
				db.execSQL(DB_CREATE_ARTICULOS);
				db.execSQL(DB_CREATE_ART_INDEX);
				db.execSQL(DB_CREATE_LINK_INDEX);
				db.execSQL(DB_CREATE_CANALES);
				db.execSQL(DB_CREATE_CANALES_INDEX);
				db.execSQL(DB_INSERT_DATA1);

				db.execSQL(DB_INSERT_DATA4);
				MyLog.i(TAG, "BD creada, version " + DB_VERSION);
			} catch (SQLException e) {
				MyLog.e("ProviderWidgets", CLASSNAME, e);
			}
		}

		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Runs for any older stored version and only rebuilds the link index, so existing rows are
		 * kept; dropping first lets the CREATE succeed even when an index of that name exists.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Se elimina el antiguo indice sobre link y se crea uno no unique
			db.execSQL("DROP INDEX IF EXISTS idx_links");
			db.execSQL(DB_CREATE_LINK_INDEX);

		}
	}

}
