/*
 * Writes the channels returned by DBHelper.getAllCanales to a timestamped OPML file on external
 * storage, off the UI thread. onCreate shows the target folder and wires the button to export(),
 * which starts a fresh TareaExportar. Its doInBackground builds the whole document in the opml
 * field, saves it through ReadWriteSDCardFile.saveInSdCard and records failures in the errorBd and
 * errorSd flags. onPostExecute reads those flags on the UI thread to pick a toast. The progress
 * dialog opened in onPreExecute is closed in onPostExecute or onCancelled.
 */
package com.selrivik.easy.rss.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*Actividad en la que se realiza la exportación de los canales a un fichero OPML
 * en la SDCARD del dispositivo.
*/
public class ExportChannels extends AppCompatActivity {	
    private static final String TAG = "ExportChannels";
	private TextView textView;
	private Button exportButton;
	private TareaExportar tareaExportar;
	private Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_channels);
        
        // The application context is kept for the DBHelper and the toasts used inside the task.
        context = getApplicationContext();
        getSupportActionBar().setTitle(R.string.export_channels);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		textView=(TextView) findViewById(R.id.textView1);
		String text = getResources().getString(R.string.export_text) + " " + 
				Environment.getExternalStorageDirectory().getPath() + "/easy_rss_reader";
		textView.setText(text);
		
		exportButton=(Button) findViewById(R.id.buttonExport);
		exportButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	       
				export();			
			}
		});
    }
    
    /*Inicio de la tarea en un Asynctask*/
    private void export(){
		// An AsyncTask instance can be executed only once, so each click needs a new task object.
		tareaExportar = new TareaExportar();			
		tareaExportar.execute();			    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item reports itself handled, including ones other than Up, so none reach the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish(); // Finish activity
		}
		return true;
	}

    /*Tarea en segundo plano para la exportacion*/
	private class TareaExportar extends AsyncTask<Void, Integer, Void>{			
		ProgressDialog pd;	
		/**
		 * Set when reading the database fails. The export still goes on with an empty list, but
		 * onPostExecute then shows only the database error.
		 */
		boolean errorBd=false;
		boolean errorSd=false;
		String opml;
		
		@Override
		protected Void doInBackground(Void... arg0) {					
			// Starts empty so that if getAllCanales throws, the loop adds nothing and a file with
			// an empty body is still written.
			ArrayList<Canal> canales = new ArrayList<Canal>();			
			String cabecera = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						      "<opml version=\"2.0\">\n" +
							  "  <head> <title>Easy RSS Reader subcriptions</title> </head>\n" +
						      "  <body>\n";		
			String fin = "  </body> \n</opml>";
			opml = cabecera;
			DBHelper db = new DBHelper(context);
			
			try{
				canales = db.getAllCanales();
			}catch (Exception e) {
				MyLog.e(TAG, "Error al recuperar canales", e);
				errorBd = true;
			}finally {
				// Runs whether or not the read succeeded, so the helper is always released.
				db.cleanup();
			}
			
			for (Canal c:canales){			
				// Each value goes through XmlUtil.escapeXml before it is placed inside double
				// quotes. One channel gives a line of the form <outline text="N" title="N"
				// type="rss" xmlUrl="U" htmlUrl="L" />.
				String outline =
					"    <outline " +
					"text=\"" + XmlUtil.escapeXml(c.getNombreCanal()) + "\" " +
					"title=\"" + XmlUtil.escapeXml(c.getNombreCanal()) + "\" " +
					"type=\"rss\" xmlUrl=\"" + XmlUtil.escapeXml(c.getUrlCanal()) + "\" " +
					"htmlUrl=\"" + XmlUtil.escapeXml(c.getLink()) + "\" " +
					"/>\n";	
				// String.concat returns a new string, so the field must be reassigned on every
				// pass.
				opml = opml.concat(outline);
			}		
			opml = opml.concat(fin);
			
			//Obtener el datetime actual para el nombre del fichero.			
			Date date = new Date();
			// H, m and s are not zero-padded, so a time of 9:05:07 gives "_9-5-7" in the name. Two
			// exports within the same second produce the same file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_H-m-s", Locale.getDefault());
			String fileName = "EasyRssReader_" + sdf.format(date) + ".opml";
			if(!ReadWriteSDCardFile.saveInSdCard(fileName, opml))
				errorSd = true;
				
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//barra progreso indeterminate
			pd = ProgressDialog.show(ExportChannels.this, getString(R.string.espere),
					getString(R.string.exporting_channels), true, true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			pd.dismiss();
			MyLog.i(TAG, "TareaExportar cancelada");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			
			// A database failure is checked first, so it wins over a storage failure.
			if (errorBd)
				Toast.makeText(context, R.string.errorBD, Toast.LENGTH_LONG).show();
			else if(errorSd)
				Toast.makeText(context, R.string.error_sdcard, Toast.LENGTH_LONG).show();
			else{
				Toast.makeText(context, R.string.export_done, Toast.LENGTH_LONG).show();
				// The full document is logged only on success.
				MyLog.v(TAG, opml);
			}			
		}
	}	
    
}
