/*
 * Screen that lists every stored channel and deletes the one tapped through DBHelper.deleteCanal,
 * then reads the list from the database again. Each database access opens its own DBHelper and
 * releases it in a finally block before the views are touched.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Channel deletion: tapping a channel deletes it with its news.
 */
public class DeleteChannels extends AppCompatActivity {
	private ListView lista;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista);
		context = getApplicationContext();
		lista = (ListView) findViewById(R.id.lista);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Canal canal = (Canal) parent.getItemAtPosition(position);
				DBHelper db = new DBHelper(context);
				try {
					db.deleteCanal(canal.getCanalId());
				} finally {
					db.cleanup();
				}
				// The list is reloaded rather than the row being removed from the adapter, so the
				// screen shows what the database now holds.
				cargarCanales();
			}
		});
		cargarCanales();
	}

	private void cargarCanales() {
		ArrayList<Canal> canales;
		DBHelper db = new DBHelper(context);
		try {
			canales = db.getAllCanales();
		} finally {
			db.cleanup();
		}
		// A new adapter replaces the old one on every load; the list stays empty until the first
		// call from onCreate.
		lista.setAdapter(new CanalesBorrarAdapter(this, R.layout.fila_canal_borrar, canales));
	}
}
