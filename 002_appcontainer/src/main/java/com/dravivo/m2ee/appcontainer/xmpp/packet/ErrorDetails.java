/*
 * Error details that travel as an XMPP packet extension: an error type, a feedback text and,
 * optionally, structured runtime feedback as JSON. The fields are set through the constructors or
 * the setters and are read back through the getters. toXML emits a details element whose name and
 * namespace match getElementName and getNamespace.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ErrorDetails implements PacketExtension {
	private String type;
	private String feedback;
	/**
	 * Stays null unless given to the three-argument constructor or to setRuntimeFeedback; toXML
	 * relies on that null to leave the element out.
	 */
	private JSONObject runtimeFeedback;
	
	public ErrorDetails() {
		super();	
	}

	public ErrorDetails(String type, String feedback) {
		super();
		this.type = type;
		this.feedback = feedback;
	}

	/**
	 * Delegates to the two-argument constructor, so type and feedback are set before the JSON
	 * object is attached.
	 */
	public ErrorDetails(String type, String feedback, JSONObject runtimeErrors) {
		this(type, feedback);
		this.runtimeFeedback = runtimeErrors;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	/**
	 * Takes JSON text rather than an object and parses it here; text that is not a valid JSON
	 * object makes the JSONObject constructor throw JSONException, and the previous value is kept.
	 */
	public final void setRuntimeFeedback(String runtimeFeedback) {
		this.runtimeFeedback = new JSONObject(runtimeFeedback);
	}

	public final String getType() {
		return type;
	}

	public final String getFeedback() {
		return feedback;
	}
	
	public final JSONObject getRuntimeFeedback() {
		return runtimeFeedback;
	}

	/**
	 * Must stay equal to the element name that toXML writes.
	 */
	@Override
	public String getElementName() {
		return "details";
	}

	/**
	 * Must stay equal to the xmlns that toXML writes.
	 */
	@Override
	public String getNamespace() {
		return "http://www.dravivo.com/protocol/iq#cloud";
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<details xmlns=\""
				+ "http://www.dravivo.com/protocol/iq#cloud" + "\">");
		// String concatenation turns a null type into the text "null"; the type is written without
		// escaping, unlike runtime feedback.
		strBuilder.append("<errortype>" + this.type
				+ "</errortype>");
		// Feedback goes into CDATA, so markup characters in it pass through unescaped; a null
		// feedback likewise becomes "null".
		strBuilder.append("<feedback>" + "<![CDATA["
				+ feedback + "]]>" + "</feedback>");
		
		// The runtimefeedback element is left out when no runtime feedback was given; when
		// present, its JSON text is written escaped.
		if (runtimeFeedback != null) {
			strBuilder.append("<runtimefeedback>" + StringUtils.escapeForXML(runtimeFeedback.toString()) + "</runtimefeedback>");
		}
		
		strBuilder.append("</details>");

		return strBuilder.toString();
	}
}
