/*
 * Plain holder for thirteen JVM memory figures as boxed Longs, which stay null until set.
 * RuntimeStatisticsPacket fills them from its memory JSON object and writes them back out as XML.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

public class MemoryStatistics
{
	public Long maxNonHeap;
	public Long committedNonHeap;
	public Long eden;
	public Long permanent;
	public Long committedHeap;
	public Long initialHeap;
	public Long initialNonHeap;
	public Long code;
	public Long tenured;
	public Long usedHeap;
	public Long survivor;
	public Long usedNonHeap;
	public Long maxHeap;
}
