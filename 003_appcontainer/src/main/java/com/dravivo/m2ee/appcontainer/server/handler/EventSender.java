/*
 * OSGi declarative-services component that posts a low-on-resources event through the injected
 * EventAdmin. The constructor stores the latest instance in a static field, so code outside the
 * component model, such as RuntimeHandler, can reach it through getInstance.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.util.HashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EventSender {

    /**
     * Stays null until the component framework constructs the class, so callers must check for
     * null.
     */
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
        // sendEvent delivers synchronously, with an empty property map.
        eventAdmin.sendEvent(new Event("com/dravivo/events/runtime/lowonresources", new HashMap<>()));
    }
}
