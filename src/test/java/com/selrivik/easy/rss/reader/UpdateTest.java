/*
 * Runs the background update chain end to end. The alarm broadcast starts ReaderService, which
 * fetches feeds served locally by Feeds and stores news and the logo. DBMaintenanceService then
 * removes expired news. Started services do not run on their own here, so ejecutar takes each
 * started intent in order, checks its class and runs it. Every helper opens its own DBHelper and
 * releases it in finally, and the last test shows that a second helper blocks until the first one
 * calls cleanup.
 */
package com.selrivik.easy.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);

	@Test
	public void alarmUpdatesChannelsThenMaintenanceDeletesOldNews() throws Exception {
		// The item ages are 1, 2 and 240 hours. "Edited" reuses the link of a stored item, so it
		// should update that item rather than add a new one.
		String feed = Feeds.serve("/update.xml", "application/rss+xml", Feeds.rss("Update", Feeds.logo(),
				Feeds.item("Fresh", "http://example.org/1", Feeds.rfc822(1), "")
				+ Feeds.item("Edited", "http://example.org/2", Feeds.rfc822(2), "")
				+ Feeds.item("Too old", "http://example.org/5", Feeds.rfc822(24 * 10), "")));
		long id = canal(feed, Feeds.url("/logo.png"));
		// Stored items are twenty days old, and only the one marked favourite should outlive
		// maintenance.
		noticia(id, "Edited before", "http://example.org/2", false);
		noticia(id, "Old", "http://example.org/3", false);
		noticia(id, "Old favourite", "http://example.org/4", true);
		// A stored address that is no URL gets none of the news of the channel before it
		canal("desconocido", "");

		// The broadcast is queued and reaches the receiver only when the main looper is idled, and
		// that receiver starts ReaderService.
		context.sendBroadcast(new Intent(ReaderBootstrap.ALARM_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ejecutar(ReaderService.class);

		// The ten-day-old item is not stored, and "Edited before" now carries the title "Edited".
		assertEquals("[Fresh, Edited, Old, Old favourite]", titulos().toString());
		DBHelper db = new DBHelper(context);
		try {
			assertNotNull(db.getCanal(id).getImagenInByte());
		} finally {
			db.cleanup();
		}
		// The logo download records the current day as yyyyMMdd.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getString("timeStampLogo", ""));

		// Maintenance deletes the twenty-day-old non-favourite "Old".
		ejecutar(DBMaintenanceService.class);
		assertEquals("[Fresh, Edited, Old favourite]", titulos().toString());
	}

	@Test
	public void manualModeClearsTheAlarmAndDownloadsNothing() throws Exception {
		long id = canal(Feeds.serve("/manual.xml", "application/rss+xml", Feeds.rss("Manual", "", Feeds.item("Fresh", "http://example.org/1", Feeds.rfc822(1), ""))), "");
		// The alarm is set first, so its removal by manual mode can be observed.
		ReaderBootstrap.setAlarm(context);
		prefs.edit().putString("pref_syncMode", "manual").commit();
		// The request counter is reset so that only this run's fetches count.
		Feeds.peticiones = 0;

		Robolectric.buildIntentService(ReaderService.class, new Intent(context, ReaderService.class)).create().handleIntent();

		assertEquals(0, Feeds.peticiones);
		assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void interruptedThreadWaitsForTheDatabase() throws Exception {
		DBHelper db = new DBHelper(context);
		Thread hilo = new Thread(() -> {
			Thread.currentThread().interrupt();
			new DBHelper(context).cleanup();
		});
		hilo.start();
		hilo.join(500);
		assertTrue(hilo.isAlive());
		// Releasing the first helper lets the waiting thread finish.
		db.cleanup();
		hilo.join(10000);
		assertFalse(hilo.isAlive());
	}

	/* Runs the next started service as Android would, after checking that it is the expected one */
	private void ejecutar(Class<? extends IntentService> clase) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(clase, intent).create().handleIntent();
	}

	/* A channel named Update; the one the database starts with is deleted, as its address is not on this machine */
	private long canal(String url, String logo) {
		DBHelper db = new DBHelper(context);
		try {
			// Channel id 1 is the one the database starts with.
			db.deleteCanal(1);
			Canal canal = new Canal();
			canal.setNombreCanal("Update");
			canal.setUrlCanal(url);
			canal.setLinkImagen(logo);
			canal.setUltimaNoticia(null);
			return db.insertCanal(canal);
		} finally {
			db.cleanup();
		}
	}

	/* A news item twenty days old */
	private void noticia(long canalId, String titulo, String link, boolean favorita) {
		DBHelper db = new DBHelper(context);
		try {
			Noticia n = new Noticia();
			n.setCanalId(canalId);
			n.setTitulo(titulo);
			n.setLink(link);
			n.setFecha(DateUtil.dateToSqliteDateString(Feeds.antes(24 * 20)));
			n.setFavorita(favorita);
			db.insertNoticia(n);
		} finally {
			db.cleanup();
		}
	}

	private List<String> titulos() {
		List<String> titulos = new ArrayList<String>();
		DBHelper db = new DBHelper(context);
		try {
			for (Noticia n : db.getAllNoticias()) {
				titulos.add(n.getTitulo());
			}
		} finally {
			db.cleanup();
		}
		return titulos;
	}
}
