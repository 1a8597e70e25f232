/*
 * Runtime-statistics send request carried as an XMPP IQ, with an optional target address.
 * getChildElementXML writes a send_info element in the cloud namespace and adds the target only
 * when the IQ type is SET.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class SendRuntimeStatisticsIQ extends IQ
{
	public static final String SEND_INFO_ELEMENT = "send_info";
	public final String sendTo;
	
	public SendRuntimeStatisticsIQ(String sendTo) {
		this.sendTo = sendTo;
	}
	
	/**
	 * Leaves sendTo null; suits packets whose type is not SET, since only SET writes the field.
	 */
	public SendRuntimeStatisticsIQ() {
		this.sendTo = null;
	}
	
	@Override
	public String getChildElementXML()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<" + SEND_INFO_ELEMENT + " xmlns=\"" + "http://www.dravivo.com/protocol/iq#cloud" + "\">");
		// For GET, RESULT or ERROR the element is empty. sendTo is written unescaped, and a null
		// value appends the text "null".
		if (this.getType() == IQ.Type.SET) {
			strBuilder.append("<send_to>").append(sendTo).append("</send_to>");
		}
		strBuilder.append("</" + SEND_INFO_ELEMENT + ">");
	
		return strBuilder.toString();
	}
}
