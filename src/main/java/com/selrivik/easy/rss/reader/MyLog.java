/*
 * Thin logging wrapper: each method passes its tag, its message and, where given, its throwable
 * unchanged to the android.util.Log method of the same level.
 */
package com.selrivik.easy.rss.reader;

import android.util.Log;

/*Registro de la app: pasa cada mensaje a android.util.Log*/
public class MyLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
