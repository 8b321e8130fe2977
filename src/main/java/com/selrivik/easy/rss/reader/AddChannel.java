/*
 * Lets the user enter a feed address, or receive one shared or opened from another app, and search
 * the web for one in an embedded WebView. The add menu action runs TareaDescargaCanal in the
 * background. It parses the channel, rejects duplicates, stores the channel with its logo and
 * recent news, and closes the activity. The activity fields error and recargar are shared between
 * the task's background work and its onPostExecute, which uses them to choose between an error
 * dialog, a success toast, or a second run. A second run happens when the address was a web page
 * from which a feed address was discovered.
 */
package com.selrivik.easy.rss.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class AddChannel extends AppCompatActivity {
	protected static final String TAG = "AddChannel";
	private TareaDescargaCanal tareaDescargaCanal;
	private String url;
    private ImageButton buttonClear;
	private EditText editText;
    private TextView tip;
    private String searchTerm;
    private WebView webSearch;
	/**
	 * Reset in onPreExecute and set on any failure, either in the menu handler or in the
	 * background work; onPostExecute reads it to choose the error dialog over the success toast.
	 */
	private boolean error=false;
	/**
	 * Set when parsing failed but discoverRss found a feed address; onPostExecute clears it and
	 * starts a new task with that address instead of reporting an error.
	 */
	private boolean recargar=false;
	private Context context;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.add_channel);
		context = getApplicationContext();
		getSupportActionBar().setTitle(R.string.anadirCanal);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		editText = (EditText) findViewById(R.id.editTextChannelUrl);
        // Keeps the clear button visible only while the field has text. buttonClear is assigned
        // further down, which works because this listener only fires on text changes, and those
        // all come later.
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length()==0) {
                    if (buttonClear.getVisibility() == View.VISIBLE) {
                        buttonClear.setVisibility(View.GONE);
                    }
                } else {
                    if (buttonClear.getVisibility() == View.GONE) {
                        buttonClear.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        buttonClear = (ImageButton) findViewById(R.id.buttonClear);
        buttonClear.setVisibility(View.GONE);
        buttonClear.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
                editText.setText("");
            }
        });
        tip=(TextView) findViewById(R.id.searchTip);
        tip.setVisibility(View.GONE);
        webSearch=(WebView) findViewById(R.id.webView2);
        webSearch.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                editText.setText(url);
                return false;
            }
        });
        webSearch.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress as 0–100 while the window progress bar runs to 10000,
                // hence the factor: 45 becomes 4500.
                AddChannel.this.setSupportProgress(progress*100);
            }
        });
		Intent intent=getIntent();
		String mAction=intent.getAction();
		MyLog.i(TAG, "Action " +mAction);
		if (Intent.ACTION_SEND.equals(mAction)) {
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				editText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));				
			}
		} else if (Intent.ACTION_VIEW.equals(mAction)) {
			String path=intent.getData().getPath();
			if (path!=null) {
				MyLog.i(TAG, "Path: "+path);
				editText.setText("file://"+path);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu_anadir_canal, m);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_anadir_canal:
				// Only CONNECTION_OK starts the download. CONNECTION_MOBILE offers to open
				// Preferences instead, and any other result just shows a toast.
				if (ConnectionUtil.tipoConexion(context)==Constants.CONNECTION_OK) {
					tareaDescargaCanal=new TareaDescargaCanal();
					try {
						tareaDescargaCanal.execute(new URL(anadirHttp((editText.getText().toString()))));
					} catch (MalformedURLException e) {
						// No task runs here, so the bad address is reported here.
						MyLog.e(TAG, "URL mal formada " + editText.getText().toString());
						Toast.makeText(context, R.string.error_canal_msg, Toast.LENGTH_LONG).show();
						error = true;
					}
				} else if (ConnectionUtil.tipoConexion(context)==Constants.CONNECTION_MOBILE) {
					AlertDialog.Builder ab = new AlertDialog.Builder(AddChannel.this);
					
					ab.setTitle(R.string.connection_mobile_title);
					
					ab.setMessage(R.string.connection_mobile_msg);
					ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent settingsIntent = new Intent(context,Preferences.class);
							startActivity(settingsIntent);
						}
					});
					ab.setNegativeButton(R.string.no, null);
					ab.show();
				} else { 
					Toast.makeText(context, R.string.no_conexion,Toast.LENGTH_LONG).show();
				}
				
				break;
            case R.id.menu_search:
                // Builds the query by turning non-word characters into spaces and runs of
                // whitespace into '+', e.g. "tech news/rss" becomes "tech news rss" and then
                // "tech+news+rss".
                searchTerm=editText.getText().toString();
                searchTerm=searchTerm.replaceAll("\\W"," ");
				searchTerm=searchTerm.replaceAll("\\s+", "+");
				MyLog.i(TAG, "Buscando " + searchTerm);
				url="http://www.google.com/search?q="+searchTerm;
				MyLog.i(TAG, "Abriendo "+url);
                webSearch.loadUrl(url);
                tip.setVisibility(View.VISIBLE);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                break;
		}
		// Every item, including ids not listed above, is reported as handled.
		return true;
		
	}
	private String anadirHttp(String url) {
		//Añadimos http:// si la url no empieza por http://, https:// ni por file://
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
			url="http://"+url;
		}
		return url;
	}
	/**
	 * Runs with the URL to load, publishes status strings to its progress dialog, and returns a
	 * Canal. url may be replaced by a discovered feed address for a rerun, and errorMsg starts as
	 * the generic error and switches to "already exists" on a duplicate.
	 */
	private class TareaDescargaCanal extends AsyncTask <URL,String,Canal> {
		Canal canal=new Canal();
		ProgressDialog progressDialog;
		URL url=null;
		boolean canalExiste=false;
		int errorMsg=R.string.error_canal_msg;
		@Override
		protected Canal doInBackground(URL... params) {
			url = params[0];
			MyLog.i(TAG, "URL " + url);
			ParserHelper parserCanal = new ParserHelper(url, context);
			String urlRss;
			try {
				canal=parserCanal.parseCanal();
				// A channel URL of "desconocido" from the parser is treated as a failed parse.
				if (canal.getUrlCanal().equals("desconocido")) {
					error=true;
				} else {
					canal.setNoLeidos(0);
					DBHelper db=new DBHelper(context);
					try {
						List<Canal> listaCanales=db.getAllCanales();
						// Compares the parsed channel URL exactly against every stored channel;
						// any match marks a duplicate, and a duplicate is never inserted.
						for (Canal c:listaCanales) {
							if (canal.getUrlCanal().equals(c.getUrlCanal())) {
								error=true;
								canalExiste=true;
								errorMsg=R.string.error_canal_existe;
								MyLog.e(TAG, "Canal ya existe");
							}
						}
						if (canalExiste==false) {
							// Downloads the logo and also keeps it as JPEG bytes at quality 100 in
							// imagenInByte, which the list adapters decode later without network
							// access.
							if ((canal.getLinkImagen()!=null) && (!canal.getLinkImagen().equals(""))) {
								canal.setImagen(canal.getLinkImagen());
								MyLog.i(TAG,"linkImagen "+canal.getNombreCanal() + ": " + canal.getLinkImagen());
								
								Bitmap bitmap;
								BitmapDrawable bitDw = (BitmapDrawable) canal.getImagen();
								if (bitDw!=null) {
									bitmap = bitDw.getBitmap();
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									byte[] imagenInByte = stream.toByteArray();
									canal.setImagenInByte(imagenInByte);
									MyLog.i(TAG, "Logo canal descargado: " + canal.getImagenInByte());
								}
							}
						
						// The channel is inserted before its news so the generated id can be set
						// on each news row.
						long canalId=db.insertCanal(canal);
						
						// publishProgress delivers the message to onProgressUpdate on the UI
						// thread, which replaces the dialog text.
						publishProgress(getString(R.string.descargandonoticias));
						URL urlNoticias=new URL(canal.getUrlCanal());
						String ultimaFecha=canal.getUltimaNoticia();
						Date fechaBorrar=DateUtil.fechaBorrar(context);
						
						MyLog.i(TAG,"Ultima fecha "+ultimaFecha);
						// When the parsed channel has no latest-news date, the date already stored
						// for this channel is used as the lower bound.
						if (ultimaFecha==null) {
							ultimaFecha=db.getUltimaFechaCanal(canal);
							canal.setUltimaNoticia(ultimaFecha);
						}
						
						ParserHelper parser=new ParserHelper(urlNoticias, context);
						List <Noticia> listaNoticias=parser.parseNoticias();
						for (Noticia noticia:listaNoticias) {
							String fecha=noticia.getFecha();
							Date fechaDate=DateUtil.parseDateString(fecha);
							// A news item is kept only if its date string sorts after ultimaFecha
							// as a string and its parsed date is not before the cutoff from
							// DateUtil.fechaBorrar.
							if (fecha.compareTo(ultimaFecha)>0 && fechaDate.before(fechaBorrar)==false) {	
								MyLog.i(TAG, "noticia insertada "+noticia.getTitulo());
								noticia.setCanalId(canalId);
								db.insertNoticia(noticia);
							}
						}
						
						// Rereads the stored channel and recomputes its latest date from the news
						// just inserted, then writes that date back.
						Canal canalInsertado=db.getCanal(canalId);
						ultimaFecha=db.getUltimaFechaCanal(canalInsertado);
						canalInsertado.setUltimaNoticia(ultimaFecha);
						db.updateCanal(canalInsertado);
						db.cleanup();
						// Closes the activity from the background thread on success; onPostExecute
						// still runs afterwards and shows the success toast.
						finish();
					} else {
						db.cleanup();
					}
					
					} catch (Exception e) {
						MyLog.e(TAG, "Error en la BD", e);
						error=true;
					} finally {
						db.cleanup();
					}
				}
			} catch (XmlPullParserException e) { //Si hay error en el xml miramos si encontramos algún rss
				MyLog.e(TAG, "Parser exception "+e);
				e.printStackTrace();
				try {
					urlRss = parserCanal.discoverRss();
					MyLog.i(TAG,"URL RSS "+urlRss);
					if (urlRss == null) {
						error = true;
					} else {
						url=new URL(urlRss);
						recargar=true;		
					}
					
				} catch (XmlPullParserException e1) {
					error = true;
					MyLog.e(TAG, "Parser exception");
					e1.printStackTrace();
				} catch (IOException e1) {
					error = true;
					MyLog.e(TAG,"Error E/S");
				} catch (IllegalCharsetNameException e1) {
					error=true;
					MyLog.e(TAG, "Error IllegalCharsetNameException");
				} catch (Exception e1) {
					error=true;
					MyLog.e(TAG,"Error desconocido");
				}
			} catch (IOException e) {
				MyLog.e(TAG,"Error E/S");
				error=true;
			} catch (Exception e) {
				MyLog.e(TAG, "Error desconocido"+e);
				e.printStackTrace();
				error=true;
			}
			return canal;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared at every start, so a failure from an earlier run, or from the run before a
			// rediscovery rerun, does not leak into this one.
			error=false;
			// The dialog is indeterminate and cancelable; cancelling it cancels this task with
			// interruption, so onCancelled runs in place of onPostExecute.
			progressDialog=ProgressDialog.show(AddChannel.this, getString(R.string.espere),getString(R.string.cargando_canal), true, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					tareaDescargaCanal.cancel(true);					
				}
			});
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			canal=new Canal();
			progressDialog.dismiss();
			progressDialog=null;
			MyLog.i(TAG,"TareaDescargaCanal cancelada");
		}
		@Override
		protected void onProgressUpdate(String... progreso) {
			super.onProgressUpdate(progreso);
			progressDialog.setMessage(progreso[0]);
		}
		@Override
		protected void onPostExecute(Canal result) {
			super.onPostExecute(result);
			// Rediscovery is checked before error. progressDialog belongs to this task instance,
			// so dismissing it below leaves the dialog of the newly started task untouched.
			if (recargar) {
				MyLog.i(TAG, "Recargar postExecute");
				recargar=false;
				tareaDescargaCanal=new TareaDescargaCanal();
				tareaDescargaCanal.execute(url);
				Intent i=new Intent("com.selrivik.easy.rss.reader.REFRESH_NEWS");
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);
			} else if (error==true) {
				AlertDialog aDialog=new AlertDialog.Builder(AddChannel.this).setTitle(R.string.error_canal).setMessage(errorMsg).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				}).create();
				aDialog.show();
			} else {
				Toast.makeText(context, R.string.canal_anadido,Toast.LENGTH_LONG).show();
			}
			// Any exception while dismissing is ignored.
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog=null;
				} catch (Exception e) {
					
				}
			}
			
		}
	}


	protected class SimpleWebViewClient extends WebViewClient {
		
	}

    /**
     * Back first steps back through the search WebView's history and closes the activity only when
     * there is nothing left to go back to.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webSearch.canGoBack()) {
                        webSearch.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
