/*
 * Imports channels from an OPML file chosen in a spinner filled by
 * ReadWriteSDCardFile.directoryList for the easy_rss_reader folder. importFile requires a network
 * connection, then TareaImportar reads and parses the file off the UI thread. It splits the
 * entries into channels whose feed URL is already in the database and new ones. Each new feed is
 * fetched with ParserHelper, its logo is stored as JPEG bytes, and the channel is inserted.
 * Results collect in three name lists plus a whole-import error flag and message, which
 * onPostExecute turns into either an error dialog or a summary dialog.
 */
package com.selrivik.easy.rss.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ImportChannels extends AppCompatActivity {	
    private static final String TAG = "ImportChannels";
	private TextView textView1;		
	private Button button;	
	private Spinner spinner;
	private TareaImportar tareaImportar;
	/**
	 * When the listing is empty, a placeholder text is added and the button is disabled, so the
	 * placeholder can never be imported.
	 */
	private ArrayList<String> fileNames;
	private Context context;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_channels);
        
        context = getApplicationContext();
        getSupportActionBar().setTitle(R.string.import_channels);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		textView1=(TextView) findViewById(R.id.textViewImport1);
		
		String text = getResources().getString(R.string.import_text1) + " " + 
				Environment.getExternalStorageDirectory().getPath() + "/easy_rss_reader";
		textView1.setText(text);
		
		button=(Button) findViewById(R.id.buttonImport);
		button.setOnClickListener (new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// spinner is assigned later in onCreate, but a click can only arrive after
					// onCreate returns.
					importFile(spinner.getSelectedItem());				
				}
		});

		/*Comprobar existencia de directorio opml*/
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/easy_rss_reader");
		// The folder is created when missing, and the listing below runs whether or not creation
		// succeeded.
		if (!dir.exists()){
			MyLog.e(TAG, "No existe " + dir.toString());
			if (ReadWriteSDCardFile.createOpmlDir())
				MyLog.i(TAG, "Directorio creado" + dir);
		}
		
/*Obtener lista de ficheros en la carpeta easy_rss_reader para el spinner*/
		fileNames=ReadWriteSDCardFile.directoryList("/easy_rss_reader","opml");
		
		if (fileNames.isEmpty()){
			fileNames.add(getResources().getString(R.string.no_files));
			button.setEnabled(false);
		}
					
		spinner=(Spinner) findViewById(R.id.spinnerImport);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fileNames);
        spinner.setAdapter(adapter);       
        
    }	
    
	/*Inicio tarea en Asynctask para importar*/
	protected void importFile(Object selectedItem) {
		// The network is checked up front because every new channel's feed and logo are fetched
		// from their URLs.
		if (ConnectionUtil.hayConexion(context)){
            tareaImportar = new TareaImportar();			
            tareaImportar.execute((String)selectedItem);
		}else{
			//Si no hay conexion a internet mostrar cuadro de error.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.error_no_connection)
	    	 	   .setTitle(R.string.no_conexion)
	    	 	   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();					
					}
			});
			AlertDialog connectionDialog = builder.create();
			connectionDialog.show();
		}
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish(); // Finish activity
		}
		return true;
	}

	private class TareaImportar extends AsyncTask<String, String, Void>{
		ProgressDialog pd;	
		/**
		 * error and errorMsg describe a failure of the whole import. The four lists hold new
		 * channels waiting to be fetched and the names shown in the summary.
		 */
		boolean error=false;
		String errorMsg="";
		ArrayList<Canal> canalesOk = new ArrayList<Canal>();
		ArrayList<String> canalesInsertados = new ArrayList<String>();
		ArrayList<String> canalesRepes = new ArrayList<String>();
		ArrayList<String> canalesError = new ArrayList<String>();
		
		@Override
		protected Void doInBackground(String... fileName) {
			ArrayList<Canal> canales = new ArrayList<Canal>();
			/*Leer archivo OPML*/
			String opmlFile = ReadWriteSDCardFile.readFromSdCard(context,
					"/easy_rss_reader", fileName[0]);
			// The escapeAmpXml result logged here is computed again for parsing.
			MyLog.i(TAG, XmlUtil.escapeAmpXml(opmlFile));
			/*Obtener canales del fichero*/
			if (opmlFile != null) {
				try {
					// Both parse exceptions set the same message and leave canales empty.
					canales = ParserHelper.parseOpmlFile(XmlUtil.escapeAmpXml(opmlFile));
				} catch (XmlPullParserException e) {
					error = true;
					errorMsg = getResources().getString(R.string.error_opml_file);
					MyLog.e(TAG, "XmlPullParserException", e);
					e.printStackTrace();
				} catch (IOException e) {
					error = true;
					errorMsg = getResources().getString(R.string.error_opml_file);
					MyLog.e(TAG, "IOException", e);
					e.printStackTrace();
				}

				// After a parse exception, error is already true, so this test fails and the else
				// branch still opens the database. With an empty list both loops do nothing and
				// the parse message is kept.
				if (!error && canales.isEmpty()) {
					error = true;
					errorMsg = getResources().getString(R.string.error_empty_list);
				} else {
					/*Parsear cada canal para obtener imagen y link web del canal*/
					DBHelper db = new DBHelper(context);

					try {
						/*Obtener todos los canales existentes de la BD*/
						ArrayList<Canal> canalesBd = db.getAllCanales();
						/*Comprobar que los canales importados no existan ya en la base de datos*/
						for (Canal c : canales) {
							boolean canalExiste = false;
							for (Canal canalBd : canalesBd) {
								if (canalBd.getUrlCanal().equals(
										c.getUrlCanal())) {
									canalExiste = true;
									MyLog.i(TAG, "Canal ya existe "
											+ c.getNombreCanal());
									break;
								}
							}
							if (canalExiste)
								canalesRepes.add(c.getNombreCanal());
							else
								canalesOk.add(c);
						}
					
												
						/*Insertar canales OK en la base de datos*/
						for (Canal c : canalesOk) {
							boolean errorCanal=false;
	                     	// Published before the network fetch, so the dialog names the channel
	                     	// currently being fetched.
	                     	publishProgress(c.getNombreCanal());
							
                            /*Parsear el feed para obtener imagen y nombre del canal*/
                            ParserHelper parserCanal = new ParserHelper(
                                    new URL(c.getUrlCanal()), context);
                                                        
                            /*Añadir canal a la base de datos*/                       
                            Canal canalNuevo = new Canal();
                            try{
                                // Any exception here is caught per channel: the name goes to
                                // canalesError and the loop continues.
                                canalNuevo = parserCanal.parseCanal();
                            }catch (Exception e) {
                                canalesError.add(c.getNombreCanal());
                                MyLog.i(TAG, "Error parser canal: " + c.getNombreCanal());
                                errorCanal = true;
                            }
                            
                            // A parsed channel whose URL is the literal "desconocido" is also
                            // counted as failed and not inserted.
                            if (!errorCanal && canalNuevo.getUrlCanal().equals("desconocido")){
                            	canalesError.add(c.getNombreCanal());
                            	MyLog.i(TAG, "Error canal desconocido: " + c.getNombreCanal());
                            	errorCanal = true;
                            }
                            
                            if(!errorCanal){
                                /*Descargar logo del canal. (Se guarda en BD el array de bytes de la imagen.)*/
                                if (canalNuevo.getLinkImagen() != null && !canalNuevo.getLinkImagen().equals("")){
                                    // setImagen is given the link and getImagen is read back as a
                                    // BitmapDrawable. When it is null, no bytes are stored and the
                                    // channel is inserted without a logo.
                                    canalNuevo.setImagen(canalNuevo.getLinkImagen());
                                    MyLog.i(TAG, "linkImagen " + canalNuevo.getNombreCanal() + ": " + canalNuevo.getLinkImagen());
                                    BitmapDrawable bitDw = (BitmapDrawable) canalNuevo.getImagen();
                                    if (bitDw!=null){
                                        Bitmap bitmap = bitDw.getBitmap();
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // The logo is stored as JPEG bytes at full quality, and
                                        // JPEG keeps no transparency.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        byte[] imagenInByte = stream.toByteArray();
                                        canalNuevo.setImagenInByte(imagenInByte);
                                        MyLog.i(TAG, "Logo canal descargado: " + canalNuevo.getImagenInByte());
                                    }
                                }
                                // A newly inserted channel starts with zero unread items.
                                canalNuevo.setNoLeidos(0);
                                db.insertCanal(canalNuevo);
                                // The inserted list records the name parsed from the feed, while
                                // the duplicate and error lists use the name from the OPML file.
                                canalesInsertados.add(canalNuevo.getNombreCanal());
                                MyLog.i(TAG, "canal externo insertado en BD " + c.getNombreCanal());
                            }
                                
                        }

				} catch (Exception e) {
					// This catches database, URL and insert failures. Setting error makes
					// onPostExecute show only errorMsg and drop the partial lists.
					MyLog.e(TAG, "Error al insertar canales", e);
					error = true;
					errorMsg = getResources().getString(R.string.error_importing_opml);
				} finally {
					// Runs on every path once the helper has been opened.
					db.cleanup();
				}
			}

		} else {
			// Reached when readFromSdCard returned null.
			error = true;
			errorMsg = getResources().getString(R.string.error_opml_file);
		}

			return null;	
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is cancelable, and dismissing it does not stop the task.
			pd = ProgressDialog.show(ImportChannels.this, getString(R.string.espere),
					getString(R.string.importing_channels), true, true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			pd.dismiss();
			MyLog.i(TAG, "TareaExportar cancelada");
		}
		
		@Override
		protected void onProgressUpdate(String... nombreCanal) {
			// The message is the importing text, a newline, and then the channel name.
			String msg = getResources().getString(R.string.importing_channels)
					+ ":\n" + nombreCanal[0];
			pd.setMessage(msg);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			
			if (error){
				AlertDialog.Builder builder = new AlertDialog.Builder(ImportChannels.this);
				builder.setMessage(errorMsg)
		    	 	   .setTitle(R.string.error_importing_opml)
		    	 	   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							dialog.dismiss();					
						}
				});
				
				AlertDialog errorDialog = builder.create();
				errorDialog.show();
			}
			else{
			// The summary has up to three sections, each a header followed by one name per line,
			// with a blank line after the first two. Without error, every parsed entry lands in at
			// least one list, so the message is never empty.
			String mensaje="";
			
			if (!canalesInsertados.isEmpty()){
				mensaje=mensaje.concat(getResources().getString(R.string.imported_channels) + "\n");
				for (String c:canalesInsertados)
					mensaje=mensaje.concat(c + "\n");
				mensaje=mensaje.concat("\n");
			}
			
			if (!canalesRepes.isEmpty()) {
				mensaje = mensaje
						.concat(getResources().getString(
								R.string.duplicated_channels)
								+ "\n");
				for (String c : canalesRepes)
					mensaje = mensaje.concat(c) + "\n";
				mensaje = mensaje.concat("\n");
			}
			
			if (!canalesError.isEmpty()) {
				mensaje = mensaje.concat(getResources().getString(
						R.string.error_channels)
						+ "\n");
				for (String c : canalesError)
					mensaje = mensaje.concat(c + "\n");
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ImportChannels.this);
			builder.setMessage(mensaje)
	    	 	   .setTitle(R.string.import_done)
	    	 	   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();					
					}
			});
			
			AlertDialog successDialog = builder.create();
			successDialog.show();
			}
		}
	}
}
