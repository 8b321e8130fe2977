package com.selrivik.easy.rss.reader;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/* Test helper: feeds, an HTML page and a PNG logo served over HTTP from 127.0.0.1. */
public class Feeds {
	static HttpServer server;
	/**
	 * Maps a request path to {content type, body bytes}; serving the same path again replaces the
	 * earlier document.
	 */
	static final Map<String, Object[]> docs = new HashMap<String, Object[]>();
	/**
	 * Counts every request the handler answers, found or not.
	 */
	static int peticiones;

	/**
	 * Synchronized so that two callers cannot each create a server.
	 */
	static synchronized String url(String path) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				peticiones++;
				Object[] doc = docs.get(ex.getRequestURI().getPath());
				// An unknown path gets a 404 with no body and no Content-Type.
				byte[] body = doc == null ? new byte[0] : (byte[]) doc[1];
				if (doc != null) ex.getResponseHeaders().set("Content-Type", (String) doc[0]);
				// A length of -1 tells HttpServer there is no body; this covers both 404s and
				// empty documents such as a zero-byte file.
				ex.sendResponseHeaders(doc == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				try (OutputStream os = ex.getResponseBody()) { os.write(body); }
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static String serve(String path, String type, byte[] body) throws IOException {
		docs.put(path, new Object[] { type, body });
		return url(path);
	}

	static String serve(String path, String type, String body) throws IOException {
		return serve(path, type, body.getBytes("UTF-8"));
	}

	static String logo() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x20 RGB image, all black because the pixels are zero, encoded as PNG so the app has
		// a real logo to store.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		return serve("/logo.png", "image/png", png.toByteArray());
	}

	/* pubDate of RSS, hours before now */
	static String rfc822(double horas) {
		// Formatted in the default time zone with its numeric offset; the app parses it back with
		// the RFC 822 patterns.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(antes(horas));
	}

	static Date antes(double horas) {
		// For example, horas = 1 gives a date 3,600,000 ms before now.
		return new Date(System.currentTimeMillis() - (long) (horas * 3600000));
	}

	static String item(String titulo, String link, String pubDate, String extra) {
		return "<item><title>" + titulo + "</title><link>" + link + "</link><pubDate>" + pubDate
				+ "</pubDate><description>Text of " + titulo + "</description>" + extra + "</item>";
	}

	static String rss(String titulo, String logo, String items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>" + titulo + "</title><link>http://example.org/</link><description>About "
				+ titulo + "</description><image><url>" + logo + "</url></image>" + items + "</channel></rss>";
	}

	/**
	 * Covers a rel=self link against a link without rel, fractional seconds with a +01:00 offset,
	 * a trailing Z, escaped HTML content and content without a type.
	 */
	static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<title>Atom Feed</title><subtitle>Atom about</subtitle><logo>http://example.org/a.png</logo>"
			+ "<link rel=\"self\" href=\"http://example.org/atom\"/><link href=\"http://example.org/\" type=\"text/html\"/>"
			+ "<entry><title>Atom one</title><link rel=\"alternate\" href=\"http://example.org/1\"/><id>1</id>"
			+ "<updated>2026-12-15T11:00:00.5+01:00</updated><author><name>Ann</name></author>"
			+ "<content type=\"html\">&lt;p&gt;Hello&lt;/p&gt;</content></entry>"
			+ "<entry><title>Atom two</title><link href=\"http://example.org/2\" type=\"text/html\"/>"
			+ "<updated>2026-12-15T09:00:00Z</updated><content>Plain &amp; simple</content></entry></feed>";

	static final String RDF = "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
			+ "<channel rdf:about=\"http://example.org/\"><title>RDF Feed</title><link>http://example.org/</link>"
			+ "<description>RDF about</description></channel>"
			+ "<item rdf:about=\"http://example.org/r1\"><title>RDF one</title><link>http://example.org/r1</link>"
			+ "<dc:date>2026-12-15T10:00:00Z</dc:date><dc:creator>Bob</dc:creator><description>Hi</description></item>"
			+ "</rdf:RDF>";

	static String html(String feed) {
		// The feed is linked through link rel=alternate with the RSS type, the element that feed
		// discovery is expected to follow.
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Page</title>"
				+ "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"" + feed + "\"></head><body><p>Hi</body></html>";
	}
}
