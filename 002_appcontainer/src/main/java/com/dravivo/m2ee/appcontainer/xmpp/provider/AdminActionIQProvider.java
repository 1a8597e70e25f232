/*
 * Parses an incoming IQ whose content is JSON text into an AdminActionIQ.
 */
package com.dravivo.m2ee.appcontainer.xmpp.provider;

import com.dravivo.m2ee.appcontainer.xmpp.packet.AdminActionIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AdminActionIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		// nextText reads the text of the current element; malformed JSON makes the JSONObject
		// constructor throw.
		String src = parser.nextText();
		JSONObject json = new JSONObject(src);

		return new AdminActionIQ(json);
	}
}
