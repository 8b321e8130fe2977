package com.selrivik.easy.rss.reader;

/*Constantes de la app*/
public class Constants {
	// Tipos de conexion que devuelve ConnectionUtil.tipoConexion
	public static final int CONNECTION_NONE = 0;
	public static final int CONNECTION_OK = 1;
	public static final int CONNECTION_MOBILE = 2;
}
