/*
 * Appends XML to one StringBuilder through chained calls, so callers must close what they open,
 * innermost first. Only namespace values and written text pass through escape.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

/**
 * Builds an XML fragment element by element. Text is escaped, so values can hold any characters.
 */
public class XmlBuilder
{
	private final StringBuilder builder = new StringBuilder();

	public XmlBuilder open(String name)
	{
		builder.append('<').append(name).append('>');
		return this;
	}

	public XmlBuilder open(String name, String namespace)
	{
		builder.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
		return this;
	}

	public XmlBuilder write(Object value)
	{
		builder.append(escape(String.valueOf(value)));
		return this;
	}

	public XmlBuilder close(String name)
	{
		builder.append("</").append(name).append('>');
		return this;
	}

	private static String escape(String text)
	{
		// Ampersands are replaced first so the entities added after them stay intact: a<b becomes
		// a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString()
	{
		return builder.toString();
	}
}
