/*
 * Configures WebSocket handshakes so that every connection is served by the one endpoint instance
 * passed in at construction. The subprotocol chosen is the first one the client requested that the
 * server also supports. During the handshake the cookie header is parsed, and the XASSESSIONID
 * cookie value is put in the config's user properties under "mxSessionId", where the endpoint can
 * read it. This happens only when the Origin check passes.
 */
package com.dravivo.m2ee.appcontainer.server

import java.net.URI
import java.{util => javautil}
import javax.servlet.http.Cookie
import javax.websocket.server.{HandshakeRequest, ServerEndpointConfig}
import javax.websocket.{Endpoint, Extension, HandshakeResponse}
import org.eclipse.jetty.server.Cookies

import scala.collection.immutable.Seq
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.Try

class MxEndpointConfigurator(endpoint: Endpoint) extends ServerEndpointConfig.Configurator {

  private val NoSubprotocol = ""

  /**
   * The type parameter is erased, so this cast checks nothing; any requested class receives the
   * same shared endpoint.
   */
  override def getEndpointInstance[T](endpointClass: Class[T]): T =
    endpoint.asInstanceOf[T]

  override def getNegotiatedSubprotocol(supported: javautil.List[String], requested: javautil.List[String]): String = {
    if (supported == null || requested == null || supported.size() == 0 || requested.size() == 0) {
      NoSubprotocol
    } else {
      // The client's order decides: with requested ["b", "a"] and supported ["a", "b"], "b" is
      // returned, and null entries are skipped.
      requested.stream()
        .filter(possible => possible != null && supported.contains(possible))
        .findFirst()
        .orElse(NoSubprotocol)
    }
  }

  override def getNegotiatedExtensions(installed: javautil.List[Extension], requested: javautil.List[Extension]): javautil.List[Extension] = {
    // this allows every extension, regardless
    requested
  }

  override def checkOrigin(originHeaderValue: String): Boolean = {
    true
  }

  override def modifyHandshake(sec: ServerEndpointConfig, request: HandshakeRequest, response: HandshakeResponse): Unit = {
    for {
      // Only the first cookie header value is read; if any step yields nothing (no header, a
      // foreign Origin, no XASSESSIONID cookie), no session id is stored.
      cookieList <- Option(request.getHeaders.get("cookie"))
      cookieString <- cookieList.asScala.headOption
      if isSameOrigin(request)
      cookies = parseCookies(cookieString)
      mxCookie <- cookies.find(cookie => cookie.getName == "XASSESSIONID")
      sessionId = mxCookie.getValue
    } {
      sec.getUserProperties.put("mxSessionId", sessionId)
    }
  }

  // A page of another site may open a socket, but it is bound to no session: the Origin that a
  // browser sends must name the host that the handshake was sent to.
  private def isSameOrigin(request: HandshakeRequest): Boolean = {
    def header(name: String) = Option(request.getHeaders.get(name)).flatMap(_.asScala.headOption)
    val host = header("x-forwarded-host").orElse(header("host"))
    header("origin").forall(origin => Try(new URI(origin).getAuthority).toOption.exists(authority => host.contains(authority)))
  }

  /**
   * Jetty's parser turns a header such as "a=1; XASSESSIONID=abc" into two Cookie objects.
   */
  private def parseCookies(cookie: String): Seq[Cookie] = {
    val cutter = new Cookies()
    cutter.addCookieField(cookie)
    cutter.getCookies.toIndexedSeq
  }
}
