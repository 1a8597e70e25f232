/*
 * Wraps a servlet request so the app container can read its body, parameters, cookies, headers and
 * one uploaded file. Cookies are copied into a map when the object is built. The uploaded file is
 * found lazily: the first call to getFileItemName or getFileItemStream parses the multipart body
 * and caches the first file part. Reading the body through getRequestString or getInputStream
 * first leaves nothing for that parse to read.
 */
package com.dravivo.m2ee.appcontainer.server.request;

import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntimeRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
	public static final String BAD_REQUEST = "BAD_REQUEST";
	private final HttpServletRequest request;
	private FileItemStream fileItem;
	private final Map<String, String> cookies = new HashMap<String, String>();
	private final IAppContainer m2ee;
	/**
	 * One parser is shared by every instance, configured with a 100000-byte threshold and the JVM
	 * temp directory.
	 */
	private static final ServletFileUpload servletFileUpload = new ServletFileUpload(
			new DiskFileItemFactory(100000, new File(System.getProperty("java.io.tmpdir"))));

	public HttpMxRuntimeRequest(HttpServletRequest request, IAppContainer m2ee) {
		this.request = request;
		this.m2ee = m2ee;
		// If two cookies share a name, the later one in the array wins.
		parseCookies(request.getCookies());
	}

	@Override
	public IAppContainer getContext() {
		return m2ee;
	}

	@Override
	public String getRequestString() {
		try {
			// Reads the whole body with its declared charset, else UTF-8. The body is then
			// consumed, so the file item can no longer be parsed.
			String encoding = request.getCharacterEncoding();
			return IOUtils.toString(request.getInputStream(), encoding == null ? "UTF-8" : encoding);
		} catch (IOException e) {
			throw new RuntimeException("Error extracting requestString from request", e);
		}
	}

	@Override
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	@Override
	public String getCookie(String name) {
		return cookies.get(name);
	}

	@Override
	public boolean isFileUpload() {
		// Every POST counts as an upload; the content type is not checked.
		return request.getMethod().equals("POST");
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	@Override
	public InputStream getFileItemStream() throws IOException {
		return getFileItem().openStream();
	}

	@Override
	public String getResourcePath() {
		return request.getPathInfo();
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public byte[] createFingerprint() {
		return new byte[0];
	}

	@Override
	public String getFileItemName() {
		return getFileItem().getName();
	}

	@Override
	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	/**
	 * Synchronized so concurrent callers parse the body at most once; later calls return the
	 * cached item.
	 */
	private synchronized FileItemStream getFileItem() {
		if (fileItem == null) {
			parseFileItems();
		}
		return fileItem;
	}

	private void parseCookies(Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				this.cookies.put(cookie.getName(), cookie.getValue());
			}
		}
	}

	private void parseFileItems() {
		try {
			FileItemIterator itemIterator = servletFileUpload.getItemIterator(request);
			while (itemIterator.hasNext()) {
				FileItemStream tempFileItem = itemIterator.next();
				// Form fields before the first file part are skipped, and the loop breaks there so
				// the iterator does not move past the chosen item before its stream is opened.
				if (!tempFileItem.isFormField()) {
					this.fileItem = tempFileItem;
					break;
				}
			}
		} catch (FileUploadException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Without a file part this throws, so both file accessors fail rather than return null.
		if (this.fileItem == null) {
			throw new RuntimeException("Request does not contain any files");
		}
	}
}
