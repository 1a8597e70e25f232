/*
 * Stand-in for the maker's logging library (com.dravivo.logging), which can't be had: only the
 * members the app container calls, written from those calls.
 */
package com.dravivo.logging;

import com.dravivo.m2ee.api.AdminException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ILogManager {

	/** Gives the node of that name, creating it when there is none yet. */
	ILogNode getLogNode(String name);

	boolean hasLogNode(String name);

	Map<String, ILogNode> allNodes();

	/**
	 * Makes a subscriber from the request's "name", "type" ("console" or "file"), "filename" (for
	 * a file), "level" (subscribes it to every node at that level) and "max_size" (bytes at which a
	 * file rotates).
	 */
	void createSubscriber(JSONObject params) throws AdminException;

	void removeLogSubscriber(String name) throws AdminException;

	/** Null when there is no subscriber of that name. */
	LogSubscriber getLogSubscriber(String name);

	Map<String, LogSubscriber> allSubscribers();

	/** Messages reach the subscribers only once logging is started. */
	void start() throws AdminException;

	void shutdown();

	List<LogMessage> getCriticalMessages();
}
