package com.selrivik.easy.rss.reader;

public class XmlUtil {
	
	public static String escapeXml(String xml){
		return xml.replace("&","&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public static String escapeAmpXml(String xml){
		// Matches "&" followed by an optional "#" and word characters that do not end in ";", so
		// entities like "&amp;" and "&#39;" are left as they are.
		String regex = "&(#?+[^;\\W]*+([^;\\w]|$))";
		String replacement = "&amp;$1";
		
		String t = xml.replaceAll(regex, replacement);
		// A second pass is needed because a match can consume the next "&" as its terminator: "&&"
		// -> "&amp;&" -> "&amp;&amp;".
		t = t.replaceAll(regex, replacement);
				
		return t;
	}
	
	public static String replaceXmlNumEsc(String xml){
		return xml.replace("&#39;", "").replace("...", "");
	}
	
	public static String addCdata(String xml){
		return xml.replace("<content>", "<content> <![CDATA[").replace("</content>", "]]> </content>");
	}
}
