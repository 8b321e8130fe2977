/*
 * Main channel screen. It reads all channels from the database on every resume and on each local
 * REFRESH_NEWS broadcast, fills in each channel's unread and total news counts with the same
 * DBHelper, and shows them through CanalesAdapter. The receiver is registered in onCreate and
 * unregistered in onDestroy, so broadcasts also reload the list while the screen is paused or
 * stopped. The options menu maps each item to the activity it opens.
 */
package com.selrivik.easy.rss.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Channel list: every stored channel with its (unread/total) count, the date of its latest news
 * and its logo. The menu leads to every other screen.
 */
public class ListChannels extends AppCompatActivity {
	private ListView lista;
	private Context context;
	/**
	 * Reloads on the REFRESH_NEWS local broadcast; its context parameter hides the field and is
	 * not used.
	 */
	private BroadcastReceiver refrescar = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cargarCanales();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista);
		context = getApplicationContext();
		lista = (ListView) findViewById(R.id.lista);
		LocalBroadcastManager.getInstance(context).registerReceiver(refrescar,
				new IntentFilter("com.selrivik.easy.rss.reader.REFRESH_NEWS"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		cargarCanales();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refrescar);
		super.onDestroy();
	}

	private void cargarCanales() {
		ArrayList<Canal> canales;
		DBHelper db = new DBHelper(context);
		try {
			canales = db.getAllCanales();
			// The counts are set while the helper is still open, before cleanup; the adapter only
			// reads the Canal objects afterwards.
			for (Canal c : canales) {
				c.setNoLeidos(db.noLeidasCanal(c));
				c.setTotalNoticias(db.totalNoticias(c));
			}
		} finally {
			db.cleanup();
		}
		lista.setAdapter(new CanalesAdapter(this, R.layout.fila_canal, canales));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu_canales, m);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays null for an item with no mapping, so nothing starts, but the method still returns
		// true and consumes the click.
		Class<?> pantalla = null;
		switch (item.getItemId()) {
			case R.id.menu_anadir:
				pantalla = AddChannel.class;
				break;
			case R.id.menu_noticias:
				pantalla = ListNewsAllChannels.class;
				break;
			case R.id.menu_borrar:
				pantalla = DeleteChannels.class;
				break;
			case R.id.menu_importar:
				pantalla = ImportChannels.class;
				break;
			case R.id.menu_exportar:
				pantalla = ExportChannels.class;
				break;
			case R.id.menu_preferencias:
				pantalla = Preferences.class;
				break;
		}
		if (pantalla != null) {
			startActivity(new Intent(this, pantalla));
		}
		return true;
	}
}
