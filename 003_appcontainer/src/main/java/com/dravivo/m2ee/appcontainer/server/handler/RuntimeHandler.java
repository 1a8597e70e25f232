/*
 * Servlet for the runtime port that hands each request, wrapped in HttpMxRuntimeRequest and
 * HttpMxRuntimeResponse, to the container's runtime. Before dispatching, it checks whether the
 * Jetty thread pool is exhausted and, at most once per minute, raises a low-resources event
 * through EventSender and logs it as critical. Throwables from the runtime are logged and
 * swallowed, so the servlet container sees a normal return.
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class RuntimeHandler extends HttpServlet {
	private final IAppContainer appContainer;
	private final IMxRuntime runtime;
	private final ILogNode logger;
	private final QueuedThreadPool threadPool;
	/**
	 * Time of the last low-resources alert. It starts at construction time, so no alert fires
	 * during the first minute.
	 */
	private Date logDate = new Date();

	public RuntimeHandler(IAppContainer appContainer, ILogNode logger, QueuedThreadPool threadPool) {
		this.appContainer = appContainer;
		this.runtime = appContainer.getRuntime();
		this.logger = logger;
		this.threadPool = threadPool;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		checkServerThreadPoolUsage();

		// Main handler, this handles all incoming messages to the runtime port
		IMxRuntimeResponse resp = new HttpMxRuntimeResponse(request, response);
		try {
			runtime.processRequest(new HttpMxRuntimeRequest(request, appContainer), resp);
		} catch (Throwable e) {
			if(e instanceof Error)
				logger.critical(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", e), e);
			else
				logger.error(Util.processAccessControlException("An unhandled error occurred in the MxRuntime.", e), e);
		} finally {
			try {
				// A suspended continuation means the request will be completed asynchronously
				// later, so its writer must stay open.
				if (!ContinuationSupport.getContinuation(request).isSuspended()) {
					resp.getWriter().close();
				}
			} catch (IOException ioe) {
				logger.error("Could not get response writer in order to close it.", ioe);
			}
		}
	}

	private void checkServerThreadPoolUsage(){
		// Fires only when every thread is busy and more than 60000 ms (one minute) have passed
		// since the last alert. The timestamp is reset first, which throttles both the event and
		// the log line.
		if(threadPool.getThreads() == threadPool.getMaxThreads() && (System.currentTimeMillis() - logDate.getTime() > 60000) ){
			logDate = new Date();
			EventSender eventSender = EventSender.getInstance();
			if(eventSender != null){ eventSender.sendLowOnResources(); }

			logger.critical("Low on resources, maximum number of threads are in use (" + threadPool.getMaxThreads() + ")");
		}
	}
}
