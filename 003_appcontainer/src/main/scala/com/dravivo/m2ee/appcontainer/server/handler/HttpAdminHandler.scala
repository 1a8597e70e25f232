/*
 * Builds a Jetty servlet context that maps each configured context path to its servlet and sends
 * every other path to a catch-all servlet. It also turns an AdminException into a JSON error
 * result. processAdminException fills the result fields and logs the exception when the result
 * code is 1. It logs critically when the cause chain ends in an Error. It returns Some(500) only
 * if writing the JSON fails, and the Java variant wraps that value as an OptionalInt.
 */
package com.dravivo.m2ee.appcontainer.server.handler

import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{AdminException, InfoAdminException}
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.thirdparty.org.json.{JSONException, JSONObject}
import javax.servlet.http.HttpServlet
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}

import java.util.OptionalInt
import scala.annotation.tailrec
import scala.jdk.OptionConverters.RichOption
import scala.util.Try

class HttpAdminHandler(
  appContainer: AppContainer,
  logNode: ILogNode,
  contextRequestHandlers: Map[String, HttpServlet]
) extends HttpAdminHandlerBase(appContainer, logNode) {
  /**
   * The handler passes itself as the default servlet, so requests for paths not in
   * contextRequestHandlers are served by it.
   */
  override protected def createHandler(): Handler =
    HttpAdminHandler.createHandler(contextRequestHandlers, this, logNode)
}

object HttpAdminHandler {
  def createHandler(contextRequestHandlers: Map[String, HttpServlet], defaultServlet: HttpServlet, logNode: ILogNode): Handler = {
    val handler = new ServletContextHandler
    contextRequestHandlers.foreach {
      case (contextPath, servlet) =>
        handler.addServlet(new ServletHolder(servlet), contextPath)
        logNode.info(s"Added admin request handler '$contextPath' with servlet class '${servlet.getClass.getCanonicalName}'")
    }
    handler.addServlet(new ServletHolder(defaultServlet), "/*")
    handler
  }

  /**
    * Fills given JSONObject given AdminException
    */
  def processAdminException(result: JSONObject, adminException: AdminException)(implicit logNode: ILogNode): Option[Int] = {
    def process(): Unit = {
      val message = adminException match {
        case InfoAdminException(info) => info
        case _ => s"${adminException.getClass} occurred while executing an admin action request. See logging output for details."
      }
      result.put("result", adminException.getResultCode)
      result.put("message", message)
      Option(adminException.getFeedback).foreach(feedback => result.put("feedback", feedback))
      Option(adminException.getCause).foreach { cause =>
        result.put(
          "cause", s"${cause.getClass} occurred while executing an admin action request. See logging output for details."
        )

        // Only an Error at the bottom of the cause chain adds a critical log. For example, an
        // OutOfMemoryError wrapped in a RuntimeException is logged critically.
        getRootCause(cause) match {
          case rootCause: Error =>
            logNode.critical(rootCause.getMessage)
          case _ =>
          // Not logging anything extra
        }
      }

      // Result code 1 also adds the stacktrace and actionname fields and logs the full exception.
      // Other codes only fill result, message and any feedback or cause.
      if (adminException.getResultCode == 1) {
        result.put("stacktrace", "See logging output for stack trace.")
        result.put("actionname", adminException.getActionName)

        val logMessage = Option(adminException.getActionName)
          .fold(adminException.getMessage)(a => s"An error occurred while executing action '$a'.")

        logNode.error(logMessage, adminException)
      }
    }

    // Success yields None. A JSONException from any put logs the partial JSON and yields
    // Some(500). Any other exception is rethrown by get.
    Try(process())
      .map(_ => None)
      .recover {
        case e: JSONException =>
          logNode.error(s"JSONException occurred during exception handling, JSON result so far: ${result.toString}", e)
          Some(500)
      }
      .get
  }

  def processAdminExceptionJava(result: JSONObject, adminException: AdminException)(implicit logger: ILogNode): OptionalInt =
    processAdminException(result, adminException)(logger).toJavaPrimitive

  @tailrec
  private def getRootCause(throwable: Throwable): Throwable = {
    val cause = throwable.getCause
    if (cause == null) {
      throwable
    } else {
      getRootCause(cause)
    }
  }
}
