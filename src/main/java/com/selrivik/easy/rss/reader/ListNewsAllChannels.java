/*
 * News screen covering all channels. It reloads every news item from the database on resume and on
 * each local REFRESH_NEWS broadcast, shows only the titles, and on a tap hands the title and
 * description to Speech to be spoken. The noticias field and the adapter rows are built from the
 * same list in the same order, so a row position indexes straight into noticias. Speech is created
 * in onCreate, receives activity results through onActivityResult, and is stopped in onDestroy
 * after the receiver is unregistered.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The news of every channel, newest first, one title a row. Tapping a row reads the news aloud.
 */
public class ListNewsAllChannels extends AppCompatActivity {
	private ListView lista;
	private Context context;
	private ArrayList<Noticia> noticias;
	private Speech speech;
	private BroadcastReceiver refrescar = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cargarNoticias();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista);
		context = getApplicationContext();
		speech = new Speech(this);
		lista = (ListView) findViewById(R.id.lista);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on noticias being the list the current adapter was built from;
				// cargarNoticias replaces both together.
				Noticia noticia = noticias.get(position);
				speech.speakAfterCheckingForTTS(noticia.getTitulo() + ". " + noticia.getDescripcion());
			}
		});
		LocalBroadcastManager.getInstance(context).registerReceiver(refrescar,
				new IntentFilter("com.selrivik.easy.rss.reader.REFRESH_NEWS"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		cargarNoticias();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to speech.installOrSpeak with its request and result
		// codes; the data intent is not passed on.
		speech.installOrSpeak(requestCode, resultCode);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refrescar);
		speech.stop();
		super.onDestroy();
	}

	private void cargarNoticias() {
		DBHelper db = new DBHelper(context);
		try {
			// If getAllNoticias throws, noticias keeps its previous list and the adapter is not
			// replaced.
			noticias = db.getAllNoticias();
		} finally {
			db.cleanup();
		}
		ArrayList<String> titulos = new ArrayList<String>();
		for (Noticia n : noticias) {
			titulos.add(n.getTitulo());
		}
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titulos));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu_noticias, m);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_canales:
				startActivity(new Intent(this, ListChannels.class));
				break;
			case R.id.menu_preferencias:
				startActivity(new Intent(this, Preferences.class));
				break;
		}
		return true;
	}
}
