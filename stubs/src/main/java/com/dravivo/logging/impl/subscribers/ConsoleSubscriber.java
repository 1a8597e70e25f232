/*
 * Stand-in for the maker's logging library (com.dravivo.logging): a subscriber that writes its
 * lines to standard output.
 */
package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;

public class ConsoleSubscriber extends LogSubscriber {

	public ConsoleSubscriber(String name, LogLevel autoSubscribeLevel) {
		super(name, autoSubscribeLevel);
	}

	@Override
	protected void write(String line) {
		System.out.println(line);
	}

	@Override
	public void close() {
		System.out.flush();
	}
}
