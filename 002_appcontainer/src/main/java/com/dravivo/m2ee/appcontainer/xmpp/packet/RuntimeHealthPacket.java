/*
 * Runtime health status carried as an XMPP IQ, built from a health-check JSON object.
 * getChildElementXML writes the health value and, when there is one, a diagnosis in CDATA inside a
 * runtime_health element.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class RuntimeHealthPacket extends IQ
{
	public static final String RUNTIME_HEALTH_ELEMENT = "runtime_health";
	public final String health;
	public final String diagnosis;
	
	public RuntimeHealthPacket(JSONObject healthcheckObj)
	{
		// The health key is required, and getString throws JSONException when it is missing.
		this.health = healthcheckObj.getString("health");
		// A missing diagnosis becomes an empty string rather than null, which lets
		// getChildElementXML test isEmpty and leave the diagnosis element out.
		this.diagnosis = healthcheckObj.has("diagnosis") ? healthcheckObj.getString("diagnosis") : "";
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<" + RUNTIME_HEALTH_ELEMENT + " xmlns=\"" + "http://www.dravivo.com/protocol/iq#cloud" + "\">");
		strBuilder.append("<health>").append(health).append("</health>");
		
		if (!diagnosis.isEmpty()) {
			strBuilder.append("<diagnosis>").append("<![CDATA[").append(diagnosis).append("]]>").append("</diagnosis>");
		}
		
		strBuilder.append("</" + RUNTIME_HEALTH_ELEMENT + ">");

		return strBuilder.toString();
	}
}
