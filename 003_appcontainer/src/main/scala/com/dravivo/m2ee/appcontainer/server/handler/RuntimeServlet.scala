/*
 * Servlet that wraps each HTTP request in runtime request and response objects and passes them to
 * the app container's runtime. It attaches Jetty's multipart configuration for multipart bodies,
 * logs anything thrown and closes the response writer in all cases. Before each request it checks
 * whether the server thread pool is saturated. If it is, at most once per minute across threads,
 * it sends a low-on-resources event and logs critically.
 */
package com.dravivo.m2ee.appcontainer.server.handler

import com.dravivo.core.conf.Configuration
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.m2ee.appcontainer.server.Util
import com.dravivo.m2ee.appcontainer.server.request.{HttpMxRuntimeRequest, HttpMxRuntimeResponse}
import com.dravivo.util.InvalidRequestLimiterManager
import javax.servlet.MultipartConfigElement
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import org.eclipse.jetty.util.thread.QueuedThreadPool

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

private object RuntimeServlet {
  private val location = System.getProperty("java.io.tmpdir")
  /**
   * 100 KiB, the size above which an uploaded part is written to the temp directory instead of
   * being kept in memory.
   */
  private val fileSizeThreshold = 1024 * 100
  /**
   * Under the servlet API, -1 means no limit on file or request size.
   */
  private val maxFileSize: Long = -1
  private val maxRequestize: Long = -1
  val MultipartConfig = new MultipartConfigElement(location, maxFileSize, maxRequestize, fileSizeThreshold)

  def isMultipart(request: HttpServletRequest): Boolean = {
    Option(request.getContentType).exists(_.startsWith("multipart/"))
  }
}

@SerialVersionUID(-3505147469505565837L)
class RuntimeServlet(
  appContainer: AppContainer,
  logger: ILogNode,
  threadPool: QueuedThreadPool,
  invalidRequestLimiterManager: InvalidRequestLimiterManager,
  configuration: Configuration
) extends HttpServlet {

  private val runtime = appContainer.getRuntime()
  private val logDate: AtomicLong = new AtomicLong(System.currentTimeMillis)

  override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    checkServerThreadPoolUsage()

    val mxRuntimeResponse = new HttpMxRuntimeResponse(request, response, appContainer.getSameSitePolicy)

    val mxRuntimeRequest = new HttpMxRuntimeRequest(request, appContainer, invalidRequestLimiterManager, configuration)
    try {
      if (RuntimeServlet.isMultipart(request)) {
        // Jetty reads this request attribute to allow multipart parsing, so it must be set before
        // the runtime reads the parts.
        request.setAttribute("org.eclipse.jetty.multipartConfig", RuntimeServlet.MultipartConfig)
      }
      runtime.processRequest(mxRuntimeRequest, mxRuntimeResponse)
    } catch {
      // AssertionError is a subtype of Error, so this case must come before the Error case for it
      // to be logged at error rather than critical level.
      case assertionError: AssertionError =>
        logger.error(Util.processAccessControlException("An unhandled assertion error occurred in the MxRuntime.", assertionError), assertionError)
      case error: Error =>
        logger.critical(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", error), error)
      case throwable: Throwable =>
        logger.error(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", throwable), throwable)
    } finally {
      // Runs even when processing threw. An IOException here is logged and not propagated.
      try mxRuntimeResponse.getWriter.close()
      catch {
        case e: IOException =>
          logger.error("Could not get response writer in order to close it.", e)
      }
    }
  }

  private def checkServerThreadPoolUsage(): Unit = {
    if (threadPool.getThreads == threadPool.getMaxThreads) {
      val now = System.currentTimeMillis
      val oldDate = logDate.get
      // The compareAndSet lets only one thread log once the interval has passed. Example: last log
      // at t=0 and a request at t=60001 logs and stores 60001, while a concurrent request fails
      // the CAS. Because logDate starts at construction, the first log comes at least a minute
      // after construction.
      if (now - oldDate > 60000 && logDate.compareAndSet(oldDate, now)) {
        // If EventSender has no instance yet, only the log line is written.
        Option(EventSender.getInstance).foreach(_.sendLowOnResources())
        logger.critical("Low on resources, maximum number of threads are in use (" + threadPool.getMaxThreads + ")")
      }
    }
  }
}
