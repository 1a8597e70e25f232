/*
 * Reads database connection settings from a database_configuration IQ and builds a
 * DatabaseConfigurationIQ from them. Child elements may come in any order, and each value stays
 * null when its element is absent.
 */
package com.dravivo.m2ee.appcontainer.xmpp.provider;

import com.dravivo.m2ee.appcontainer.xmpp.packet.DatabaseConfigurationIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DatabaseConfigurationIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		int eventType = -1;
		boolean done = false;

		String element = null;

		String userName = null;
		String password = null;
		String hostName = null;
		String dbName = null;
		String dbType = null;

		// Loops until the closing database_configuration tag is seen; a repeated child element
		// overwrites the earlier value.
		while (!(done && (eventType == XmlPullParser.END_TAG))) {
			eventType = parser.next();
			element = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if ("DatabaseUserName".equals(element)) {
					userName = parser.nextText();
				} else if ("DatabasePassword".equals(element)) {
					password = parser.nextText();
				} else if ("DatabaseHost".equals(element)) {
					hostName = parser.nextText();
				} else if ("DatabaseName".equals(element)) {
					dbName = parser.nextText();
				} else if ("DatabaseType".equals(element)) {
					dbType = parser.nextText();
				}
			} else {
				// Other end tags and text events are skipped.
				if ("database_configuration".equals(element) && eventType == XmlPullParser.END_TAG) {
					done = true;
				}
			}
		}

		// The constructor takes host first, then name, user, password and type, which is not the
		// order the fields are declared.
		return new DatabaseConfigurationIQ(hostName, dbName, userName, password, dbType);
	}

}
