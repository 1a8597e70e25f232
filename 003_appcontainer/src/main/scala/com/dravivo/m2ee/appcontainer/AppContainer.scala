/*
 * Holds the M2EE admin state as an OSGi component: context admin servlets, name-keyed admin and
 * monitoring action maps, a MIME-type table and the runtime's Jetty server.
 * setupAdminHandlerAndActions builds the HTTP admin handler from the servlets bound so far and
 * registers the built-in actions. Requests then resolve actions per account through
 * getAdminActionByString. Shutdown stops the server's connectors, then the runtime, then the
 * server, then logging.
 */
package com.dravivo.m2ee.appcontainer

import com.dravivo.core.conf.Configuration
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.AdminHandlerErrorCode.ActionNotFound
import com.dravivo.m2ee.api._
import com.dravivo.m2ee.appcontainer.AppContainerConstants.Account
import com.dravivo.m2ee.appcontainer.actions._
import com.dravivo.m2ee.appcontainer.jmx.statistics._
import com.dravivo.m2ee.appcontainer.server.handler.HttpAdminHandler
import com.dravivo.util.InvalidRequestLimiterManager
import io.micrometer.core.instrument.MeterRegistry
import org.eclipse.jetty.http.MimeTypes

import javax.servlet.http.HttpServlet
import org.eclipse.jetty.server.Server
import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality}

import java.util
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

@Component(
  immediate = true,
  service = Array(classOf[IAppContainer]),
  property = Array(
    "event.topics:String=com/dravivo/events/container/started",
    "event.topics:String=com/dravivo/events/configuration/updated"
  )
)
class AppContainer @Activate() (
    @Reference runtime: IMxRuntime,
    @Reference logManager: ILogManager,
    @Reference meterRegistry: MeterRegistry,
    @Reference invalidRequestLimiterManager: InvalidRequestLimiterManager,
    @Reference configuration: Configuration
) extends AppContainerBase(logManager.getLogNode("M2EE")) {

  private val contextAdminServlets = mutable.Map[String, HttpServlet]()
  private val adminActions         = mutable.Map[String, AdminAction]()
  /**
   * Every monitoring action is also put into adminActions, so the admin account reaches both sets
   * while the monitoring account reaches only this one.
   */
  private val monitoringActions    = mutable.Map[String, AdminAction]()

  private val mimeTypes: MimeTypes                  = new MimeTypes
  /**
   * Null until setupAdminHandlerAndActions runs; shutdownAdminHandler wraps its use in Try, so
   * calling it earlier does not throw.
   */
  private var httpAdminHandler: HttpAdminHandler    = _
  private var runtimeServer: Option[Server]         = Option.empty

  // Runs during construction, so .js is mapped before any AddMimeTypeAction can add entries.
  addMimeType("js", "application/javascript")

  override def getRuntime(): IMxRuntime             = this.runtime
  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addContextAdminHandler(contextAdminHandler: ContextAdminHandler): Unit = {
    // A second handler with the same context path is rejected with IllegalArgumentException, and
    // the first servlet stays registered.
    contextAdminServlets.get(contextAdminHandler.contextPath()) match {
      case Some(_) =>
        throw new IllegalArgumentException(
          "Context path '" + contextAdminHandler.contextPath() + "' has already bean added to Admin handler."
        )
      case _ =>
    }
    contextAdminServlets += (contextAdminHandler.contextPath() -> contextAdminHandler.servlet)
  }

  override protected def setupAdminHandlerAndActions(): Unit = {
    // toMap copies the servlets bound at this moment, so context handlers bound afterwards never
    // reach this admin handler.
    httpAdminHandler = new HttpAdminHandler(this, logger, contextAdminServlets.toMap)
    logger.debug("Setting up AdminServer and registering AdminActions for M2EE...")
    registerAdminAction(new CloseStdIOAction)
    registerAdminAction(new StartLoggingAction(logManager))
    registerMonitoringAction(new EchoAction(logManager))
    registerMonitoringAction(new GetAdminActionInfoAction(this))
    registerAdminAction(new AddMimeTypeAction(this))
    registerAdminAction(new CreateLogSubscriberAction(logManager))
    registerAdminAction(new GetLogSettingsAction(logManager))
    registerAdminAction(new RemoveLogSubscriberAction(logManager))
    registerAdminAction(new SetLoglevelAction(logManager))
    registerAdminAction(new StartAction(this))
    registerAdminAction(new ShutdownAction(this))
    registerMonitoringAction(new GetAllThreadStackTracesAction)
    registerAdminAction(new UpdateAppContainerConfigurationAction(
      this,
      logger,
      registerMBeans,
      meterRegistry,
      invalidRequestLimiterManager,
      configuration
    ))
    registerAdminAction(new RuntimeStatusAction())
  }

  /**
   * Registering a name twice replaces the earlier action without warning.
   */
  override def registerAdminAction(adminAction: AdminAction): Unit = {
    adminActions += (adminAction.getName -> adminAction)
  }

  override def registerMonitoringAction(monitoringAction: AdminAction): Unit = {
    monitoringActions += (monitoringAction.getName -> monitoringAction)
    registerAdminAction(monitoringAction)
  }

  override def addMimeType(extension: String, mimeType: String): Unit = {
    mimeTypes.addMimeMapping(extension, mimeType)
  }

  override def getMimeType(fileName: String): String = {
    // The lookup yields null when no mapping matches; Option turns that into the debug log below
    // and a null return.
    val mimeType = Option(mimeTypes.getMimeByExtension(fileName))
    if (mimeType.isEmpty) {
      logger.debug("Could not find mime type for file '" + fileName + "'")
    }

    mimeType.orNull
  }

  def getRuntimeServer: Server = {
    runtimeServer.orNull
  }

  def getLogger: ILogNode = {
    logger
  }

  def getAdminActions: util.List[AdminAction] = {
    // Keyed by name, so a monitoring action that is also an admin action is listed once.
    (monitoringActions ++ adminActions).values.toList.asJava
  }

  /**
   * A null name and an unknown name both raise InfoAdminException(ActionNotFound). For example,
   * ShutdownAction is registered only as an admin action, so a MONITORING request for it fails
   * while an ADMIN request finds it.
   */
  def getAdminActionByString(account: Account, actionName: String): AdminAction = {
    (account, Option(actionName)) match {
      case (_, None) => throw new InfoAdminException(ActionNotFound)
      case (Account.MONITORING, Some(name)) =>
        monitoringActions.getOrElse(name, throw new InfoAdminException(ActionNotFound))
      case (Account.ADMIN, Some(name)) =>
        adminActions.getOrElse(name, throw new InfoAdminException(ActionNotFound))
    }
  }

  /**
   * Only one server may be set; a second call throws AdminException even when it passes the same
   * server.
   */
  def setRuntimeServer(server: Server): Unit = {
    runtimeServer match {
      case Some(_) => throw new AdminException("RuntimeServer already registered")
      case None    => runtimeServer = Option(server)
    }
  }

  override def shutDown(): Unit = {
    // Shadows the field with the current value, so the steps below work on one snapshot.
    val runtimeServer: Option[Server] = Option(getRuntimeServer)
    try {
      Option(getRuntime()).foreach { runtime =>
        logger.debug("Stopping to accept new requests for MxRuntime now.")
        // Connectors stop first so no new requests arrive while the runtime shuts down; the server
        // itself is stopped only after the runtime. If getRuntime() is null, none of this runs and
        // only logging is shut down.
        runtimeServer.foreach(server => {
          server.getConnectors.foreach(_.stop())
        })
        logger.debug("Stopping MxRuntime now.")
        runtime.shutdown()
        runtimeServer.foreach(stopServer)
      }
      logger.debug("Stopping Logging and AdminServer now.")
      logManager.shutdown()
    } catch {
      // Any exception from the steps above skips the remaining ones and falls back to stopping the
      // admin handler.
      case e: Exception =>
        logger.error("An exception occurred during Runtime Shutdown.", e)
        shutdownAdminHandler()
    }
  }

  override def shutdownAdminHandler(systemExit: Boolean): Unit = {
    // Try swallows any failure here, including an unset handler, so the exit below still happens
    // when requested.
    Try(httpAdminHandler.getServer.stop())
    if (systemExit) {
      exit()
    }
  }

  private[appcontainer] def stopServer(server: Server): Unit = server.stop()

  /**
   * Ends the whole JVM with status 0, whatever the reason for the shutdown.
   */
  private[appcontainer] def exit(): Unit =
    System.exit(0) // scalastyle:ignore regex
}
