/*
 * Database connection settings carried as an XMPP IQ. The no-argument constructor leaves every
 * field null for the requesting side, and the five-argument one fills host, name, user name,
 * password and type for a reply. getChildElementXML wraps these settings in a
 * database_configuration element in the cloud namespace. Whether the field elements appear depends
 * on the IQ type that the caller sets with setType before sending.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class DatabaseConfigurationIQ extends IQ {
	public final static String MXCLOUD_IQ_NS = "http://www.dravivo.com/protocol/iq#cloud";
	public static final String GET_DATABASE_CONFIGURATION_ELEMENT = "database_configuration";
	public final String host;
	public final String name;
	public final String username;
	public final String password;
	public final String type;

	/**
	 * Fields are final and set only here, so a reply must be built complete; none of the arguments
	 * is checked for null.
	 */
	public DatabaseConfigurationIQ(final String host, final String name,
			final String username, final String password, final String type) {
		this.host = host;
		this.name = name;
		this.username = username;
		this.password = password;
		this.type = type;
	}

	/**
	 * Suits a request, whose XML is the bare element unless the type is later set to RESULT.
	 */
	public DatabaseConfigurationIQ() {
		this.host = null;
		this.name = null;
		this.username = null;
		this.type = null;
		this.password = null;
	}

	public String getChildElementXML() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<" + GET_DATABASE_CONFIGURATION_ELEMENT
				+ " xmlns=\"" + MXCLOUD_IQ_NS + "\">");

		// Field elements are written, escaped, only for type RESULT; GET, SET or ERROR send the
		// bare element.
		if (this.getType() == IQ.Type.RESULT) {
			// Elements go out in the order user name, password, host, name, type, which differs
			// from the constructor's argument order; a reader should match them by tag rather than
			// by position.
			strBuilder.append("<DatabaseUserName>").append(StringUtils.escapeForXML(this.username)).append("</DatabaseUserName>");
			strBuilder.append("<DatabasePassword>").append(StringUtils.escapeForXML(this.password)).append("</DatabasePassword>");
			strBuilder.append("<DatabaseHost>").append(StringUtils.escapeForXML(this.host)).append("</DatabaseHost>");
			strBuilder.append("<DatabaseName>").append(StringUtils.escapeForXML(this.name)).append("</DatabaseName>");
			strBuilder.append("<DatabaseType>").append(StringUtils.escapeForXML(this.type)).append("</DatabaseType>");
		}

		strBuilder.append("</" + GET_DATABASE_CONFIGURATION_ELEMENT + ">");
		return strBuilder.toString();
	}
}
