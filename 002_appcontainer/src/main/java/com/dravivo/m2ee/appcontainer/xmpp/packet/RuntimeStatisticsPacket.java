/*
 * Runtime statistics carried as an XMPP IQ, in four groups: per-request counters, session counts,
 * connection bus operation counts and JVM memory figures. One constructor takes the parts
 * ready-made. The other parses them from a JSON object with requests, sessions, memory and
 * connectionbus keys, filling the holder classes SessionsStatistics, MemoryStatistics and
 * ConnectionbusStatistics. getChildElementXML uses XmlBuilder to write the same groups as nested
 * elements under runtime_statistics, with leaf names that mirror the JSON keys.
 */
package com.dravivo.m2ee.appcontainer.xmpp.packet;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeStatisticsPacket extends IQ
{
	/**
	 * Maps a request name to its count; the JSON constructor fills a HashMap, so the order in the
	 * XML follows hashing rather than the order of the source array.
	 */
	public final Map<String, Long> requestStats;
	public final SessionsStatistics sessionsStatistics;
	public final ConnectionbusStatistics connectionbusStatistics;
	public final MemoryStatistics memoryStatistics;
	
	/**
	 * Stores the given objects as they are; getChildElementXML dereferences all four, so none may
	 * be null when XML is produced.
	 */
	public RuntimeStatisticsPacket(
			Map<String, Long> requestStats,
			SessionsStatistics sessionsStatistics, 
			ConnectionbusStatistics connectionbusStatistics,
			MemoryStatistics memoryStatistics)
	{
		this.requestStats = requestStats;
		this.sessionsStatistics = sessionsStatistics;
		this.memoryStatistics = memoryStatistics;
		this.connectionbusStatistics = connectionbusStatistics;
	}
	
	/**
	 * Every key read here is required, and getJSONObject, getString or getLong throw JSONException
	 * when a key is missing or has the wrong type, so a partial statistics object cannot be built.
	 */
	public RuntimeStatisticsPacket(JSONObject runtimeStatistics)
	{
		JSONArray requestStatisticsArray = runtimeStatistics.getJSONArray("requests");
		this.requestStats = Maps.newHashMap();
		// Each array entry needs name and value keys. A repeated name overwrites the earlier one,
		// so entries {"name":"a","value":3} and {"name":"a","value":5} leave a mapped to 5.
		for (int i = 0; i < requestStatisticsArray.length(); i++) {
			requestStats.put(requestStatisticsArray.getJSONObject(i).getString("name"), requestStatisticsArray.getJSONObject(i).getLong("value"));
		}
		JSONObject sessionstat = runtimeStatistics.getJSONObject("sessions");
		this.sessionsStatistics = new SessionsStatistics();
		
		// getLong returns a primitive long that is autoboxed into the Long field, so these fields
		// are never null after this constructor.
		this.sessionsStatistics.namedUsers = sessionstat.getLong("named_users");
		this.sessionsStatistics.namedUserSessions = sessionstat.getLong("named_user_sessions");
		this.sessionsStatistics.anonymousSessions = sessionstat.getLong("anonymous_sessions");
		
		this.memoryStatistics = new MemoryStatistics();
		JSONObject memoryStats = runtimeStatistics.getJSONObject("memory");
		
		// JSON keys use underscores and sometimes other words than the fields; for example,
		// init_heap fills initialHeap and init_nonheap fills initialNonHeap.
		memoryStatistics.maxNonHeap = memoryStats.getLong("max_nonheap");
		memoryStatistics.committedNonHeap = memoryStats.getLong("committed_nonheap");
		memoryStatistics.code = memoryStats.getLong("code");
		memoryStatistics.eden = memoryStats.getLong("eden");
		memoryStatistics.permanent = memoryStats.getLong("permanent");
		memoryStatistics.committedHeap = memoryStats.getLong("committed_heap");
		memoryStatistics.initialHeap = memoryStats.getLong("init_heap");
		memoryStatistics.initialNonHeap = memoryStats.getLong("init_nonheap");
		memoryStatistics.tenured = memoryStats.getLong("tenured");
		memoryStatistics.usedHeap = memoryStats.getLong("used_heap");
		memoryStatistics.survivor = memoryStats.getLong("survivor");
		memoryStatistics.usedNonHeap = memoryStats.getLong("used_nonheap");
		memoryStatistics.maxHeap = memoryStats.getLong("max_heap");
		
		this.connectionbusStatistics = new ConnectionbusStatistics();
		// The connectionbus object is looked up again for each of the five counts; each lookup
		// returns the same nested object.
		this.connectionbusStatistics.update = runtimeStatistics.getJSONObject("connectionbus").getLong("update");
		this.connectionbusStatistics.delete = runtimeStatistics.getJSONObject("connectionbus").getLong("delete");
		this.connectionbusStatistics.insert = runtimeStatistics.getJSONObject("connectionbus").getLong("insert");
		this.connectionbusStatistics.select = runtimeStatistics.getJSONObject("connectionbus").getLong("select");
		this.connectionbusStatistics.transaction = runtimeStatistics.getJSONObject("connectionbus").getLong("transaction");
	}

	@Override
	public String getChildElementXML()
	{
		// The root is opened with the namespace, and each later open takes only a name; every open
		// is paired with a close of the same name, so nesting follows call order.
		XmlBuilder builder = new XmlBuilder();
		builder.open("runtime_statistics", "http://www.dravivo.com/protocol/iq#cloud");
		builder.open("sessions");
		// Session elements are written in the order anonymous, named users, named user sessions,
		// which differs from the order the JSON constructor reads them.
		builder.open("anonymous_sessions").write(sessionsStatistics.anonymousSessions).close("anonymous_sessions");
		builder.open("named_users").write(sessionsStatistics.namedUsers).close("named_users");
		builder.open("named_user_sessions").write(sessionsStatistics.namedUserSessions).close("named_user_sessions");
		builder.close("sessions");
		
		builder.open("requests");
		// Writes one request element per map entry; an empty map gives an empty requests element.
		for (Map.Entry<String, Long> entry : this.requestStats.entrySet()) {
			builder.open("request");
				builder.open("name").write(entry.getKey()).close("name");
				builder.open("value").write(entry.getValue()).close("value");
			builder.close("request");
		}
		builder.close("requests");
		
		builder.open("connectionbus");
			// The connection bus order here is update, insert, delete, select, transaction; leaf
			// names match the JSON keys read by the constructor.
			builder.open("update").write(connectionbusStatistics.update).close("update");
			builder.open("insert").write(connectionbusStatistics.insert).close("insert");
			builder.open("delete").write(connectionbusStatistics.delete).close("delete");
			builder.open("select").write(connectionbusStatistics.select).close("select");
			builder.open("transaction").write(connectionbusStatistics.transaction).close("transaction");
		builder.close("connectionbus");
		
		builder.open("memory");
			// Memory element names are the JSON key names, such as init_heap, not the field names,
			// so XML and JSON use one vocabulary.
			builder.open("max_heap").write(memoryStatistics.maxHeap).close("max_heap");
			builder.open("used_nonheap").write(memoryStatistics.usedNonHeap).close("used_nonheap");
			builder.open("survivor").write(memoryStatistics.survivor).close("survivor");
			builder.open("used_heap").write(memoryStatistics.usedHeap).close("used_heap");
			builder.open("tenured").write(memoryStatistics.tenured).close("tenured");
			builder.open("code").write(memoryStatistics.code).close("code");
			builder.open("init_nonheap").write(memoryStatistics.initialNonHeap).close("init_nonheap");
			builder.open("init_heap").write(memoryStatistics.initialHeap).close("init_heap");
			builder.open("committed_heap").write(memoryStatistics.committedHeap).close("committed_heap");
			builder.open("permanent").write(memoryStatistics.permanent).close("permanent");
			builder.open("eden").write(memoryStatistics.eden).close("eden");
			builder.open("committed_nonheap").write(memoryStatistics.committedNonHeap).close("committed_nonheap");
			builder.open("max_nonheap").write(memoryStatistics.maxNonHeap).close("max_nonheap");
		builder.close("memory");
		
		// Closing the root last completes the nesting begun by the first open.
		builder.close("runtime_statistics");
		return builder.toString();
	}
}
