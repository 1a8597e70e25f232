/*
 * Stand-in for the maker's logging library (com.dravivo.logging): log levels, lowest first.
 * A subscriber at NONE takes nothing.
 */
package com.dravivo.logging;

public enum LogLevel {
	TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL, NONE;

	/** Whether a subscriber at this level takes a message of the given level. */
	public boolean accepts(LogLevel messageLevel) {
		return this != NONE && messageLevel.compareTo(this) >= 0;
	}
}
