/*
 * Part of the XMPP server and cloud portal stand-ins: one XML element read from a stream, kept
 * whole so that it can be looked at and written again.
 */
package com.dravivo.m2ee.xmpp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlElement {
	public final String name;
	public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/** Child elements and text, in document order. */
	public final List<Object> children = new ArrayList<Object>();

	public XmlElement(String name) {
		this.name = name;
	}

	/** Reads the element whose start tag the parser is on, up to and with its end tag. */
	public static XmlElement read(XmlPullParser parser) throws XmlPullParserException, IOException {
		XmlElement element = new XmlElement(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				element.children.add(read(parser));
			} else if (event == XmlPullParser.TEXT) {
				element.children.add(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("The stream ended inside <" + element.name + ">");
			}
		}
		return element;
	}

	/** The first child element of that name, null when there is none. */
	public XmlElement child(String childName) {
		for (Object child : children) {
			if (child instanceof XmlElement && ((XmlElement) child).name.equals(childName)) {
				return (XmlElement) child;
			}
		}
		return null;
	}

	/** The first child element, null when there is none. */
	public XmlElement firstChild() {
		for (Object child : children) {
			if (child instanceof XmlElement) {
				return (XmlElement) child;
			}
		}
		return null;
	}

	public String text() {
		StringBuilder text = new StringBuilder();
		for (Object child : children) {
			if (child instanceof String) {
				text.append(child);
			}
		}
		return text.toString();
	}

	public String toXml() {
		StringBuilder xml = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		if (children.isEmpty()) {
			return xml.append("/>").toString();
		}
		xml.append('>');
		for (Object child : children) {
			xml.append(child instanceof XmlElement ? ((XmlElement) child).toXml() : escape((String) child));
		}
		return xml.append("</").append(name).append('>').toString();
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
