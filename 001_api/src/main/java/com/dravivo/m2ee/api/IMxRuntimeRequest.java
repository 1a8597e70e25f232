/*
 * Request contract for the runtime, offering parameters, cookies, headers, the body stream, an
 * uploaded file item, the client address, the hosting container and the underlying servlet
 * request.
 */
package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that can be handled by the Dravivo Runtime
 *
 */
@SuppressWarnings("unused")
public interface IMxRuntimeRequest {

	public String getRequestString();

	public String getParameter(String parameter);

	public String getCookie(String name);

	public boolean isFileUpload();

	public String getRemoteAddr();

	public InputStream getInputStream() throws IOException;

	public InputStream getFileItemStream() throws IOException;

	public String getFileItemName();

	public String getResourcePath();

	public String getHeader(String key);

	public IAppContainer getContext();

	/**
	 * Untyped access to the underlying request; getHttpServletRequest returns it typed.
	 */
	@Deprecated
	public Object getOriginalRequest();
	
	public HttpServletRequest getHttpServletRequest();

	public byte[] createFingerprint();

}
