package com.dravivo.m2ee.appcontainer.server.request;

import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps HttpServletResponse
 */
public class HttpMxRuntimeResponse implements IMxRuntimeResponse {

	/**
	 * request associated with this response
	 */
	private final HttpServletRequest request;
	
	/**
	 * Internal response
	 */
	private final HttpServletResponse httpResponse;
	
	/**
	 * concrete wrapper for the output stream
	 */
	private PrintWriter printWriter;
	
	/**
	 * Construct with HttpServletRequest and HttpServletResponse
	 * @param request The HttpServletRequest
	 * @param response THe HttpServletResponse
	 */
	public HttpMxRuntimeResponse(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.httpResponse = response;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#getContentType()
	 */
	@Override
	public String getContentType() {
		return this.httpResponse.getContentType();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#getCharacterEncoding()
	 */
	@Override
	public String getCharacterEncoding() {
		return this.httpResponse.getCharacterEncoding();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#setContentType(java.lang.
	 * String)
	 */
	@Override
	public void setContentType(String contentType) {
		this.httpResponse.setContentType(contentType);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dravivo.m2ee.api.IMxRuntimeResponse#setCharacterEncoding(java.lang
	 * .String)
	 */
	@Override
	public void setCharacterEncoding(String characterEncoding) {
		this.httpResponse.setCharacterEncoding(characterEncoding);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#getWriter()
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		// The writer is created once and reused, so every call shares one buffer. It wraps the raw
		// output stream without auto-flush, so text is only sent on flush or close. It encodes
		// with the response's character encoding, as set by setCharacterEncoding.
		if (this.printWriter == null) {
			this.printWriter = new PrintWriter(new OutputStreamWriter(this.httpResponse.getOutputStream(), this.httpResponse.getCharacterEncoding()));
		}
		return this.printWriter;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#sendError(java.lang.String)
	 */
	@Override
	public void sendError(String message) {
		try {
			// The status is always 500, whatever the cause; the IOException is rethrown unchecked
			// so the interface signature stays free of checked exceptions.
			this.httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Only reached when sendError succeeded, so a failed send logs nothing here.
		System.err.println("Badrequest, error: \n" + message);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#setStatus(int)
	 */
	@Override
	public void setStatus(int sc) {
		this.httpResponse.setStatus(sc);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#setStatus(int,
	 * java.lang.String)
	 */
	@Override
	public void setStatus(int sc, String sm) {
		this.httpResponse.setStatus(sc, sm);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#addHeader(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void addHeader(String name, String value) {
		this.httpResponse.addHeader(name, value);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Once getWriter has been used, raw stream access is refused so the writer's buffered text
		// and direct bytes cannot interleave. The reverse order is not checked.
		if (this.printWriter != null) {
			throw new RuntimeException("getWriter has already been called");
		}
		return this.httpResponse.getOutputStream();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dravivo.m2ee.api.IMxRuntimeResponse#addCookie(java.lang.String,
	 * java.lang.String, boolean)
	 */
	@Override
	public void addCookie(String key, String cookievalue, boolean httpOnly) {
		Cookie cookie = createCookie(key, cookievalue, httpOnly);
		// This overload always scopes the cookie to the whole site; the overload taking a path
		// uses that path as given.
		cookie.setPath("/");
		this.httpResponse.addCookie(cookie);
	}
	
	@Override
	public void addCookie(String key, String cookievalue) {
		addCookie(key, cookievalue, false);
	}
	
	@Override
	public void addCookie(String key, String cookievalue, String path, String domain, int maxage) {
		addCookie(key, cookievalue, path, domain, maxage, false);
	}
	
	@Override
	public void addCookie(String key, String cookievalue, String path, String domain, int maxage, boolean httpOnly) {
		Cookie cookie = createCookie(key, cookievalue, path, domain, maxage, httpOnly);
		this.httpResponse.addCookie(cookie);
	}
	
	/**
	 * Retrieve the inner HttpServletResponse object
	 * 
	 * @return The inner HttpServletResponse
	 */
	public HttpServletResponse getHttpServletResponse() {
		return this.httpResponse;
	}
	
	/**
	 * Creates a cookie object for the provided values
	 * 
	 * @param key The key of the cookie
	 * @param cookievalue The value of the cookie
	 * @param httpOnly If the HTTP_ONLY flag should be set in the cookie
	 * @return The cookie object
	 */
	private Cookie createCookie(String key, String cookievalue, boolean httpOnly) {
		Cookie cookie = new Cookie(key, cookievalue);
		cookie.setHttpOnly(httpOnly);
		// Secure is set only when the X-Forwarded-Scheme header says "https" in any letter case; a
		// missing header gives a non-secure cookie.
		cookie.setSecure("https".equalsIgnoreCase(this.request.getHeader("X-Forwarded-Scheme")));
		return cookie;
	}
	
	/**
	 * Creates a cookie object for the provided values
	 * 
	 * @param key The key of the cookie
	 * @param cookievalue The value of the cookie
	 * @param path The path for the cookie
	 * @param domain The domain for the cookie
	 * @param maxage The max age for the cookie
	 * @param httpOnly If the HTTP_ONLY flag should be set in the cookie
	 * @return The cookie object
	 */
	private Cookie createCookie(String key, String cookievalue, String path, String domain, int maxage,
			boolean httpOnly) {
		// Path, domain and max age are applied after the shared defaults, so only this overload
		// sets them.
		Cookie cookie = createCookie(key, cookievalue, httpOnly);
		cookie.setPath(path);
		cookie.setDomain(domain);
		cookie.setMaxAge(maxage);
		return cookie;
	}
}
