/*
 * Handles "start" by checking that the container has both a runtime and a runtime Jetty server,
 * then starting the runtime and after it the server. Failures from either step reach the caller as
 * AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.thirdparty.org.json.JSONObject

class StartAction(val appContainer: AppContainer) extends AdminAction("start", "Start the Dravivo Runtime") {
  private val logger: ILogNode = appContainer.getLogger

  override def execute(params: JSONObject): JSONObject = {
    if (appContainer.getRuntime() == null) {
      throw new AdminException("No Runtime instance available in AppContainer.")
    }

    // Both checks run before either start, so a missing server leaves the runtime unstarted.
    if (appContainer.getRuntimeServer == null) {
      throw new AdminException(
        "No Runtime Jetty server available. Please call update_appcontainer_configuration firstly.")
    }

    // If the runtime start throws, the Jetty server is never started.
    startRuntime()
    startRuntimeJettyServer()
    new JSONObject()
  }

  private def startRuntime(): Unit = {
    // Saved so the finally block restores the caller's context class loader even when the start
    // throws.
    val savedClassLoader: ClassLoader = Thread.currentThread().getContextClassLoader
    try {
      // run the start with the runtime's own class loader as context class loader
      Thread
        .currentThread()
        .setContextClassLoader(appContainer.getRuntime().getClass.getClassLoader)
      try {
        logger.debug("Starting Runtime")
        appContainer.getRuntime().start()
        logger.debug("Runtime started")
      } catch {
        case adminEx: AdminException =>
          throw adminEx
        // Other exceptions are wrapped, keeping the original as the cause.
        case e: Exception =>
          throw new AdminException("runtime.start() should not throw anything other than AdminException!", e)
      }
    } finally
      Thread.currentThread.setContextClassLoader(savedClassLoader)
  }

  private def startRuntimeJettyServer(): Unit = {
    try {
      logger.debug("Starting Runtime Jetty server")
      appContainer.getRuntimeServer.start()
      logger.debug("Runtime Jetty server started")
    } catch {
      case e: Exception =>
        throw new AdminException("Could not start Runtime Jetty server", e)
    }
  }
}
