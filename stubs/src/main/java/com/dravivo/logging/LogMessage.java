/*
 * Stand-in for the maker's logging library (com.dravivo.logging): one logged message, as kept for
 * the health check.
 */
package com.dravivo.logging;

public class LogMessage {
	public final long timestamp;
	public final String message;
	/** The throwable's text, null when the message had none. */
	public final String cause;

	public LogMessage(long timestamp, String message, String cause) {
		this.timestamp = timestamp;
		this.message = message;
		this.cause = cause;
	}
}
