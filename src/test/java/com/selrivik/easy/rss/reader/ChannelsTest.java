package com.selrivik.easy.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private String rss;
	/**
	 * One hour before setUp runs, in RFC 822 form; it is the first item's pubDate, so the parse
	 * test can compare against it.
	 */
	private final String fecha = Feeds.rfc822(1);

	@Before
	public void setUp() throws Exception {
		// The tasks run as soon as they are started; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// rss holds the feed's full address. The first item carries an enclosure and a
		// media:content, the second an author, and feedsOfEveryKindAreParsed checks all three.
		rss = Feeds.serve("/rss.xml", "application/rss+xml", Feeds.rss("Local RSS", Feeds.logo(),
				Feeds.item("First", "http://example.org/1", fecha, "<enclosure url=\"http://example.org/a.mp3\" length=\"99\" type=\"audio/mpeg\"/>"
						+ "<media:content url=\"http://example.org/b.jpg\"/>")
				+ Feeds.item("Second", "http://example.org/2", Feeds.rfc822(2), "<author>Ann</author>")));
	}

	@Test
	public void addChannelFromTypedAddressHtmlPageAndSharedText() throws Exception {
		// The address is typed without its scheme, so adding must succeed from a bare host and
		// path.
		anadir(rss.substring("http://".length()));
		assertEquals(context.getString(R.string.canal_anadido), ShadowToast.getTextOfLatestToast());
		// Index 1 because of the channel that was already stored; the count shows that both items
		// were saved.
		Canal canal = canales().get(1);
		assertEquals("Local RSS", canal.getNombreCanal());
		assertEquals("http://example.org/", canal.getLink());
		assertNotNull(canal.getImagenInByte());
		assertEquals(2, noticias(canal));

		// Adding the same feed again, this time with its scheme, is reported as a duplicate in a
		// dialog instead of a toast.
		anadir(rss);
		assertEquals(context.getString(R.string.error_canal_existe), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		String atom = Feeds.serve("/atom.xml", "application/atom+xml", Feeds.ATOM);
		// An HTML page whose link rel=alternate points at the Atom feed; the stored channel keeps
		// the feed's address, not the page's.
		anadir(Feeds.serve("/page.html", "text/html", Feeds.html(atom)));
		assertEquals("Atom Feed", canales().get(2).getNombreCanal());
		assertEquals(atom, canales().get(2).getUrlCanal());

		// A plain word fails with the generic error. The same activity is then reused for the RDF
		// feed, with toasts reset first so the success check cannot match an older toast.
		AddChannel activity = anadir("nothing");
		assertEquals(context.getString(R.string.error_canal_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowToast.reset();
		anadir(activity, Feeds.serve("/rdf.xml", "application/rdf+xml", Feeds.RDF));
		assertEquals(context.getString(R.string.canal_anadido), ShadowToast.getTextOfLatestToast());
		assertEquals("RDF Feed", canales().get(3).getNombreCanal());

		// A shared text and a VIEW intent for an RSS file must both resolve to AddChannel and put
		// the text or the URI into the address field.
		Intent compartir = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "example.org/feed");
		Intent abrir = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/feed.xml"), "application/rss+xml");
		String[] campo = { "example.org/feed", "file:///sdcard/feed.xml" };
		for (Intent intent : new Intent[] { compartir, abrir }) {
			assertEquals(AddChannel.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			activity = Robolectric.buildActivity(AddChannel.class, intent).setup().get();
			assertEquals(campo[intent == abrir ? 1 : 0], ((EditText) activity.findViewById(R.id.editTextChannelUrl)).getText().toString());
		}

		shadowOf(activity).clickMenuItem(R.id.menu_search);
		assertEquals("http://www.google.com/search?q=file+sdcard+feed+xml", shadowOf((WebView) activity.findViewById(R.id.webView2)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchTip).getVisibility());
	}

	@Test
	public void addChannelNeedsAnAllowedConnection() {
		// With pref_wifiOnly set, the default test network counts as mobile, so AddChannel asks
		// first instead of downloading.
		context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE).edit().putBoolean("pref_wifiOnly", true).commit();
		AddChannel activity = anadir(rss);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.connection_mobile_title), shadowOf(dialogo).getTitle());
		// The positive button of that dialog must open Preferences.
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With no active network, tipoConexion gives CONNECTION_NONE and a toast. Neither attempt
		// stored anything, leaving only the channel present from the start.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		anadir(rss);
		assertEquals(context.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
		assertEquals(1, canales().size());
	}

	@Test
	public void feedsOfEveryKindAreParsed() throws Exception {
		// ParserHelper reads the served feed straight from its URL; no activity is involved.
		ParserHelper parser = new ParserHelper(new URL(rss), context);
		Canal canal = parser.parseCanal();
		assertEquals("About Local RSS", canal.getDescripcion());
		assertEquals(Feeds.url("/logo.png"), canal.getLinkImagen());
		List<Noticia> noticias = parser.parseNoticias();
		// The expected value is the pubDate parsed and rewritten as a UTC SQLite string, the same
		// path the parser takes.
		assertEquals(DateUtil.dateToSqliteDateString(DateUtil.parseRfc822DateString(fecha)), noticias.get(0).getFecha());
		String descripcion = noticias.get(0).getDescripcion();
		// Enclosures are appended to the description in a Media block. The mp3 shows its file
		// name, length and type as "a.mp3 (99, audio/mpeg)", while media:content has only a URL
		// and shows just "b.jpg".
		assertTrue(descripcion, descripcion.startsWith("Text of First<div"));
		assertTrue(descripcion, descripcion.contains(">Media</p><p> <a href=\"http://example.org/a.mp3\">a.mp3</a> (99, audio/mpeg)</p>"));
		assertTrue(descripcion, descripcion.contains("<a href=\"http://example.org/b.jpg\">b.jpg</a></p></div>"));
		assertEquals("Ann", noticias.get(1).getAutor());

		parser = new ParserHelper(new URL(Feeds.serve("/atom.xml", "application/atom+xml", Feeds.ATOM)), context);
		canal = parser.parseCanal();
		// In Atom, the subtitle becomes the description, the logo the image link, and the link
		// without rel=self the channel link.
		assertEquals("Atom about http://example.org/a.png http://example.org/",
				canal.getDescripcion() + " " + canal.getLinkImagen() + " " + canal.getLink());
		List<Noticia> entradas = parser.parseNoticias();
		Noticia noticia = entradas.get(0);
		// 11:00:00.5+01:00 loses its fraction and becomes 10:00:00 UTC, the escaped HTML content
		// is unescaped, and the author comes from author/name.
		assertEquals("Atom one 2026-12-15 10:00:00 Ann <p>Hello</p> http://example.org/1", noticia.getTitulo() + " "
				+ noticia.getFecha() + " " + noticia.getAutor() + " " + noticia.getDescripcion() + " " + noticia.getLink());
		// A link without rel is the alternate one, and content without type is text
		assertEquals("Plain & simple http://example.org/2", entradas.get(1).getDescripcion() + " " + entradas.get(1).getLink());

		String https = "https://example.org/feed";
		// An https feed address found on a page is returned unchanged.
		assertEquals(https, new ParserHelper(new URL(Feeds.serve("/https.html", "text/html", Feeds.html(https))), context).discoverRss());

		noticia = new ParserHelper(new URL(Feeds.serve("/rdf.xml", "application/rdf+xml", Feeds.RDF)), context).parseNoticias().get(0);
		// RDF items take their date from dc:date and their author from dc:creator.
		assertEquals("RDF one 2026-12-15 10:00:00 Bob", noticia.getTitulo() + " " + noticia.getFecha() + " " + noticia.getAutor());

		// parseOpmlFile works on a string and returns one Canal per outline in document order,
		// using text as the name and xmlUrl as the address.
		List<Canal> opml = ParserHelper.parseOpmlFile("<opml><body><outline text=\"A\" xmlUrl=\"http://a/\"/><outline text=\"B\" xmlUrl=\"http://b/\"/></body></opml>");
		assertEquals("A http://a/ B http://b/", opml.get(0).getNombreCanal() + " " + opml.get(0).getUrlCanal() + " "
				+ opml.get(1).getNombreCanal() + " " + opml.get(1).getUrlCanal());
	}

	@Test
	public void exportWritesOneEscapedOutlinePerChannel() throws Exception {
		// The name and address contain &, quotes and a query string, which the export has to
		// escape.
		DBHelper db = new DBHelper(context);
		Canal canal = new Canal();
		canal.setNombreCanal("Tom & \"Jerry\"");
		canal.setUrlCanal("http://example.org/?a=1&b=2");
		canal.setLink("http://example.org/");
		db.insertCanal(canal);
		db.cleanup();

		ExportChannels activity = Robolectric.buildActivity(ExportChannels.class).setup().get();
		activity.findViewById(R.id.buttonExport).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(context.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
		File[] ficheros = new File(Environment.getExternalStorageDirectory(), "easy_rss_reader").listFiles();
		assertEquals(1, ficheros.length);
		// Exactly one file in easy_rss_reader, named EasyRssReader_, a date, an underscore, a part
		// of digits and dashes, then .opml.
		assertTrue(ficheros[0].getName().matches("EasyRssReader_\\d{4}-\\d\\d-\\d\\d_[\\d-]+\\.opml"));
		String opml = new String(Files.readAllBytes(ficheros[0].toPath()), "UTF-8");
		// Splitting on "<outline " gives one more piece than there are outlines, so this means two
		// outlines: the channel stored from the start and this one.
		assertEquals(2, opml.split("<outline ").length - 1);
		assertTrue(opml, opml.contains("<outline text=\"Tom &amp; &quot;Jerry&quot;\" title=\"Tom &amp; &quot;Jerry&quot;\" "
				+ "type=\"rss\" xmlUrl=\"http://example.org/?a=1&amp;b=2\" htmlUrl=\"http://example.org/\" />"));
	}

	@Test
	public void importStoresNewChannelsAndListsDuplicatesAndFailures() throws Exception {
		String atom = Feeds.serve("/atom.xml", "application/atom+xml", Feeds.ATOM);
		DBHelper db = new DBHelper(context);
		Canal guardado = new Canal();
		guardado.setUrlCanal(atom);
		db.insertCanal(guardado);
		db.cleanup();
		int libre;
		// Binding port 0 and then closing the socket yields a port where nothing listens, so the
		// third outline fails to download.
		try (ServerSocket s = new ServerSocket(0)) {
			libre = s.getLocalPort();
		}
		File carpeta = new File(Environment.getExternalStorageDirectory(), "easy_rss_reader");
		carpeta.mkdirs();
		// Three outlines: a new feed, the already stored Atom address under a name with an &#39;
		// entity, and the dead port.
		Files.write(new File(carpeta, "subs.opml").toPath(), ("<?xml version=\"1.0\"?><opml version=\"2.0\"><body>"
				+ "<outline text=\"New one\" xmlUrl=\"" + rss + "\"/><outline text=\"Known&#39;s one\" xmlUrl=\"" + atom + "\"/>"
				+ "<outline text=\"Silent one\" xmlUrl=\"http://127.0.0.1:" + libre + "/feed\"/></body></opml>").getBytes("UTF-8"));

		ImportChannels activity = Robolectric.buildActivity(ImportChannels.class).setup().get();
		activity.findViewById(R.id.buttonImport).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Local RSS", canales().get(2).getNombreCanal());
		assertNotNull(canales().get(2).getImagenInByte());
		// The summary groups names by outcome, each heading followed by one name per line with a
		// blank line between groups; &#39; arrives decoded as an apostrophe.
		assertEquals(context.getString(R.string.imported_channels) + "\nLocal RSS\n\n"
				+ context.getString(R.string.duplicated_channels) + "\nKnown's one\n\n"
				+ context.getString(R.string.error_channels) + "\nSilent one\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// An empty file is picked in the spinner by its name and must produce the empty-list
		// error.
		Files.write(new File(carpeta, "empty.opml").toPath(), new byte[0]);
		activity = Robolectric.buildActivity(ImportChannels.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerImport);
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("empty.opml"));
		activity.findViewById(R.id.buttonImport).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.error_empty_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private AddChannel anadir(String direccion) {
		return anadir(Robolectric.buildActivity(AddChannel.class).setup().get(), direccion);
	}

	private AddChannel anadir(AddChannel activity, String direccion) {
		((EditText) activity.findViewById(R.id.editTextChannelUrl)).setText(direccion);
		shadowOf(activity).clickMenuItem(R.id.menu_anadir_canal);
		// Idling the looper delivers the task's posted result, so the toast or dialog exists
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Each read opens a fresh DBHelper and releases it, so it sees rows written by the activities.
	 */
	private List<Canal> canales() {
		DBHelper db = new DBHelper(context);
		try {
			return db.getAllCanales();
		} finally {
			db.cleanup();
		}
	}

	private int noticias(Canal canal) {
		DBHelper db = new DBHelper(context);
		try {
			return db.totalNoticias(canal);
		} finally {
			db.cleanup();
		}
	}
}
