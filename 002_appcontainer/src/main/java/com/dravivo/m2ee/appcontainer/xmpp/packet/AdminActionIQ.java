/*
 * Carries one administrative action as a single JSON object inside an XMPP IQ. The first
 * constructor builds {"action": name, "params": params}, while the second wraps an object that has
 * already been parsed. The getters read keys back out of that object, and getChildElementXML
 * writes the whole object as JSON text in a CDATA section of an adminaction element in the cloud
 * namespace.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class AdminActionIQ extends IQ
{
	public final static String MXCLOUD_IQ_NS = "http://www.dravivo.com/protocol/iq#cloud";
	public static final String ADMIN_ACTION_ELEMENT = "adminaction";

	private JSONObject jsonObject = new JSONObject();

	public AdminActionIQ(String actionName, JSONObject params)
	{
		// put returns the same JSONObject, so the two calls chain onto the field; a null params is
		// not stored by org.json, and getParams would then throw.
		jsonObject.put("action", actionName).put("params", params);
	}

	public AdminActionIQ(JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;
	}

	public String getActionName()
	{
		return jsonObject.getString("action");
	}

	public JSONObject getParams()
	{
		return jsonObject.getJSONObject("params");
	}
	
	/**
	 * Only an object passed to the second constructor can carry a feedback key; org.json's
	 * getJSONObject throws JSONException when the key is absent.
	 */
	public JSONObject getFeedback()
	{
		return jsonObject.getJSONObject("feedback");
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("<" + ADMIN_ACTION_ELEMENT + " xmlns=\"" + MXCLOUD_IQ_NS
				+ "\">");
		strBuilder.append("<![CDATA[" + jsonObject.toString() + "]]>");
		strBuilder.append("</" + ADMIN_ACTION_ELEMENT + ">");

		return strBuilder.toString();
	}
}
