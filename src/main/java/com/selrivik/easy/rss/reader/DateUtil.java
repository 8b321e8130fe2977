package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are stored as "yyyy-MM-dd HH:mm:ss" strings in UTC, so comparing the strings orders them
 * in time.
 */
public class DateUtil {
	private static final String TAG = "DateUtil";
	private static final String SQLITE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String dateToSqliteDateString(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(SQLITE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/*Devuelve la fecha 0 (epoch) si la cadena es null o no se puede leer*/
	public static Date parseDateString(String fecha) {
		SimpleDateFormat sdf = new SimpleDateFormat(SQLITE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(fecha);
		} catch (Exception e) {
			MyLog.v(TAG, "Fecha no valida " + fecha);
			return new Date(0);
		}
	}

	/*Fecha de RSS (pubDate), p.ej. "Tue, 15 Dec 2026 10:00:00 GMT"; null si no se puede leer*/
	public static Date parseRfc822DateString(String fecha) {
		return parse(fecha.trim(), "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z");
	}

	/*Fecha de Atom y dc:date, p.ej. "2026-12-15T10:00:00.5+01:00"; null si no se puede leer*/
	public static Date parseIso8601DateString(String fecha) {
		String s = fecha.trim().replaceAll("\\.\\d+", "").replaceAll("Z$", "+0000")
				.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		return parse(s, "yyyy-MM-dd'T'HH:mm:ssZ");
	}

	private static Date parse(String fecha, String... formatos) {
		for (String formato : formatos) {
			try {
				return new SimpleDateFormat(formato, Locale.ENGLISH).parse(fecha);
			} catch (ParseException e) {
				MyLog.v(TAG, "Fecha " + fecha + " no es " + formato);
			}
		}
		return null;
	}

	/*Las noticias anteriores a esta fecha se borran: ahora menos pref_cacheDays dias*/
	public static Date fechaBorrar(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);
		long dias = Long.parseLong(prefs.getString("pref_cacheDays", "7"));
		return new Date(System.currentTimeMillis() - dias * 24 * 60 * 60000L);
	}
}
