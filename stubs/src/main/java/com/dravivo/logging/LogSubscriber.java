/*
 * Stand-in for the maker's logging library (com.dravivo.logging): a named receiver of log lines.
 * It is Observable, so a subscriber that rotates its output can tell its observers.
 */
package com.dravivo.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LogSubscriber extends Observable {
	private final String name;
	private final LogLevel autoSubscribeLevel;
	private final Map<ILogNode, LogLevel> subscriptions = new ConcurrentHashMap<ILogNode, LogLevel>();

	protected LogSubscriber(String name, LogLevel autoSubscribeLevel) {
		this.name = name;
		this.autoSubscribeLevel = autoSubscribeLevel;
	}

	public String getName() {
		return name;
	}

	/** The level at which this subscriber takes every node, null when it was given none. */
	public LogLevel getAutoSubscribeLevel() {
		return autoSubscribeLevel;
	}

	public Map<ILogNode, LogLevel> getSubscriptions() {
		return subscriptions;
	}

	public void subscribed(ILogNode node, LogLevel level) {
		subscriptions.put(node, level);
	}

	public void log(ILogNode node, LogLevel level, Object message, Throwable throwable) {
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ')
				.append(level.name()).append(' ').append(node.name()).append(" - ").append(message);
		if (throwable != null) {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace.toString().trim());
		}
		write(line.toString());
	}

	protected abstract void write(String line);

	public abstract void close();
}
