/*
 * Parses an error details packet extension into an ErrorDetails, filling its type, feedback and
 * runtime feedback from child elements until the closing details tag.
 */
package com.dravivo.m2ee.appcontainer.xmpp.provider;

import com.dravivo.m2ee.appcontainer.xmpp.packet.ErrorDetails;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ErrorDetailsProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

		int eventType;
		ErrorDetails details = new ErrorDetails();
		boolean done = false;

		while (!done) {
			eventType = parser.next();
			// getName is null for text events, but each condition tests eventType first, so equals
			// is only called on tag events.
			String nodeName = parser.getName();

			if (eventType == XmlPullParser.START_TAG && nodeName.equals("errortype")) {
				details.setType(parser.nextText());
			} else if (eventType == XmlPullParser.START_TAG && nodeName.equals("feedback")) {
				details.setFeedback(parser.nextText());
			} else if (eventType == XmlPullParser.START_TAG && nodeName.equals("runtimefeedback")) {
				details.setRuntimeFeedback(parser.nextText());
			} else if (eventType == XmlPullParser.END_TAG && nodeName.equals("details")) {
				done = true;
			}
		}

		return details;
	}

}
