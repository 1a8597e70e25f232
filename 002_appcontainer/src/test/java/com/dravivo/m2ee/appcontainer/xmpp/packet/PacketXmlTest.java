/*
 * Checks that the cloud IQ packets write their JSON input as XML, escaping markup characters or
 * wrapping them in CDATA. Runtime statistics and runtime errors are built from JSON and compared
 * with the expected XML text. Error details and database settings make the opposite trip: the
 * packet writes its own XML, parserOn sets a pull parser on its first start tag, and the matching
 * provider reads the values back.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.m2ee.appcontainer.xmpp.provider.DatabaseConfigurationIQProvider;
import com.dravivo.m2ee.appcontainer.xmpp.provider.ErrorDetailsProvider;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

class PacketXmlTest {

	@Test
	void runtimeStatisticsFromJsonAreWrittenAsEscapedXml() {
		JSONObject memory = new JSONObject();
		String[] keys = { "max_nonheap", "committed_nonheap", "code", "eden", "permanent", "committed_heap",
				"init_heap", "init_nonheap", "tenured", "used_heap", "survivor", "used_nonheap", "max_heap" };
		// The thirteen memory keys get 100 to 112 in array order, so init_heap at index 6 is 106
		// and max_nonheap at index 0 is 100.
		for (int i = 0; i < keys.length; i++) {
			memory.put(keys[i], 100 + i);
		}
		JSONObject statistics = new JSONObject()
				.put("requests", new JSONArray().put(new JSONObject().put("name", "a<b&c").put("value", 7)))
				.put("sessions", new JSONObject().put("named_users", 1).put("named_user_sessions", 2)
						.put("anonymous_sessions", 3))
				.put("memory", memory)
				.put("connectionbus", new JSONObject().put("update", 4).put("delete", 5).put("insert", 6)
						.put("select", 8).put("transaction", 9));

		String xml = new RuntimeStatisticsPacket(statistics).getChildElementXML();

		// The packet writes sessions, requests, connectionbus and then memory in this fixed order,
		// with fixed orders inside each group as well; "a<b&c" must come out as entities.
		assertTrue(xml.startsWith("<runtime_statistics xmlns=\"http://www.dravivo.com/protocol/iq#cloud\">"
				+ "<sessions><anonymous_sessions>3</anonymous_sessions><named_users>1</named_users>"
				+ "<named_user_sessions>2</named_user_sessions></sessions>"
				+ "<requests><request><name>a&lt;b&amp;c</name><value>7</value></request></requests>"
				+ "<connectionbus><update>4</update><insert>6</insert><delete>5</delete><select>8</select>"
				+ "<transaction>9</transaction></connectionbus>"), xml);
		assertTrue(xml.contains("<init_heap>106</init_heap>"), xml);
		// max_nonheap is the last element inside memory, and the packet closes right after it.
		assertTrue(xml.contains("<max_nonheap>100</max_nonheap></memory></runtime_statistics>"), xml);
	}

	@Test
	void runtimeErrorsKeepOnlyTheArraysObjects() {
		JSONArray errors = new JSONArray()
				.put(new JSONObject().put("timestamp", 12).put("message", "down").put("cause", "disk"))
				.put("not an error");

		RuntimeErrorsPacket packet = new RuntimeErrorsPacket(errors);

		assertEquals(1, packet.getErrors().size());
		// The timestamp is written as it is, while the message and the cause are wrapped in CDATA.
		assertEquals("<runtime_errors xmlns=\"http://www.dravivo.com/protocol/iq#cloud\"><error>"
				+ "<timestamp>12</timestamp><message><![CDATA[down]]></message><cause><![CDATA[disk]]></cause>"
				+ "</error></runtime_errors>", packet.getChildElementXML());
	}

	/** A parser on the start tag of the given XML, as Smack hands it to a provider. */
	private static XmlPullParser parserOn(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		// Namespace processing is switched on so that a provider sees the element's xmlns.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		// A new pull parser stands at START_DOCUMENT, and one next() moves it onto the root
		// element's start tag.
		parser.next();
		return parser;
	}

	@Test
	void errorDetailsAndDatabaseSettingsAreReadBackWithMarkupCharacters() throws Exception {
		// Both the feedback text and the JSON runtime feedback hold "<" or "&", so the read-back
		// only matches if the written XML protects them.
		JSONObject feedback = new JSONObject().put("trace", "List<String> & more");
		ErrorDetails details = (ErrorDetails) new ErrorDetailsProvider()
				.parseExtension(parserOn(new ErrorDetails("FAILED", "a < b", feedback).toXML()));
		assertEquals("a < b", details.getFeedback());
		assertEquals(feedback.toString(), details.getRuntimeFeedback().toString());

		// The password and the host both hold markup characters, and they are compared field by
		// field after parsing.
		DatabaseConfigurationIQ settings = new DatabaseConfigurationIQ("db&co:5432", "shop", "app", "p<w>&", "POSTGRESQL");
		settings.setType(IQ.Type.RESULT);
		DatabaseConfigurationIQ read = (DatabaseConfigurationIQ) new DatabaseConfigurationIQProvider()
				.parseIQ(parserOn(settings.getChildElementXML()));
		assertEquals("p<w>&", read.password);
		assertEquals("db&co:5432", read.host);
	}
}
