/*
 * Response contract for the runtime: content type and encoding, a writer or a byte stream for the
 * body, status and error reporting, headers, several cookie forms and the underlying servlet
 * response.
 */
package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unused")
public interface IMxRuntimeResponse {
	/**
	 * Status values for setStatus; 460, 551 and 560 lie outside the standard HTTP codes and mean
	 * something only to clients that know them.
	 */
	public int OK = 200;
	public int SEE_OTHER = 303;
	public int NOT_MODIFIED = 304;
	public int BAD_REQUEST = 400;
	public int UNAUTHORIZED = 401;
	public int NEED_PAYMENT = 402;
	public int NOT_FOUND = 404;
	public int SESSION_KILLED = 460;
	public int INTERNAL_SERVER_ERROR = 500;
	public int SERVICE_UNAVAILABLE = 503;

	public int XAS_ERROR_CODE = 560;
	public int DATAVALIDATION_ERROR_CODE = 551;

	public String getContentType();

	public String getCharacterEncoding();

	public void setContentType(String s);

	public void setCharacterEncoding(String s);

	public Writer getWriter() throws IOException;

	public void sendError(String message);

	public OutputStream getOutputStream() throws IOException;

	public void setStatus(int status);

	public void addHeader(String key, String value);

	public void addCookie(String key, String value);

	/**
	 * Fullest cookie overload; the shorter ones leave out the expiry, domain, max age or secure
	 * flag.
	 */
	public void addCookie(String key, String value, String expires,
			String domain, int maxage, boolean secure);

	public void addCookie(String key, String value, String expires,
			String domain, int maxage);

	public void addCookie(String key, String value, boolean secure);

	/**
	 * Untyped form of getHttpServletResponse.
	 */
	@Deprecated
	public Object getOriginalResponse();
	
	public HttpServletResponse getHttpServletResponse();

}
