/*
 * Stand-in for the maker's logging library (com.dravivo.logging): a log node that hands each
 * message to the subscribers whose level takes it.
 */
package com.dravivo.logging.impl;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogNode implements ILogNode {
	private final String name;
	private final LogManager manager;
	private final Map<LogSubscriber, LogLevel> subscribers = new ConcurrentHashMap<LogSubscriber, LogLevel>();

	LogNode(String name, LogManager manager) {
		this.name = name;
		this.manager = manager;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Map<LogSubscriber, LogLevel> getSubscribers() {
		return subscribers;
	}

	@Override
	public void subscribe(LogSubscriber subscriber, LogLevel level) {
		subscribers.put(subscriber, level);
		subscriber.subscribed(this, level);
	}

	@Override
	public boolean isTraceEnabled() {
		return isEnabled(LogLevel.TRACE);
	}

	@Override
	public boolean isDebugEnabled() {
		return isEnabled(LogLevel.DEBUG);
	}

	private boolean isEnabled(LogLevel level) {
		for (LogLevel subscribed : subscribers.values()) {
			if (subscribed.accepts(level)) {
				return true;
			}
		}
		return false;
	}

	private void log(LogLevel level, Object message, Throwable throwable) {
		if (level == LogLevel.CRITICAL) {
			manager.addCriticalMessage(new LogMessage(System.currentTimeMillis(), String.valueOf(message),
					throwable == null ? null : throwable.toString()));
		}
		if (!manager.isStarted()) {
			return;
		}
		for (Map.Entry<LogSubscriber, LogLevel> entry : subscribers.entrySet()) {
			if (entry.getValue().accepts(level)) {
				entry.getKey().log(this, level, message, throwable);
			}
		}
	}

	@Override
	public void trace(Object message) {
		log(LogLevel.TRACE, message, null);
	}

	@Override
	public void trace(Object message, Throwable throwable) {
		log(LogLevel.TRACE, message, throwable);
	}

	@Override
	public void debug(Object message) {
		log(LogLevel.DEBUG, message, null);
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		log(LogLevel.DEBUG, message, throwable);
	}

	@Override
	public void info(Object message) {
		log(LogLevel.INFO, message, null);
	}

	@Override
	public void info(Object message, Throwable throwable) {
		log(LogLevel.INFO, message, throwable);
	}

	@Override
	public void warn(Object message) {
		log(LogLevel.WARNING, message, null);
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		log(LogLevel.WARNING, message, throwable);
	}

	@Override
	public void error(Object message) {
		log(LogLevel.ERROR, message, null);
	}

	@Override
	public void error(Object message, Throwable throwable) {
		log(LogLevel.ERROR, message, throwable);
	}

	@Override
	public void critical(Object message) {
		log(LogLevel.CRITICAL, message, null);
	}

	@Override
	public void critical(Object message, Throwable throwable) {
		log(LogLevel.CRITICAL, message, throwable);
	}
}
