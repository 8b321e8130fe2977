/*
 * Drives the app's screens under Robolectric and checks them through their views, menus, shadows
 * and the database. Each test seeds data with canalConNoticias, which writes through DBHelper and
 * releases it with cleanup, and only then builds the activity, so the screen reads that data
 * during setup. The helpers fila and texto read a list row back through its adapter. The helpers
 * tocar and hablado play the part of the text-to-speech data check and the engine start-up. Alarms
 * are read back from the shadow AlarmManager after preference changes.
 */
package com.selrivik.easy.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The file name is the package name plus _preferences, which is the name Android gives default
	 * shared preferences, so values committed here are the ones the screens see.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE);

	@Test
	public void launcherOpensTheChosenScreenAndSetsTheAlarm() {
		// With no stored preferences, the launcher forwards to the channel list, finishes itself
		// and schedules a repeating alarm of 10 × 60000 = 600000 ms.
		Activity main = launch();
		assertEquals(ListChannels.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(10 * 60000L, alarmas().getNextScheduledAlarm().getIntervalMs());

		// Choosing the news view and manual sync changes the forwarded screen, and also leaves no
		// alarm scheduled.
		prefs.edit().putString("pref_mainView", "news").putString("pref_syncMode", "manual").commit();
		main = launch();
		assertEquals(ListNewsAllChannels.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alarmas().getScheduledAlarms().isEmpty());
	}

	@Test
	public void channelListShowsCountsAndLogoFallbackAndMenuOpensScreens() {
		// The first title is stored read and the second unread, so the row counts unread/total as
		// (1/2).
		long id = canalConNoticias("Local news", "Old", "New");
		ListChannels activity = Robolectric.buildActivity(ListChannels.class).setup().get();
		// Position 1 is used because position 0 holds the channel the database starts with.
		View fila = fila(activity, 1);
		assertEquals("Local news", texto(fila, R.id.NombreCanal));
		assertEquals("(1/2)", texto(fila, R.id.NumNoLeidos));
		assertFalse(texto(fila, R.id.fechaUltimaNoticia).isEmpty());
		ImageView logo = (ImageView) fila.findViewById(R.id.LogoCanal);
		// The channel has no stored image, so the row falls back to the launcher icon.
		assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());

		ShadowActivity shadow = shadowOf(activity);
		// The items and pantallas arrays are parallel: menu item i must start screen i, so both
		// must be kept in the same order.
		int[] items = { R.id.menu_anadir, R.id.menu_noticias, R.id.menu_borrar, R.id.menu_importar, R.id.menu_exportar, R.id.menu_preferencias };
		Class<?>[] pantallas = { AddChannel.class, ListNewsAllChannels.class, DeleteChannels.class, ImportChannels.class, ExportChannels.class, Preferences.class };
		for (int i = 0; i < items.length; i++) {
			shadow.clickMenuItem(items[i]);
			assertEquals(pantallas[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}

		// After every item is marked read, the REFRESH_NEWS local broadcast is queued on the main
		// looper. Idling the looper delivers it, so the list re-reads its counts before the
		// assertion.
		DBHelper db = new DBHelper(context);
		db.markAllRead(id);
		db.cleanup();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selrivik.easy.rss.reader.REFRESH_NEWS"));
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh row from the adapter shows the new count (0/2).
		assertEquals("(0/2)", texto(fila(activity, 1), R.id.NumNoLeidos));
	}

	@Test
	public void tappedChannelIsDeletedWithItsNews() {
		long id = canalConNoticias("Local news", "Old", "New");
		DeleteChannels activity = Robolectric.buildActivity(DeleteChannels.class).setup().get();
		ListView lista = (ListView) activity.findViewById(R.id.lista);
		assertEquals("Local news", texto(fila(activity, 1), R.id.NombreCanal));
		// The tap uses the adapter's own id for row 1, which is the seeded channel.
		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		// Only the channel the database starts with remains.
		assertEquals(1, lista.getAdapter().getCount());
		DBHelper db = new DBHelper(context);
		try {
			// Deleting the channel must also remove its news.
			assertEquals(null, db.getCanal(id));
			assertTrue(db.getAllNoticias().isEmpty());
		} finally {
			db.cleanup();
		}
	}

	@Test
	public void newsListIsNewestFirstAndTappedNewsIsReadAloud() {
		canalConNoticias("Local news", "Old", "New");
		ListNewsAllChannels activity = Robolectric.buildActivity(ListNewsAllChannels.class).setup().get();
		ListView lista = (ListView) activity.findViewById(R.id.lista);
		// Adapter items are titles, and the title with the later date comes first.
		assertEquals("New", lista.getAdapter().getItem(0));
		assertEquals("Old", lista.getAdapter().getItem(1));

		// The first tap asks for a voice data check with request code 10. A failing result makes
		// the screen start the install-data activity instead of speaking.
		Intent check = tocar(activity, 0);
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		check = tocar(activity, 0);
		// When the check passes, an engine is created, and it speaks "title. description".
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals(Collections.singletonList("New. Text of New"), hablado());
		TextToSpeech primero = ShadowTextToSpeech.getLastTextToSpeechInstance();

		// A second tap speaks through a new engine and shuts down the previous one, so each
		// engine's spoken list holds just one text.
		tocar(activity, 1);
		assertEquals(Collections.singletonList("Old. Text of Old"), hablado());
		assertTrue(shadowOf(primero).isShutdown());
	}

	@Test
	public void olderDatabaseIsUpgradedKeepingItsChannels() {
		// Opening and releasing a helper creates the database file at the current version.
		new DBHelper(context).cleanup();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DBHelper.NOMBRE_DB).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Lowering the stored version by one makes the next open run the upgrade path.
		db.setVersion(DBHelper.DB_VERSION - 1);
		db.close();
		ListChannels activity = Robolectric.buildActivity(ListChannels.class).setup().get();
		// The starting channel survives the upgrade.
		assertEquals(1, ((ListView) activity.findViewById(R.id.lista)).getAdapter().getCount());
	}

	@Test
	public void settingsShowStoredValuesAndRescheduleTheAlarm() {
		prefs.edit().putString("pref_updateFreq", "60").commit();
		Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference freq = (ListPreference) activity.findPreference("pref_updateFreq");
		// The summary shows the stored value rather than a default.
		assertEquals("60", freq.getSummary().toString());

		// The change listener runs on the main looper, so the looper is idled before the new
		// interval (30 × 60000 = 1800000 ms) is checked.
		freq.setValue("30");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30 * 60000L, alarmas().getNextScheduledAlarm().getIntervalMs());

		((ListPreference) activity.findPreference("pref_syncMode")).setValue("manual");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarmas().getScheduledAlarms().isEmpty());
	}

	/**
	 * The activity is started with the same launcher intent that the home screen would send.
	 */
	private Activity launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private ShadowAlarmManager alarmas() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/* A channel (after the one the database starts with) whose first news is read, the second newer */
	private long canalConNoticias(String nombre, String... titulos) {
		DBHelper db = new DBHelper(context);
		try {
			Canal canal = new Canal();
			canal.setNombreCanal(nombre);
			long id = db.insertCanal(canal);
			for (int i = 0; i < titulos.length; i++) {
				Noticia n = new Noticia();
				n.setCanalId(id);
				n.setTitulo(titulos[i]);
				n.setDescripcion("Text of " + titulos[i]);
				n.setFecha("2026-12-1" + i + " 10:00:00");
				n.setLeida(i == 0);
				db.insertNoticia(n);
			}
			return id;
		} finally {
			db.cleanup();
		}
	}

	/**
	 * The row is built fresh from the adapter rather than taken from the screen, so it reflects
	 * current data without needing a layout pass.
	 */
	private static View fila(Activity activity, int posicion) {
		ListView lista = (ListView) activity.findViewById(R.id.lista);
		return lista.getAdapter().getView(posicion, null, lista);
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when the tap starts no activity for result, that is, when no voice data check
	 * was requested.
	 */
	private static Intent tocar(Activity activity, int posicion) {
		ListView lista = (ListView) activity.findViewById(R.id.lista);
		lista.performItemClick(null, posicion, posicion);
		ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		if (check == null) {
			return null;
		}
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());
		assertEquals(10, check.requestCode);
		return check.intent;
	}

	/* The engine starts, then says what it was given */
	private static List<String> hablado() {
		// Speech is recorded only after the engine reports a successful init. Only the latest
		// instance is read, so text spoken by earlier engines is not counted.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getSpokenTextList();
	}
}
