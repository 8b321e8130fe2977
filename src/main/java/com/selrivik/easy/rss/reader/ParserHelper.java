/*
 * Fetches news feeds from a URL and turns them into Canal channel objects and Noticia entries, and
 * reads OPML subscription lists held in a string. The public instance parsers first call
 * identificarCanal, which classifies the document by its root tag, and then hand off to an RSS,
 * RDF or Atom parser. Each of these steps opens url on its own, so the document is fetched once to
 * classify it and again to parse it. discoverRss instead cleans an HTML page and returns the feed
 * link that the page advertises. The parsers walk XmlPullParser events in nested loops and use
 * skip to pass over unwanted elements. Enclosures are collected while an entry is read and then
 * appended to its description as HTML.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances hold the source URL and an Android Context; the static OPML methods need neither.
 */
public class ParserHelper {
	private static final String TAG = "ParserHelper";
	

	/**
	 * Every instance parse method opens a fresh stream from this URL and closes it after a normal
	 * pass, so no parser state is shared between calls.
	 */
	private URL url;
	/**
	 * Only componerEnclosures reads this, to look up the localized media label.
	 */
	private Context context;

	/**
	 * Leaves both fields null, so only the static methods have what they need.
	 */
	public ParserHelper() {
		this.url = null;
		this.context = null;
	}
	
	
	/**
	 * Both values are stored as given: url drives every instance parse, and context is needed only
	 * when enclosures are rendered.
	 */
	public ParserHelper(URL url, Context context) {
		this.url = url;
		this.context = context;
	}


	/**
	 * Downloads and cleans the page at url with HtmlCleaner. Returns the href of the first link
	 * element anywhere in the page whose rel is alternate and whose type is RSS or Atom, all
	 * compared ignoring case. Returns null when no link matches.
	 */
	public String discoverRss() throws XmlPullParserException, IOException, IllegalCharsetNameException {
		String rssUrl = null;
		TagNode[] linksRss;

		//Parse HTML
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		props.setOmitDoctypeDeclaration(true);
		props.setOmitXmlDeclaration(true);
		props.setUseCdataForScriptAndStyle(false);
		
		TagNode node = cleaner.clean(this.url);
		// The second argument makes the search recursive, so link elements are found at any depth.
		linksRss = node.getElementsByName("link", true);

		if (linksRss.length > 0) {
			for (TagNode n : linksRss) {
				if (n.hasAttribute("rel") && n.getAttributeByName("rel").equalsIgnoreCase("alternate")) {
					if (n.hasAttribute("type") && (n.getAttributeByName("type").equalsIgnoreCase("application/rss+xml") || n.getAttributeByName("type").equalsIgnoreCase("application/atom+xml"))) {
						rssUrl = n.getAttributeByName("href");
						break;
					}
				}
			}
		}
		
		if (rssUrl != null) {
			// A protocol-relative href such as //host/feed has no scheme of its own, so http: is
			// put in front.
			if (rssUrl.startsWith("//")){
				rssUrl = "http:"+rssUrl;
			} else {
				// Resolved against the page, so relative names keep its scheme, host and port
				rssUrl = new URL(this.url, rssUrl).toString();
			}
			if (!rssUrl.startsWith("http://") && !rssUrl.startsWith("https://"))
				rssUrl = "http://"+rssUrl;
		}
		MyLog.i(TAG, "Rss discover "+rssUrl);
		return rssUrl;
	}

	/**
	 * Classifies the document, then reads the channel metadata. RDF shares the RSS parser because
	 * both hold a channel element. An unrecognized type returns an empty Canal whose url is set to
	 * desconocido, which callers can test for.
	 */
	public Canal parseCanal() throws XmlPullParserException, IOException {		
		MyLog.i(TAG, "Parseando canal");

		Canal canal = new Canal();
		String tipoCanal;
		
		// Identificando canal
		tipoCanal = identificarCanal();

		// En función del tipo de canal usamos un parseador u otro.
		if (tipoCanal.equals("rss") || tipoCanal.equals("rdf")) {
			canal = parseCanalRSS();
		} else if (tipoCanal.equals("atom")) {
			canal = parseCanalAtom();
		} else {
			canal.setUrlCanal("desconocido");
		}
		return canal;
	}

	/**
	 * Streams the document and fills the Canal from the children of the channel element. Title,
	 * link and description are read with nextText, which leaves the parser on the matching end
	 * tag. Every other child, items included, goes through skip, so item titles and links never
	 * overwrite the channel's own.
	 */
	private Canal parseCanalRSS() throws XmlPullParserException,
		IOException {
		
		boolean channelClosed = false;
		Canal canal = new Canal();
		String tagText = "";
		int parserEvent;
		
		// The channel's own url is the feed address, not the link read from the document.
		canal.setUrlCanal(this.url.toString());
		MyLog.i(TAG, "URL "+canal.getUrlCanal());

		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();		
	
		InputStream is = this.url.openStream();
		// A null encoding lets the parser work out the encoding itself, as XML 1.0 describes.
		parser.setInput(is, null);

		parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			
			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				tagText = parser.getName();				
				// Names are compared with their prefixes because pull parsers do not process
				// namespaces by default. That is why itunes:image, content:encoded and dc:date are
				// matched as whole strings.
				if ((tagText.equalsIgnoreCase("channel"))) {
					// Canal
					channelClosed = false;
					// Obtenemos la primera etiqueta
					parserEvent = parser.next();

					while ((parserEvent != XmlPullParser.END_DOCUMENT)
						&& (!channelClosed)) {
						switch (parserEvent) {											
						case XmlPullParser.START_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("title")) {
								canal.setNombreCanal(parser.nextText());
								MyLog.i(TAG, "Añadido nombre canal "+canal.getNombreCanal());
							} else if (tagText.equalsIgnoreCase("link")) {
								canal.setLink(parser.nextText());
							} else if (tagText.equalsIgnoreCase("description")) {
								canal.setDescripcion(parser.nextText());
							} else if (tagText.equalsIgnoreCase("itunes:image")) {
								//Podcast. RSS podcasts dan la imagen en un atributo y no en la etiqueta
								if (!parser.getAttributeValue(null, "href").equals(""))
									canal.setLinkImagen(parser.getAttributeValue(null, "href"));
							} else if (tagText.equalsIgnoreCase("image")) {
								// An RSS image element has its own title and link children. This
								// inner loop consumes everything up to </image> and keeps only
								// url, so those children cannot replace the channel title or link.
								// If both image and itunes:image appear, the later one wins.
								boolean imageClosed = false;
								while ((parserEvent != XmlPullParser.END_DOCUMENT)
										&& !imageClosed) {
									parserEvent = parser.next();

									switch (parserEvent) {
									case XmlPullParser.START_TAG:
										tagText = parser.getName();
										if (tagText.equalsIgnoreCase("url")) {
											canal.setLinkImagen(parser.nextText());
										} 
										break;
									case XmlPullParser.END_TAG:
										tagText = parser.getName();
										if (tagText.equalsIgnoreCase("image")) {
											imageClosed = true;
										}
										break;
									}
								}
									
							} else {
								//No es un campo que nos interese del canal. Pasamos a la siguiente 
								skip(parser);
							}
							break;
							
						case XmlPullParser.END_TAG:
							tagText = parser.getName();
							// Only the end of channel stops the inner loop; end tags of its
							// children pass through this case.
							if (tagText.equalsIgnoreCase("channel")) {
								channelClosed = true;
							}
							break;
						}						
						parserEvent = parser.next();
					}
				}
				break;
			}
			parserEvent = parser.next();
		}		
		// Reached only at END_DOCUMENT, so the whole document is read even after the channel has
		// been filled.
		is.close();
		return canal;
	}
	
	/**
	 * Parses OPML held in memory. Every outline start tag at any depth becomes a Canal, nested
	 * grouping outlines included. The name comes from the text attribute and the feed address from
	 * xmlUrl; each is null when its attribute is absent. Order follows the document.
	 */
	public static ArrayList<Canal> parseOpmlFile(String opmlFile) throws XmlPullParserException, IOException {
		ArrayList<Canal> canales;
		StringReader reader;
		
		//inicializamos la lista de canales
		canales = new ArrayList<Canal>();
		
		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
	
		reader = new StringReader(opmlFile);		
		parser.setInput(reader);

		int parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				String tagText = parser.getName();

	            MyLog.i(TAG, tagText);
	            
				if ((tagText.equalsIgnoreCase("outline"))) {
					Canal canal = new Canal();
					canal.setNombreCanal(parser.getAttributeValue(null,"text"));
					MyLog.i(TAG, parser.getAttributeValue(null,"text"));
                    canal.setUrlCanal(parser.getAttributeValue(null,"xmlUrl"));
                    canales.add(canal);
				}
				break;
			}
			parserEvent = parser.next();
		}		
		return canales;
	}



	/**
	 * Atom counterpart of parseCanalRSS: the feed element plays the channel's role, subtitle fills
	 * the description and logo the image link. Entry elements are children of feed and go through
	 * skip, so their titles and links leave the channel's alone.
	 */
	private Canal parseCanalAtom() throws XmlPullParserException,
			IOException {
		
		boolean channelClosed = false;
		Canal canal = new Canal();
		String tagText = ""; 
		int parserEvent;

		canal.setUrlCanal(this.url.toString());
		MyLog.i(TAG, "URL "+canal.getUrlCanal());

		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
		
		InputStream is = this.url.openStream();
		parser.setInput(is, null);

		parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			
			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				tagText = parser.getName();				
				
				if ((tagText.equalsIgnoreCase("feed"))) {
					// Canal
					channelClosed = false;
					parserEvent = parser.next();

					while ((parserEvent != XmlPullParser.END_DOCUMENT)
						&& (!channelClosed)) {
						switch (parserEvent) {
						
						case XmlPullParser.START_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("title")) {
								canal.setNombreCanal(parser.nextText());
								MyLog.i(TAG, "Añadido nombre canal "+canal.getNombreCanal());
							} else if (tagText.equalsIgnoreCase("link") && parser.getAttributeCount() == 1) {
								// A link carrying one attribute is taken to be a bare href. With
								// several attributes, only a link whose rel is alternate or absent
								// counts, so rel self or rel related is ignored. A link with no
								// attributes falls through to skip.
								canal.setLink(parser.getAttributeValue(null, "href"));
							} else if (tagText.equalsIgnoreCase("link") && parser.getAttributeCount() > 1) {
								// Atom's rel is "alternate" when missing
								if (parser.getAttributeValue(null, "rel") == null || parser.getAttributeValue(null, "rel").equals("alternate"))
									canal.setLink(parser.getAttributeValue(null, "href"));								
							} else if (tagText.equalsIgnoreCase("subtitle")) {
								canal.setDescripcion(parser.nextText());
							} else if (tagText.equalsIgnoreCase("logo")) {
								canal.setLinkImagen(parser.nextText());
							} else {
								//No es un campo que nos interese del canal. Pasamos a la siguiente 
								skip(parser);
							}
							break;
							
						case XmlPullParser.END_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("feed")) {
								channelClosed = true;
							}
							break;
						}						
						parserEvent = parser.next();
					}
				}
				break;
			}
			parserEvent = parser.next();
		}
		
		MyLog.i(TAG, "Atom nombre canal "+canal.getNombreCanal());
		MyLog.i(TAG, "Atom descripcion canal "+canal.getDescripcion());
		MyLog.i(TAG, "Atom link "+canal.getLink());
		MyLog.i(TAG, "Atom link imagen "+canal.getLinkImagen());
		is.close();
		return canal;
	}

	/**
	 * Unlike parseCanal, RDF gets its own entry parser here. An unknown type yields null rather
	 * than an empty list.
	 */
	public ArrayList<Noticia> parseNoticias() throws XmlPullParserException, IOException {
		ArrayList<Noticia> noticias = new ArrayList<Noticia>();
		String tipoCanal;
		
		// Identificando canal
		tipoCanal = identificarCanal();

		// En función del tipo de canal usamos un parseador u otro.
		if (tipoCanal.equals("rss")) {
			noticias = parseNoticiasRSS();
		} else if (tipoCanal.equals("atom")) {
			noticias = parseNoticiasAtom();
		} else if (tipoCanal.equals("rdf")) {
			noticias = parseNoticiasRDF();
		} else {
			//TODO canal desconocido
			noticias = null;
		}
		return noticias;
	}

	/**
	 * Collects every item element, wherever it sits in the document. Each start tag inside an item
	 * is tested against every field in turn, and unknown tags are not skipped, so the loop also
	 * descends into their children. Description and content:encoded both write the description, so
	 * whichever comes later in the item is kept.
	 */
	private ArrayList<Noticia> parseNoticiasRSS() throws XmlPullParserException, IOException {
		int parserEvent;
		ArrayList<Noticia> noticias = new ArrayList<Noticia>();
		String tagText = ""; 
		
		// Reused for every item and cleared at each item start, so one item's media never spills
		// into the next.
		ArrayList<Enclosure> enclosures = new ArrayList<Enclosure>();

		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();		

		InputStream is = this.url.openStream();
		parser.setInput(is, null);

		parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {			
			switch (parserEvent) {
			case XmlPullParser.START_TAG:					
				tagText = parser.getName();	
								
				if ((tagText.equalsIgnoreCase("item"))) {
					// Noticia	
					Noticia noticia = new Noticia();
					boolean itemClosed = false;
					//Limpiamos los enclosures que hayan podido quedar
					enclosures.clear();					
					
					parserEvent = parser.next();
					while ((parserEvent != XmlPullParser.END_DOCUMENT)
						&& (!itemClosed)) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("title")) {
								noticia.setTitulo(parser.nextText());
							}
							// Matches any tag whose lowercased name contains pubdate, parsed as
							// RFC 822. pubDate wins over dc:date whatever their order, because
							// dc:date is read only while no date is set and a parsed pubDate
							// always overwrites. With dc:date first and then pubDate, the item
							// ends with the pubDate value.
							if (tagText.toLowerCase().contains("pubdate")) {
								String fechaString = parser.nextText();
								Date fecha = DateUtil.parseRfc822DateString(fechaString);
								if (fecha != null)
									noticia.setFecha(DateUtil.dateToSqliteDateString(fecha));
								else
									MyLog.e("ParserHelper", "Error en fecha "+fechaString+" -> "+DateUtil.dateToSqliteDateString(fecha));
							}
							if (tagText.toLowerCase().contains("dc:date")) {
								if (noticia.getFecha() == null || noticia.getFecha().equals("")) {
									String fechaString = parser.nextText();
									Date fecha = DateUtil.parseIso8601DateString(fechaString);									
									if (fecha != null)
										noticia.setFecha(DateUtil.dateToSqliteDateString(fecha));
									else
										MyLog.e("ParserHelper", "Error en fecha "+fechaString+" -> "+DateUtil.dateToSqliteDateString(fecha));
								}
							}
							if (tagText.equalsIgnoreCase("link")) {
								noticia.setLink(parser.nextText());
							}
							if (tagText.equalsIgnoreCase("author")) {
								noticia.setAutor(parser.nextText());
							}
							if (tagText.equalsIgnoreCase("description")) {
								String textoHtml = parser.nextText();
								noticia.setDescripcion(textoHtml);
							}
							if (tagText.equalsIgnoreCase("content:encoded")) {
								String textoHtml = parser.nextText();
								noticia.setDescripcion(textoHtml);
							}
							if (tagText.equalsIgnoreCase("enclosure")) {
								// Only enclosures with a non-empty url are kept. Length and type
								// are passed on as read, and a missing attribute arrives as null.
								if (parser.getAttributeValue(null, "url")!=null && !parser.getAttributeValue(null, "url").equals("")) {
									Enclosure enclosure = new Enclosure(
											parser.getAttributeValue(null, "url"), 
											parser.getAttributeValue(null, "length"), 
											parser.getAttributeValue(null, "type"));
									enclosures.add(enclosure);
								}
							}
							// media:content gives its size in fileSize rather than length.
							if (tagText.equalsIgnoreCase("media:content")) {
								if (parser.getAttributeValue(null, "url")!=null && !parser.getAttributeValue(null, "url").equals("")) {
									Enclosure enclosure = new Enclosure(
											parser.getAttributeValue(null, "url"),
											parser.getAttributeValue(null, "fileSize"), 
											parser.getAttributeValue(null, "type"));
									enclosures.add(enclosure);
								}
							}
							break;
						case XmlPullParser.END_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("item")) {
								itemClosed = true;
								// Media links go after the description, as an HTML block built by
								// componerEnclosures.
								if (!enclosures.isEmpty()) {
									String enclHtml = componerEnclosures(enclosures);
									String textoHtml = noticia.getDescripcion()+enclHtml;
									noticia.setDescripcion(textoHtml);
								}								
								
								noticias.add(noticia);
							}
							break;
						}						
						parserEvent = parser.next();						
					}
					// parserEvent already holds the event after the item, which may start the next one
					continue;
				}
				break;	
			}
			parserEvent = parser.next();
		}		
		is.close();
		return noticias;
	}

	/**
	 * Same walk as parseNoticiasRSS, but for RDF items. The date comes only from dc:date, parsed
	 * as ISO 8601, and the author comes from dc:creator. There is no enclosure handling. Empty
	 * date text is passed over without logging.
	 */
	private ArrayList<Noticia> parseNoticiasRDF()
			throws IOException, XmlPullParserException {
		int parserEvent;
		ArrayList<Noticia> noticias = new ArrayList<Noticia>();
		String tagText = "";

		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();		

		InputStream is = this.url.openStream();
		parser.setInput(is, null);

		// Iniciamos las noticias
		parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {			
			switch (parserEvent) {
			case XmlPullParser.START_TAG:					
				tagText = parser.getName();
				
				if ((tagText.equalsIgnoreCase("item"))) {
					// Noticia	
					Noticia noticia = new Noticia();
					boolean itemClosed = false;

					parserEvent = parser.next();
					while ((parserEvent != XmlPullParser.END_DOCUMENT)
						&& (!itemClosed)) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("title")) {
								noticia.setTitulo(parser.nextText());
							}
							if (tagText.toLowerCase().contains("dc:date")) {
								String fechaString = parser.nextText();
								if (fechaString != null && !fechaString.equals("")) {
									Date fecha = DateUtil.parseIso8601DateString(fechaString);
									if (fecha != null)
										noticia.setFecha(DateUtil.dateToSqliteDateString(fecha));
									else
										MyLog.e("ParserHelper", "Error en fecha "+fechaString+" -> "+DateUtil.dateToSqliteDateString(fecha));
								}
							}
							if (tagText.equalsIgnoreCase("link")) {
								noticia.setLink(parser.nextText());
							}
							if (tagText.equalsIgnoreCase("dc:creator")) {
								noticia.setAutor(parser.nextText());
							}
							if (tagText.equalsIgnoreCase("description")) {
								String textoHtml = parser.nextText();
								noticia.setDescripcion(textoHtml);
							}
							if (tagText.equalsIgnoreCase("content:encoded")) {
								String textoHtml = parser.nextText();
								noticia.setDescripcion(textoHtml);
							}
							break;
						case XmlPullParser.END_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("item")) {
								itemClosed = true;
								noticias.add(noticia);
							}
							break;
						}						
						parserEvent = parser.next();						
					}
					// parserEvent already holds the event after the item, which may start the next one
					continue;
				}
				break;	
			}
			parserEvent = parser.next();
		}		
		is.close();
		return noticias;
	}

	/**
	 * Collects every entry element. Unlike the RSS walk, fields are matched in an else-if chain
	 * and any other element goes through skip, so summary, published and unknown extensions leave
	 * the entry untouched and their children are never visited. The date comes from any tag whose
	 * lowercased name contains updated, parsed as ISO 8601.
	 */
	private ArrayList<Noticia> parseNoticiasAtom() throws XmlPullParserException, IOException {

		int parserEvent;
		ArrayList<Noticia> noticias = new ArrayList<Noticia>();
		String tagText = ""; 
		
		ArrayList<Enclosure> enclosures = new ArrayList<Enclosure>();

		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();	
		
		InputStream is = this.url.openStream();
		parser.setInput(is, null);

		// Iniciamos las noticias
		parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {			
			switch (parserEvent) {
			case XmlPullParser.START_TAG:					
				tagText = parser.getName();	
				
				if ((tagText.equalsIgnoreCase("entry"))) {
					// Noticia	
					Noticia noticia = new Noticia();
					boolean itemClosed = false;										
					
					//Limpiamos los enclosures que hayan podido quedar
					enclosures.clear();								
					
					parserEvent = parser.next();
					while ((parserEvent != XmlPullParser.END_DOCUMENT)
						&& (!itemClosed)) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("title")) {
								noticia.setTitulo(parser.nextText());
							} else if (tagText.toLowerCase().contains("updated")) {
								String fechaString = parser.nextText();
								Date fecha = DateUtil.parseIso8601DateString(fechaString);									
								if (fecha != null)
									noticia.setFecha(DateUtil.dateToSqliteDateString(fecha));
								else
									MyLog.e("ParserHelper", "Error en fecha "+fechaString+" -> "+DateUtil.dateToSqliteDateString(fecha));
								
							} else if (tagText.equalsIgnoreCase("link") && parser.getAttributeCount() == 1) {
								noticia.setLink(parser.getAttributeValue(null, "href"));
							} else if (tagText.equalsIgnoreCase("link") && parser.getAttributeCount() > 1) {
								// A rel of enclosure turns the link into a media entry, and an
								// alternate rel sets the entry link; any given rel takes at most
								// one of these paths.
								String relType = parser.getAttributeValue(null, "rel"); 
								// Atom's rel is "alternate" when missing
								if (relType == null) relType = "alternate";
								if (relType.equals("alternate"))
									noticia.setLink(parser.getAttributeValue(null, "href"));								
								
								if (relType.equals("enclosure")) {
									if (!parser.getAttributeValue(null, "href").equals("")) {
										Enclosure enclosure = new Enclosure(
												parser.getAttributeValue(null, "href"), 
												parser.getAttributeValue(null, "length"), 
												parser.getAttributeValue(null, "type"));
										enclosures.add(enclosure);
									}
								}

							} else if (tagText.equalsIgnoreCase("author")) {
								// Reads the name child of author up to </author>; other children,
								// such as email, are passed over by this loop.
								boolean itemAutorClosed = false;
								while ((parserEvent != XmlPullParser.END_DOCUMENT)
										&& !itemAutorClosed) {
									parserEvent = parser.next();

									switch (parserEvent) {
									case XmlPullParser.START_TAG:
										tagText = parser.getName();
										if (tagText.equalsIgnoreCase("name")) {
											noticia.setAutor(parser.nextText());
										} 
										break;
									case XmlPullParser.END_TAG:
										tagText = parser.getName();
										if (tagText.equalsIgnoreCase("author")) {
											itemAutorClosed = true;
										}
										break;
									}
								}
							} else if (tagText.equalsIgnoreCase("content")) {
								//Obtenemos el texto HTML en la descripción de la noticia.
								// Content without type is text
								if ("xhtml".equalsIgnoreCase(parser.getAttributeValue(null, "type")) 
										|| "html".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
									// html content arrives as escaped text and xhtml content as
									// child elements. getHtmlFromXml handles both by echoing text
									// and rebuilding tags until </content>.
									String textoHtml = getHtmlFromXml(parser);
									noticia.setDescripcion(textoHtml);
								} else {
									// Without a type of html or xhtml, the element's text is taken
									// as it stands.
									String textoHtml = parser.nextText();
									noticia.setDescripcion(textoHtml);
								}								
							}else {
								//No es un campo que nos interese del canal. Pasamos a la siguiente 
								skip(parser);
							}
							break;
						case XmlPullParser.END_TAG:
							tagText = parser.getName();
							if (tagText.equalsIgnoreCase("entry")) {
								itemClosed = true;
								
								if (!enclosures.isEmpty()) {
									String enclHtml = componerEnclosures(enclosures);
									String textoHtml = noticia.getDescripcion()+enclHtml;
									noticia.setDescripcion(textoHtml);
								}
								
								noticias.add(noticia);
							}
							break;
						}						
						parserEvent = parser.next();						
					}
					// parserEvent already holds the event after the item, which may start the next one
					continue;
				}
				break;	
			}
			parserEvent = parser.next();
		}
		is.close();
		return noticias;
	}

	//Salta la etiqueta actual junto con todo su contenido
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a START_TAG; otherwise there is no element to skip and the state is
		// rejected.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting so the loop stops on the end tag that matches its starting tag. For
		// <a><b/></a> starting at a: b opens to 2, closes to 1, and a closes to 0, leaving the
		// parser on </a>.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	//Funcion que identifica el tipo de rss
	private String identificarCanal() throws XmlPullParserException,IOException {
		MyLog.i(TAG, "Identificando canal");
		// Starts as desconocido and is returned unchanged when no root tag is recognized.
		String tipoCanal = "desconocido";
		int parserEvent;
		
		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
		
		// Sets a process-wide system property, so it stays in effect for later connections after
		// this method returns.
		System.setProperty("http.agent", "");
		// Reads the whole response as UTF-8 text and passes it through XmlUtil.escapeAmpXml before
		// parsing it from memory. The 1000 only sizes the read buffer.
		String line = XmlUtil.escapeAmpXml(inputStream2String(this.url.openStream(), 1000));
		
		MyLog.v(TAG, line);
		
		StringReader reader = new StringReader(line);		
		parser.setInput(reader);
		
		parserEvent = parser.getEventType();
		
		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			MyLog.v(TAG, "identif canal "+"parserEvent "+parserEvent+" "+parser.getName()+" "+parser.getText()); 
		    
			switch (parserEvent) {
			case XmlPullParser.START_TAG:					
				String tagText = parser.getName();

				// rss, feed and rdf return at once; rdf:rdf is listed because prefixes stay in
				// names. opml and html only record the type and keep scanning, so an rss, feed or
				// rdf tag found later inside them still decides the result. Any other element is
				// skipped with its whole subtree.
				if (tagText.equalsIgnoreCase("rss")) {
					tipoCanal = "rss";
					MyLog.i(TAG, "Tipo canal "+tipoCanal);
					return tipoCanal;
				} else if (tagText.equalsIgnoreCase("feed")) {
					tipoCanal = "atom";
					MyLog.i(TAG, "Tipo canal "+tipoCanal);
					return tipoCanal;
				} else if ((tagText.equalsIgnoreCase("rdf")) || (tagText.equalsIgnoreCase("rdf:rdf"))) {
					tipoCanal = "rdf";
					MyLog.i(TAG, "Tipo canal "+tipoCanal);
					return tipoCanal;
				} else if (tagText.equalsIgnoreCase("opml")) {
					tipoCanal = "opml";
				} else if (tagText.equalsIgnoreCase("html")) {
					tipoCanal = "html";
				} else {
					skip(parser); // Canal desconocido
				}
				
				break;
			}

			parserEvent = parser.next();
		}				

  
		MyLog.i(TAG, "Tipo canal "+tipoCanal);
		return tipoCanal;
	}
	

	/**
	 * Returns the text of the first title element at any depth, or an empty string when the
	 * document has none. Parsing stops there without reading the rest.
	 */
	public static String getOpmlTitle(String opmlFile) throws XmlPullParserException, IOException {		

		StringReader reader;
		
				
		// Pull-parser
		XmlPullParserFactory parserCreator = XmlPullParserFactory
			.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
	
		reader = new StringReader(opmlFile);		
		parser.setInput(reader);

		int parserEvent = parser.getEventType();

		// Parsing
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				String tagText = parser.getName();

	            MyLog.v(TAG, tagText);
	            
				if ((tagText.equalsIgnoreCase("title"))) {
					return parser.nextText();
				}
				break;
			}
			parserEvent = parser.next();
		}		
		return "";
		
	}

	/**
	 * Decodes the stream as UTF-8 whatever the document declares. It reads max characters at a
	 * time until end of stream, so the result can be longer than max. Closing the reader closes
	 * the stream as well.
	 */
	private String inputStream2String(InputStream is, int max) throws IOException {      

	    //Leemos el stream completo
		char[] buffer = new char[max];
		
	    StringBuilder out = new StringBuilder();
	    try {
	        Reader in = new InputStreamReader(is, "UTF-8");
	        try {
	            for (int rsz; (rsz = in.read(buffer, 0, buffer.length)) >= 0;)
	                out.append(buffer, 0, rsz);
	        }
	        finally {
	            in.close();
	        }
	    }
	    catch (UnsupportedEncodingException ex) {
	    	// An unsupported encoding is logged and yields the text gathered so far, which is
	    	// empty. I/O errors are logged and rethrown.
	    	MyLog.e(TAG, "UnsupportedEncodingException", ex);
	    }
	    catch (IOException ex) {
	    	MyLog.e(TAG, "IOException", ex);
	    	throw ex;
	    }	    
	    
	    return out.toString();
	}
	
	/**
	 * Called with the parser on the content start tag; because next runs before each switch, that
	 * opening tag is never written. Start tags are rebuilt with their attributes, and an attribute
	 * with an empty value is written as a bare name. End tags are written back, and text is
	 * appended as the parser decodes it. The first end tag named content stops the loop and is not
	 * written, leaving the parser on it. For xhtml content wrapping <div><p>Hi</p></div>, the
	 * result is that inner markup.
	 */
	private String getHtmlFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean itemContentClosed = false;
		
		String tagText = "";
		String textoHtml = "";
		
		int parserEvent = parser.getEventType(); 
		
		while ((parserEvent != XmlPullParser.END_DOCUMENT) && (!itemContentClosed)) {
			parserEvent = parser.next();							

			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				tagText = "<"+parser.getName();
				
				int attrCount = parser.getAttributeCount();
				if (attrCount > 0) {
					for(int i=0;i<attrCount; i++) {
		                tagText += " "+parser.getAttributeName(i);
		                String attrValue = parser.getAttributeValue(i);
		                if (!attrValue.equals("")) {
							tagText += "=\""+attrValue+"\"";
		                }
					}
				}
				
				tagText += ">";
				textoHtml += tagText;
				break;
			case XmlPullParser.END_TAG:
				tagText = parser.getName();
				if (tagText.equalsIgnoreCase("content")) {
					itemContentClosed = true;
				} else {
					tagText = "</"+tagText+">";
					textoHtml += tagText;
				}
				break;
			case XmlPullParser.TEXT:
				tagText = parser.getText();
				if (!tagText.equals("")) {
					textoHtml += tagText;
				}
				break;
			default:
				break;
			}
			
		}
		return textoHtml;
	}


	/**
	 * Builds one bordered HTML block that lists each enclosure as a link named after the last path
	 * segment of its URL, followed by its size and type when present. It needs context for the
	 * media label. The URL, name, size and type are all HTML-encoded.
	 */
	private String componerEnclosures(ArrayList<Enclosure> enclosures) {
		String html = "<div style=\"border-left: 1px solid orange; margin-left: 5px; padding-left: 5px;\"> <p style=\"color: orange;\">"+context.getResources().getString(R.string.media)+"</p>";
		for (Enclosure e : enclosures) {
			//nombre del fichero desde la url
			String encFileName = e.getUrl().substring(e.getUrl().lastIndexOf("/")+1);
			
			String encSize = e.getLenght();
			String encType = e.getType();
			String sizeType = "";
			
			// Four cases. Neither value adds nothing, and one value adds it alone in parentheses.
			// Both values, for example length 12345 and type audio/mpeg, give (12345, audio/mpeg).
			if (encSize.equals("") && encType.equals(""))
				sizeType +="";
			
			if (encSize.equals("") && !encType.equals(""))
				sizeType +=" ("+TextUtils.htmlEncode(encType)+")";
			
			if (!encSize.equals("") && encType.equals(""))
				sizeType +=" ("+TextUtils.htmlEncode(encSize)+")";
			
			if (!encSize.equals("") && !encType.equals(""))
				sizeType +=" ("+TextUtils.htmlEncode(encSize)+", "+TextUtils.htmlEncode(encType)+")";

			html += "<p> <a href=\""+TextUtils.htmlEncode(e.getUrl())+"\">"+TextUtils.htmlEncode(encFileName)+"</a>"+sizeType+"</p>";
		}
		html += "</div>";
		MyLog.v(TAG, "enclosures: "+html);
		return html;
	}
	

}
