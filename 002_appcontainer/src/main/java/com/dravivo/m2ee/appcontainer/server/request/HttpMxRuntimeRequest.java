/*
 * Adapts a servlet HTTP request to the runtime's request interface. The constructor copies all
 * parameters and cookies into maps up front, so getParameter and getCookie are map lookups that
 * return null for unknown names. The body is reached lazily by one of two routes: read whole as a
 * string or raw stream, or parsed as multipart, with the first file part found and cached on first
 * use. Headers, path info, remote address and the method check pass straight through to the
 * wrapped request.
 */
package com.dravivo.m2ee.appcontainer.server.request;

import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntimeRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class HttpMxRuntimeRequest implements IMxRuntimeRequest {
   private final HttpServletRequest request;
   private FileItemStream fileItem;
   /**
    * Holds one value per name: for a multi-valued parameter, getParameter on the servlet request
    * yields the first value.
    */
   private final Map<String, String> params = new HashMap<>();
   /**
    * When two cookies share a name, the later one in the array replaces the earlier.
    */
   private final Map<String, String> cookies = new HashMap<>();
   private final IAppContainer m2ee;
   public static final String BAD_REQUEST = "BAD_REQUEST";
   /**
    * One upload parser is shared by all instances. It is configured with a 100000-byte in-memory
    * threshold and the JVM temp directory, and is used here only through its streaming item
    * iterator.
    */
   private static final ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory(100000, new File(System.getProperty("java.io.tmpdir"))));

   public HttpMxRuntimeRequest(HttpServletRequest request, IAppContainer m2ee) {
      this.request = request;
      this.m2ee = m2ee;
      // Parameters are copied before cookies, and both maps are complete once construction ends;
      // nothing changes them afterwards.
      this.parseParameters(request);
      this.parseCookies(request.getCookies());
   }

   public IAppContainer getContext() {
      return this.m2ee;
   }

   public String getRequestString() {
      try {
         // The body stream can be read only once, so this, getInputStream and the file-item
         // methods rule each other out per request. A body without a declared charset is read as
         // UTF-8.
         String encoding = this.request.getCharacterEncoding();
         return IOUtils.toString(this.request.getInputStream(), encoding == null ? "UTF-8" : encoding);
      } catch (IOException e) {
         throw new RuntimeException("Error extracting requestString from request", e);
      }
   }

   public String getParameter(String key) {
      return this.params.get(key);
   }

   public String getCookie(String cookieName) {
      return this.cookies.get(cookieName);
   }

   public boolean isFileUpload() {
      // Judged by the HTTP method alone: any POST counts, whatever its content type.
      return this.request.getMethod().equals("POST");
   }

   public String getRemoteAddr() {
      return this.request.getRemoteAddr();
   }

   public InputStream getInputStream() throws IOException {
      return this.request.getInputStream();
   }

   public InputStream getFileItemStream() throws IOException {
      // Opens the stream of the cached file part, so this method and getFileItemName always see
      // the same part.
      return this.getFileItem().openStream();
   }

   public String getResourcePath() {
      return this.request.getPathInfo();
   }

   public String getHeader(String name) {
      return this.request.getHeader(name);
   }

   public String getFileItemName() {
      return this.getFileItem().getName();
   }

   @Deprecated
   public Object getOriginalRequest() {
      return this.getHttpServletRequest();
   }

   public HttpServletRequest getHttpServletRequest() {
      return this.request;
   }

   /**
    * Synchronized so that concurrent first calls parse the body once, and a successful parse is
    * cached for later calls. If parsing throws, nothing is cached.
    */
   private synchronized FileItemStream getFileItem() {
      if (this.fileItem == null) {
         this.parseFileItems();
      }

      return this.fileItem;
   }

   private void parseCookies(Cookie[] cookies) {
      // getCookies returns null when the request carries no cookies, which leaves the map empty.
      if (cookies != null) {
         for(Cookie cookie : cookies) {
            this.cookies.put(cookie.getName(), cookie.getValue());
         }
      }

   }

   private void parseFileItems() {
      try {
         FileItemIterator fileItemIterator = servletFileUpload.getItemIterator(this.request);

         // Use the first item that is an actual file rather than a form field
         while(fileItemIterator.hasNext()) {
            FileItemStream item = fileItemIterator.next();
            if (!item.isFormField()) {
               // The loop stops at the first file part, so later parts are never pulled from the
               // iterator. Form fields before it are skipped without being stored.
               this.fileItem = item;
               break;
            }
         }
      } catch (FileUploadException e) {
         // Both failure types surface as unchecked exceptions, so callers of the public file-item
         // methods see a RuntimeException.
         throw new RuntimeException(e);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }

      // This is also reached when the body was valid multipart but held only form fields or no
      // parts at all.
      if (this.fileItem == null) {
         throw new RuntimeException("Request does not contain any files");
      }
   }

   private void parseParameters(HttpServletRequest request) {
      Enumeration<String> parameterNames = request.getParameterNames();

      while(parameterNames.hasMoreElements()) {
         String key = parameterNames.nextElement();
         this.params.put(key, request.getParameter(key));
      }

   }

   public byte[] createFingerprint() {
      return new byte[0];
   }
}
