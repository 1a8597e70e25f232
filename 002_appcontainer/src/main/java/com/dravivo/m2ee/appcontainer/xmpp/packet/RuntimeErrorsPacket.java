/*
 * Runtime error reports carried as an XMPP IQ. The constructor keeps only the JSON objects found
 * in a JSON array, each error is read back as a JSONObject, and getChildElementXML writes one
 * error element per entry inside a runtime_errors element.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeErrorsPacket extends IQ
{
	public static final String RUNTIME_ERRORS_ELEMENT = "runtime_errors";
	private final Collection<JSONObject> errors;

	public RuntimeErrorsPacket(JSONArray errorArray)
	{
		// Iterables.filter drops every element that is not a JSONObject; for example, an array
		// holding an object, the string "x" and the number 5 keeps one error. Order is preserved,
		// and the result is immutable.
		this.errors = ImmutableList.copyOf(Iterables.filter(errorArray, JSONObject.class));
	}
	
	public Collection<JSONObject> getErrors() {
		// The list is immutable, so callers cannot change the stored errors.
		return ImmutableList.copyOf(errors);
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<" + RUNTIME_ERRORS_ELEMENT + " xmlns=\"" + "http://www.dravivo.com/protocol/iq#cloud" + "\">");
		
		for (JSONObject error : errors)
		{
			// Each error must have timestamp, message and cause keys, or get throws JSONException
			// and no XML is produced. The timestamp is written as is; message and cause go into
			// CDATA.
			strBuilder.append("<error>")
				.append("<timestamp>").append(error.get("timestamp")).append("</timestamp>")
				.append("<message>").append("<![CDATA[").append(error.get("message")).append("]]>").append("</message>")
				.append("<cause>").append("<![CDATA[").append(error.get("cause")).append("]]>").append("</cause>")
			.append("</error>");
		}
		strBuilder.append("</" + RUNTIME_ERRORS_ELEMENT + ">");

		return strBuilder.toString();
	}
}
