package com.selrivik.easy.rss.reader;

/**
 * A file attached to a news item (RSS enclosure, media:content or an Atom enclosure link). A
 * missing attribute is kept as "".
 */
public class Enclosure {
	private String url;
	private String lenght;
	private String type;

	public Enclosure(String url, String lenght, String type) {
		this.url = url == null ? "" : url;
		this.lenght = lenght == null ? "" : lenght;
		this.type = type == null ? "" : type;
	}

	public String getUrl() {
		return url;
	}

	public String getLenght() {
		return lenght;
	}

	public String getType() {
		return type;
	}
}
