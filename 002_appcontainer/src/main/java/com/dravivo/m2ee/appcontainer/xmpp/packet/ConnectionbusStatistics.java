/*
 * Plain holder for five connection bus operation counts, filled field by field by
 * RuntimeStatisticsPacket.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

public class ConnectionbusStatistics
{
	public Long insert;
	public Long delete;
	public Long select;
	public Long transaction;
	public Long update;
}
