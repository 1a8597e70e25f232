/*
 * Plain holder for three session counts as boxed Longs, filled from the sessions JSON object by
 * RuntimeStatisticsPacket.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

public class SessionsStatistics {
	public Long namedUsers;
	public Long namedUserSessions;
	public Long anonymousSessions;
}
