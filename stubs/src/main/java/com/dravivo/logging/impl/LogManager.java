/*
 * Stand-in for the maker's logging library (com.dravivo.logging): the log manager the container
 * is bound to. Nodes, subscribers and the critical messages kept for the health check.
 */
package com.dravivo.logging.impl;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.impl.subscribers.ConsoleSubscriber;
import com.dravivo.logging.impl.subscribers.FileSubscriber;
import com.dravivo.m2ee.api.AdminException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LogManager implements ILogManager {
	/** The result codes of create_log_subscriber and start_logging for these failures. */
	private static final int ERR_INVALID_TYPE = 2;
	private static final int ERR_NAME_EXISTS = 3;
	private static final int ERR_ALREADY_LOGGING = 2;

	private final Map<String, ILogNode> nodes = new ConcurrentSkipListMap<String, ILogNode>();
	private final Map<String, LogSubscriber> subscribers = new ConcurrentSkipListMap<String, LogSubscriber>();
	private final List<LogMessage> criticalMessages = new CopyOnWriteArrayList<LogMessage>();
	private volatile boolean started;

	@Override
	public synchronized ILogNode getLogNode(String name) {
		ILogNode node = nodes.get(name);
		if (node == null) {
			node = new LogNode(name, this);
			nodes.put(name, node);
			for (LogSubscriber subscriber : subscribers.values()) {
				if (subscriber.getAutoSubscribeLevel() != null) {
					node.subscribe(subscriber, subscriber.getAutoSubscribeLevel());
				}
			}
		}
		return node;
	}

	@Override
	public boolean hasLogNode(String name) {
		return nodes.containsKey(name);
	}

	@Override
	public Map<String, ILogNode> allNodes() {
		return nodes;
	}

	@Override
	public synchronized void createSubscriber(JSONObject params) throws AdminException {
		String name = params.getString("name");
		if (subscribers.containsKey(name)) {
			throw new AdminException("A log subscriber named '" + name + "' already exists", ERR_NAME_EXISTS);
		}
		LogLevel level = null;
		String levelName = params.optString("level", null);
		if (levelName != null) {
			try {
				level = LogLevel.valueOf(levelName);
			} catch (IllegalArgumentException e) {
				throw new AdminException("Unknown LogLevel " + levelName);
			}
		}
		String type = params.optString("type", null);
		LogSubscriber subscriber;
		if ("console".equals(type)) {
			subscriber = new ConsoleSubscriber(name, level);
		} else if ("file".equals(type)) {
			subscriber = new FileSubscriber(name, level, new File(params.getString("filename")),
					params.optLong("max_size", 0));
		} else {
			throw new AdminException("Unknown log subscriber type '" + type + "'", ERR_INVALID_TYPE);
		}
		subscribers.put(name, subscriber);
		if (level != null) {
			for (ILogNode node : nodes.values()) {
				node.subscribe(subscriber, level);
			}
		}
	}

	@Override
	public synchronized void removeLogSubscriber(String name) throws AdminException {
		LogSubscriber subscriber = subscribers.remove(name);
		if (subscriber == null) {
			throw new AdminException("Unknown LogSubscriber " + name);
		}
		for (ILogNode node : nodes.values()) {
			node.getSubscribers().remove(subscriber);
		}
		subscriber.close();
	}

	@Override
	public LogSubscriber getLogSubscriber(String name) {
		return subscribers.get(name);
	}

	@Override
	public Map<String, LogSubscriber> allSubscribers() {
		return subscribers;
	}

	@Override
	public synchronized void start() throws AdminException {
		if (started) {
			throw new AdminException("Logging has already been started", ERR_ALREADY_LOGGING);
		}
		started = true;
	}

	@Override
	public synchronized void shutdown() {
		started = false;
		for (LogSubscriber subscriber : subscribers.values()) {
			subscriber.close();
		}
	}

	@Override
	public List<LogMessage> getCriticalMessages() {
		return criticalMessages;
	}

	boolean isStarted() {
		return started;
	}

	void addCriticalMessage(LogMessage message) {
		criticalMessages.add(message);
	}
}
