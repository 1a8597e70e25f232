/*
 * Adapts a servlet request to the runtime's request interface, passing body, parameter, header and
 * cookie reads straight through to the servlet request. Cookies and the single uploaded file part
 * are parsed lazily on first use and then cached for the object's lifetime. Blocking checks and
 * invalid-request marking both key the shared limiter manager by the host-only session cookie,
 * falling back to the remote address.
 */
package com.dravivo.m2ee.appcontainer.server.request

import com.dravivo.core.conf.Configuration
import com.dravivo.m2ee.api.{IAppContainer, MxRuntimeRequest}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.{InvalidRequestLimiter, InvalidRequestLimiterManager}
import org.apache.commons.io.IOUtils

import java.io.{IOException, InputStream}
import java.nio.charset.Charset
import javax.servlet.http.{Cookie, HttpServletRequest, Part}
import scala.jdk.CollectionConverters.CollectionHasAsScala

class HttpMxRuntimeRequest(request: HttpServletRequest, m2ee: IAppContainer, invalidRequestLimiterManager: InvalidRequestLimiterManager, configuration: Configuration) extends MxRuntimeRequest {
  override def getContext(): IAppContainer = m2ee

  override def getRequestString(): String = {
    // This drains the body stream, so later reads of getInputStream see no data. A body without
    // a declared charset is read as UTF-8.
    try IOUtils.toString(request.getInputStream, Charset.forName(Option(request.getCharacterEncoding).getOrElse("UTF-8")))
    catch {
      case e: IOException =>
        throw new RuntimeException("Error extracting requestString from request", e)
    }
  }

  override def getParameter(paramName: String): String = request.getParameter(paramName)

  override def getCookie(paramName: String): String = getCookie(paramName, isHostOnly = false)

  /**
   * With isHostOnly, a cookie with the __Host- prefix wins. For example, for "sid" it tries
   * "__Host-sid", then "sid", and returns null if neither exists.
   */
  override def getCookie(paramName: String, isHostOnly: Boolean): String = {
    if (isHostOnly) {
      cookies.get(s"""__Host-$paramName""").orElse(cookies.get(paramName)).orNull
    } else {
      cookies.get(paramName).orNull
    }
  }

  /**
   * Built once per request. When cookie names repeat, the last value is kept, since toMap
   * overwrites earlier keys.
   */
  private lazy val cookies: Map[String, String] = parseCookies(request.getCookies)

  private def parseCookies(cookies: Array[Cookie]): Map[String, String] = {
    if (cookies == null) return Map.empty
    cookies.map(c => c.getName -> c.getValue).toMap
  }

  /**
   * Any POST counts as an upload here. Whether a file is actually present is checked only when
   * fileItem is parsed.
   */
  override def isFileUpload(): Boolean = request.getMethod == "POST"

  override def getRemoteAddr(): String = request.getRemoteAddr

  override def getInputStream(): InputStream = request.getInputStream

  override def getFileItemStream(): InputStream = fileItem.getInputStream

  override def getResourcePath(): String = request.getPathInfo

  override def getHeader(header: String): String = request.getHeader(header)

  override def getFileItemName(): String = fileItem.getName

  override def getHttpServletRequest(): HttpServletRequest = request

  /**
   * Lazy, so a non-POST request, or one with zero or several file parts, throws only when the file
   * stream or name is first requested.
   */
  private lazy val fileItem: Part = parseFileItems()

  private def parseFileItems(): Part = {
    def throwMissingFile = throw new RuntimeException("Request does not contain any files")

    if (!isFileUpload()) throwMissingFile
    try {
      // Only parts whose content-disposition is an attachment or names a file, as a form's file
      // field does, count. Parts with no such header are skipped.
      val fileParts = request.getParts.asScala.filter(p => Option(p.getHeader("content-disposition")).exists(d => d.contains("attachment") || d.contains("filename=")))
      if (fileParts.isEmpty) throwMissingFile
      if (fileParts.size > 1) throw new RuntimeException("Request contains too many files")
      fileParts.head
    } catch {
      case e: IOException => throw new RuntimeException(e)
    }
  }

  override def createFingerprint(): Array[Byte] = new Array[Byte](0)

  override def shouldBeBlocked: Boolean = {
    // A def, so the address lookup runs only when the session cookie is absent or has no limiter.
    def fromIP: Option[InvalidRequestLimiter] = invalidRequestLimiterManager.get(getRemoteAddr())

    // Prefer the limiter of the session, falling back to the one of the remote address
    Option(getCookie(configuration.getSessionIdCookieName, isHostOnly = true))
      .fold(fromIP)(sessionId => invalidRequestLimiterManager.get(sessionId).orElse(fromIP))
      .exists(_.shouldBlockRequests)
  }

  /**
   * Counts one invalid request against the session cookie's value, or the remote address if that
   * cookie is absent. The anonymity flag comes from the user of the context's session.
   */
  override def markAsInvalid(context: IContext): Unit = {
    def isAnonymous(context: IContext) = context.getSession.getUser(context).isAnonymous

    Option(getCookie(configuration.getSessionIdCookieName, isHostOnly = true))
      .orElse(Option(getRemoteAddr()))
      .foreach(sessionId => invalidRequestLimiterManager.invalidRequest(sessionId, isAnonymous(context)))
  }
}
