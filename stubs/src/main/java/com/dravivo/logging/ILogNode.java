/*
 * Stand-in for the maker's logging library (com.dravivo.logging): a named log node.
 */
package com.dravivo.logging;

import java.util.Map;

public interface ILogNode {

	String name();

	/** The subscribers of this node, each with the lowest level it takes from it. */
	Map<LogSubscriber, LogLevel> getSubscribers();

	void subscribe(LogSubscriber subscriber, LogLevel level);

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	void trace(Object message);

	void trace(Object message, Throwable throwable);

	void debug(Object message);

	void debug(Object message, Throwable throwable);

	void info(Object message);

	void info(Object message, Throwable throwable);

	void warn(Object message);

	void warn(Object message, Throwable throwable);

	void error(Object message);

	void error(Object message, Throwable throwable);

	void critical(Object message);

	void critical(Object message, Throwable throwable);
}
