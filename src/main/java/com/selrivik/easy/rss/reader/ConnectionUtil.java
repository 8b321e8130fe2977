package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*Clase de utilidad para comprobar la conexion a internet*/
public class ConnectionUtil {

	/**
	 * CONNECTION_NONE without a connected network, CONNECTION_MOBILE on a mobile network while
	 * pref_wifiOnly is set, CONNECTION_OK otherwise.
	 */
	public static int tipoConexion(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return Constants.CONNECTION_NONE;
		}
		SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && prefs.getBoolean("pref_wifiOnly", false)) {
			return Constants.CONNECTION_MOBILE;
		}
		return Constants.CONNECTION_OK;
	}

	/*Solo se descarga con CONNECTION_OK*/
	public static boolean hayConexion(Context context) {
		return tipoConexion(context) == Constants.CONNECTION_OK;
	}
}
