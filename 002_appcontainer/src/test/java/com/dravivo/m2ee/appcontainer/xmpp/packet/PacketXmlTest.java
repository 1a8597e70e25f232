package com.dravivo.m2ee.appcontainer.xmpp.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PacketXmlTest {

	@Test
	void runtimeStatisticsFromJsonAreWrittenAsEscapedXml() {
		JSONObject memory = new JSONObject();
		String[] keys = { "max_nonheap", "committed_nonheap", "code", "eden", "permanent", "committed_heap",
				"init_heap", "init_nonheap", "tenured", "used_heap", "survivor", "used_nonheap", "max_heap" };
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

		assertTrue(xml.startsWith("<runtime_statistics xmlns=\"http://www.dravivo.com/protocol/iq#cloud\">"
				+ "<sessions><anonymous_sessions>3</anonymous_sessions><named_users>1</named_users>"
				+ "<named_user_sessions>2</named_user_sessions></sessions>"
				+ "<requests><request><name>a&lt;b&amp;c</name><value>7</value></request></requests>"
				+ "<connectionbus><update>4</update><insert>6</insert><delete>5</delete><select>8</select>"
				+ "<transaction>9</transaction></connectionbus>"), xml);
		assertTrue(xml.contains("<init_heap>106</init_heap>"), xml);
		assertTrue(xml.contains("<max_nonheap>100</max_nonheap></memory></runtime_statistics>"), xml);
	}

	@Test
	void runtimeErrorsKeepOnlyTheArraysObjects() {
		JSONArray errors = new JSONArray()
				.put(new JSONObject().put("timestamp", 12).put("message", "down").put("cause", "disk"))
				.put("not an error");

		RuntimeErrorsPacket packet = new RuntimeErrorsPacket(errors);

		assertEquals(1, packet.getErrors().size());
		assertEquals("<runtime_errors xmlns=\"http://www.dravivo.com/protocol/iq#cloud\"><error>"
				+ "<timestamp>12</timestamp><message><![CDATA[down]]></message><cause><![CDATA[disk]]></cause>"
				+ "</error></runtime_errors>", packet.getChildElementXML());
	}
}
