/*
 * Passes each HTTP request that Jetty hands to this handler to the runtime, wrapped as an
 * `HttpMxRuntimeRequest` and `HttpMxRuntimeResponse`. Any throwable from the runtime is logged
 * rather than rethrown: `Error`s as critical, everything else as error. Afterwards the response
 * writer is closed unless the request has been suspended. Before each request the server thread
 * pool is checked, and if every thread is busy a low-resources event and warning go out, at most
 * once per minute.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.server.request.HttpMxRuntimeRequest;
import com.dravivo.m2ee.appcontainer.server.request.HttpMxRuntimeResponse;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class RuntimeHandler extends AbstractHandler {

	private final IAppContainer appContainer;
	private final IMxRuntime runtime;	
	private final ILogNode logger;
	/**
	 * Time of the last low-resources warning; set at construction, so the first warning can come
	 * no sooner than 60 seconds after the handler is created.
	 */
	private Date logDate;

	public RuntimeHandler(IAppContainer appContainer, IMxRuntime runtime, ILogNode logger) {
		logDate = new Date();
		this.appContainer = appContainer;
		this.runtime = runtime;
		this.logger = logger;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException {

		// Calls `getServer()`, so the handler must be attached to a server whose pool is a
		// `QueuedThreadPool`, or the cast below throws.
		checkServerThreadPoolUsage();

		final IMxRuntimeResponse response = new HttpMxRuntimeResponse(httpRequest, httpResponse);

		try {
			runtime.processRequest(new HttpMxRuntimeRequest(httpRequest, appContainer), response);
		} catch (Throwable e) {
			if (e instanceof Error)
				logger.critical(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", e), e);
			else
				logger.error(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", e), e);
		} finally {
			try {
				// Only close the response writer if the request is not suspended
				if (!ContinuationSupport.getContinuation(httpRequest).isSuspended()) {
					response.getWriter().close();
				}
			} catch (IOException e) {
				logger.error("Could not get response writer in order to close it.", e);
			}
		}
	}

	private void checkServerThreadPoolUsage() {
		QueuedThreadPool pool = (QueuedThreadPool) getServer().getThreadPool();
		// Example: with 200 of 200 threads in use and the last warning 61,000 ms ago, it warns and
		// resets the timer; at 30,000 ms ago it does nothing.
		if (pool.getThreads() == pool.getMaxThreads() && System.currentTimeMillis() - logDate.getTime() > 60000) {
			logDate = new Date();

			EventSender sender = EventSender.getInstance();
			// The event is skipped when no sender instance exists, but the warning is still
			// logged.
			if (sender != null) sender.sendLowOnResources();

			logger.warn("Low on resources, maximum number of threads are in use (" + pool.getMaxThreads() + ")");
		}
	}
}
