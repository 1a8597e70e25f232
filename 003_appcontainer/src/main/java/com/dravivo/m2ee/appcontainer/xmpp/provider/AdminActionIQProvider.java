/*
 * Turns an IQ element whose text body is a JSON object into an AdminActionIQ for Smack.
 */
package com.dravivo.m2ee.appcontainer.xmpp.provider;

import com.dravivo.m2ee.appcontainer.xmpp.packet.AdminActionIQ;
import com.dravivo.thirdparty.org.json.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AdminActionIQProvider implements IQProvider
{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// The parser must sit on the element's start tag with only text inside; malformed JSON on
		// the next line throws out of parseIQ.
		String text = parser.nextText();
		JSONObject json = new JSONObject(text);
		AdminActionIQ iq = new AdminActionIQ(json);
		return iq;
	}

}
