/*
 * Adapts a servlet HTTP response to the runtime's response interface. Content type, encoding,
 * status and headers pass straight to the wrapped response. The writer is built once over the
 * output stream and remembered, so getOutputStream can refuse to run once the writer exists. The
 * cookie helpers build servlet cookies whose secure flag follows a forwarded-scheme header, read
 * from the request given at construction.
 */
package com.dravivo.m2ee.appcontainer.server.request;

import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpMxRuntimeResponse implements IMxRuntimeResponse {
   private final HttpServletResponse httpResponse;
   private PrintWriter printWriter;
   /**
    * Kept only so the forwarded-scheme header can be read when cookies are created.
    */
   private final HttpServletRequest request;

   public HttpMxRuntimeResponse(HttpServletRequest request, HttpServletResponse response) {
      this.request = request;
      this.httpResponse = response;
   }

   public String getContentType() {
      return this.httpResponse.getContentType();
   }

   public String getCharacterEncoding() {
      return this.httpResponse.getCharacterEncoding();
   }

   public void setContentType(String contentType) {
      this.httpResponse.setContentType(contentType);
   }

   public void setCharacterEncoding(String characterEncoding) {
      this.httpResponse.setCharacterEncoding(characterEncoding);
   }

   /**
    * Created once, over the raw output stream, with the response's character encoding. It has no
    * auto-flush, so output is sent only after a flush or close.
    */
   public PrintWriter getWriter() throws IOException {
      if (this.printWriter == null) {
         // The encoding is read at the first call, so setCharacterEncoding must come before
         // getWriter to affect the writer.
         this.printWriter = new PrintWriter(new OutputStreamWriter(this.httpResponse.getOutputStream(), this.httpResponse.getCharacterEncoding()));
      }

      return this.printWriter;
   }

   public void sendError(String message) {
      try {
         // Always sends status 500, whatever the message says. The message goes to the client and
         // then to standard error.
         this.httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
      } catch (IOException e) {
         // If sending fails, the exception is rethrown wrapped and the message is never printed.
         throw new RuntimeException(e);
      }

      System.err.println("Badrequest, error: \n" + message);
   }

   public void setStatus(int status) {
      this.httpResponse.setStatus(status);
   }

   public void addHeader(String key, String value) {
      this.httpResponse.addHeader(key, value);
   }

   public OutputStream getOutputStream() throws IOException {
      // Once getWriter has run, raw stream access is refused, because both would write to the same
      // servlet output stream.
      if (this.printWriter != null) {
         throw new RuntimeException("getWriter has already been called");
      } else {
         return this.httpResponse.getOutputStream();
      }
   }

   public void addCookie(String cookieName, String cookieValue, boolean cookieHttponly) {
      Cookie cookie = this.createCookie(cookieName, cookieValue, cookieHttponly);
      // The short forms fix the path at "/" and leave domain and max-age at the servlet defaults,
      // which yields a session cookie.
      cookie.setPath("/");
      this.httpResponse.addCookie(cookie);
   }

   public void addCookie(String cookieName, String cookieValue) {
      // Defaults to a cookie that is not HttpOnly.
      this.addCookie(cookieName, cookieValue, false);
   }

   public void addCookie(String cookieName, String cookieValue, String cookiePath, String cookieDomain, int cookieMaxage) {
      this.addCookie(cookieName, cookieValue, cookiePath, cookieDomain, cookieMaxage, false);
   }

   public void addCookie(String cookieName, String cookieValue, String cookiePath, String cookieDomain, int cookieMaxage, boolean cookieHttponly) {
      // Path, domain and max-age come straight from the caller here; unlike the short forms, no
      // "/" path is imposed.
      Cookie cookie = this.createCookie(cookieName, cookieValue, cookiePath, cookieDomain, cookieMaxage, cookieHttponly);
      this.httpResponse.addCookie(cookie);
   }

   @Deprecated
   public Object getOriginalResponse() {
      return this.getHttpServletResponse();
   }

   public HttpServletResponse getHttpServletResponse() {
      return this.httpResponse;
   }

   private Cookie createCookie(String cookieName, String cookieValue, boolean cookieHttponly) {
      Cookie cookie = new Cookie(cookieName, cookieValue);
      cookie.setHttpOnly(cookieHttponly);
      // Mark as secure when a proxy in front reports the original scheme was https
      cookie.setSecure("https".equalsIgnoreCase(this.request.getHeader("X-Forwarded-Scheme")));
      return cookie;
   }

   private Cookie createCookie(String cookieName, String cookieValue, String cookiePath, String cookieDomain, int cookieMaxage, boolean cookieHttponly) {
      // Starts from the base cookie, so HttpOnly and the secure flag are set exactly as in the
      // short form.
      Cookie cookie = this.createCookie(cookieName, cookieValue, cookieHttponly);
      cookie.setPath(cookiePath);
      cookie.setDomain(cookieDomain);
      cookie.setMaxAge(cookieMaxage);
      return cookie;
   }
}
