/*
 * Background job that deletes stored news dated before DateUtil.fechaBorrar. The cutoff is passed
 * to deleteNoticiaByDate as a UTC "yyyy-MM-dd HH:mm:ss" string, the number of deleted rows is
 * logged, and then the helper is released.
 */
package com.selrivik.easy.rss.reader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Deletes the news older than the cutoff (favourites too only with pref_cacheDeleteBookmarks).
 */
public class DBMaintenanceService extends IntentService {
	private final String TAG = "DBMaintenanceService";

	public DBMaintenanceService() {
		super("DBMaintenanceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		DBHelper db = new DBHelper(context);
		try {
			int borradas = db.deleteNoticiaByDate(DateUtil.dateToSqliteDateString(DateUtil.fechaBorrar(context)));
			MyLog.i(TAG, "Noticias borradas " + borradas);
		} finally {
			// The finally block releases the helper even when the delete throws.
			db.cleanup();
		}
	}
}
