/*
 * Reads a sendTo value from an IQ and wraps it in a SendRuntimeStatisticsIQ.
 */
package com.dravivo.m2ee.appcontainer.xmpp.provider;

import com.dravivo.m2ee.appcontainer.xmpp.packet.SendRuntimeStatisticsIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SendRuntimeStatisticsIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Moves onto the first child start tag so nextText returns that element's text.
		parser.next();

		String sendTo = parser.nextText();

		return new SendRuntimeStatisticsIQ(sendTo);
	}
}
