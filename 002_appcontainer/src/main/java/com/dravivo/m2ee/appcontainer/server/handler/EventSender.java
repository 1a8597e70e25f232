/*
 * An OSGi component that sends a parameterless low-on-resources event through EventAdmin. The
 * constructor stores itself in a static field, so getInstance returns null until construction and
 * the newest instance afterwards. sendLowOnResources needs the EventAdmin reference to have been
 * injected first.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.collect.Maps;

import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EventSender {
	private static EventSender instance = null;
	private EventAdmin eventAdmin;

	public static EventSender getInstance() {
		return instance;
	}

	public EventSender() {
		instance = this;
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public void sendLowOnResources() {
		Map<String, String> empty = Maps.newHashMap();

		Event event = new Event("com/dravivo/events/runtime/lowonresources", empty);

		eventAdmin.sendEvent(event);
	}

}
