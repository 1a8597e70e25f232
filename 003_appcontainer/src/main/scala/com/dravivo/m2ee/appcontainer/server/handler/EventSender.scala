/*
 * OSGi component that publishes a runtime low-on-resources event through EventAdmin. It also keeps
 * the most recently constructed instance in a static holder, so code outside OSGi can reach it.
 */
package com.dravivo.m2ee.appcontainer.server.handler

import java.util

import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventAdmin}

@Component
class EventSender {
  EventSender.instance = Some(this)

  private var eventAdmin: Option[EventAdmin] = None

  @Reference
  def setEventAdmin(admin: EventAdmin): Unit = {
    eventAdmin = Option(admin)
  }

  def sendLowOnResources(): Unit = {
    eventAdmin.get.sendEvent(new Event("com/dravivo/events/runtime/lowonresources", new util.HashMap[String, Any]))
  }
}

object EventSender {
  private var instance: Option[EventSender] = None

  /**
   * Returns null until an instance has been constructed.
   */
  def getInstance: EventSender = instance.orNull
}
