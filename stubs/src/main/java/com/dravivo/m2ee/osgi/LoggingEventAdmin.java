/*
 * Stand-in for the OSGi framework's EventAdmin service: it logs each event it is sent.
 */
package com.dravivo.m2ee.osgi;

import com.dravivo.logging.ILogNode;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class LoggingEventAdmin implements EventAdmin {
	private final ILogNode logger;

	public LoggingEventAdmin(ILogNode logger) {
		this.logger = logger;
	}

	@Override
	public void postEvent(Event event) {
		sendEvent(event);
	}

	@Override
	public void sendEvent(Event event) {
		logger.info("Event " + event.getTopic());
	}
}
