/*
 * Stand-in for the Dravivo runtime, the host program the container runs (it can't be had here).
 * Its status follows initialize, start and shutdown; initialize registers on the container the
 * runtime's own admin actions (update_configuration, runtime_statistics, check_health) and one
 * servlet through the HttpService it was handed; processRequest answers each request from what it
 * carries.
 */
package com.dravivo.m2ee.runtime;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.http.HttpService;

public class MxRuntime implements IMxRuntime {
	/** Headers that a request's answer repeats when they are present. */
	private static final String[] ECHOED_HEADERS = { "User-Agent", "Content-Type", "X-Forwarded-Scheme" };

	private volatile RuntimeState status = RuntimeState.CREATED;
	private HttpService httpService;
	private final JSONObject configuration = new JSONObject();
	private final Map<String, AtomicLong> requests = new ConcurrentSkipListMap<String, AtomicLong>();

	public void setHttpService(HttpService httpService) {
		this.httpService = httpService;
	}

	@Override
	public RuntimeState getStatus() {
		return status;
	}

	@Override
	public synchronized void initialize(IAppContainer appContainer) {
		appContainer.registerAdminAction(new UpdateConfigurationAction());
		AdminAction statistics = new RuntimeStatisticsAction();
		appContainer.registerAdminAction(statistics);
		appContainer.registerMonitoringAction(statistics);
		AdminAction health = new CheckHealthAction();
		appContainer.registerAdminAction(health);
		appContainer.registerMonitoringAction(health);
		if (status == RuntimeState.CREATED && httpService != null) {
			try {
				httpService.registerServlet("/echo/*", new EchoServlet(), null, null);
			} catch (Exception e) {
				throw new RuntimeException("Could not register the echo servlet", e);
			}
		}
		status = RuntimeState.STARTING;
	}

	@Override
	public synchronized void start() throws AdminException {
		if (status != RuntimeState.STARTING) {
			throw new AdminException("The runtime can't start when it is " + status, ERR_INVALID_STATE);
		}
		status = RuntimeState.RUNNING;
	}

	@Override
	public synchronized void shutdown() throws AdminException {
		status = RuntimeState.STOPPED;
	}

	@Override
	public void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse res) throws Exception {
		if (status != RuntimeState.RUNNING) {
			res.setStatus(IMxRuntimeResponse.SERVICE_UNAVAILABLE);
			return;
		}
		String path = req.getResourcePath() == null ? "/" : req.getResourcePath();
		String[] segments = path.split("/");
		String handler = segments.length > 1 ? segments[1] : "/";
		long served = requests.computeIfAbsent(handler, name -> new AtomicLong()).incrementAndGet();

		HttpServletRequest servletRequest = req.getHttpServletRequest();
		res.setStatus(IMxRuntimeResponse.OK);
		res.setContentType("text/plain; charset=UTF-8");
		res.addCookie("served", String.valueOf(served));
		Writer out = res.getWriter();
		out.write("path: " + path + "\n");
		out.write("mimetype: " + req.getContext().getMimeType(path) + "\n");
		for (String name : Collections.list(servletRequest.getParameterNames())) {
			out.write("parameter " + name + ": " + req.getParameter(name) + "\n");
		}
		if (servletRequest.getCookies() != null) {
			for (Cookie cookie : servletRequest.getCookies()) {
				out.write("cookie " + cookie.getName() + ": " + req.getCookie(cookie.getName()) + "\n");
			}
		}
		for (String header : ECHOED_HEADERS) {
			if (req.getHeader(header) != null) {
				out.write("header " + header + ": " + req.getHeader(header) + "\n");
			}
		}
		String contentType = req.getHeader("Content-Type");
		if (contentType != null && contentType.startsWith("application/json")) {
			out.write("body: " + req.getRequestString() + "\n");
		}
		if (req.isFileUpload() && contentType != null && contentType.startsWith("multipart/")) {
			long size = 0;
			try (InputStream file = req.getFileItemStream()) {
				byte[] buffer = new byte[8192];
				for (int read; (read = file.read(buffer)) != -1;) {
					size += read;
				}
			}
			out.write("file " + req.getFileItemName() + ": " + size + " bytes\n");
		}
	}

	/** Answers a request to /appservices/echo/... with what the request carries. */
	private static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.println("servlet: " + request.getMethod() + " " + request.getRequestURI());
			for (String name : Collections.list(request.getParameterNames())) {
				out.println("parameter " + name + ": " + request.getParameter(name));
			}
		}
	}

	/** Keeps the settings it is given (the database settings among them) and answers with them. */
	private class UpdateConfigurationAction extends AdminAction {
		UpdateConfigurationAction() {
			setName("update_configuration");
		}

		@Override
		public JSONObject execute(JSONObject params) {
			JSONObject held = new JSONObject();
			synchronized (configuration) {
				for (String key : params.keySet()) {
					configuration.put(key, params.get(key));
				}
				for (String key : configuration.keySet()) {
					if (!key.equals("DatabasePassword")) {
						held.put(key, configuration.get(key));
					}
				}
			}
			return new JSONObject().put("configuration", held);
		}
	}

	private class RuntimeStatisticsAction extends AdminAction {
		RuntimeStatisticsAction() {
			setName("runtime_statistics");
		}

		@Override
		public JSONObject execute(JSONObject params) {
			JSONArray requestStatistics = new JSONArray();
			for (Map.Entry<String, AtomicLong> entry : requests.entrySet()) {
				requestStatistics.put(new JSONObject().put("name", entry.getKey()).put("value", entry.getValue().get()));
			}
			MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
			JSONObject memory = new JSONObject()
					.put("init_heap", heap.getInit()).put("used_heap", heap.getUsed())
					.put("committed_heap", heap.getCommitted()).put("max_heap", heap.getMax())
					.put("init_nonheap", nonHeap.getInit()).put("used_nonheap", nonHeap.getUsed())
					.put("committed_nonheap", nonHeap.getCommitted()).put("max_nonheap", nonHeap.getMax())
					.put("eden", poolUsage("Eden")).put("survivor", poolUsage("Survivor"))
					.put("tenured", poolUsage("Old Gen") + poolUsage("Tenured"))
					.put("code", poolUsage("Code")).put("permanent", poolUsage("Metaspace") + poolUsage("Perm"));
			return new JSONObject().put("requests", requestStatistics)
					.put("sessions", new JSONObject().put("named_users", 0).put("named_user_sessions", 0)
							.put("anonymous_sessions", 0))
					.put("connectionbus", new JSONObject().put("insert", 0).put("update", 0).put("delete", 0)
							.put("select", 0).put("transaction", 0))
					.put("memory", memory);
		}

		/** Bytes used by the memory pools whose name holds the given text. */
		private long poolUsage(String poolName) {
			long used = 0;
			for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
				if (pool.getName().contains(poolName)) {
					used += pool.getUsage().getUsed();
				}
			}
			return used;
		}
	}

	private class CheckHealthAction extends AdminAction {
		CheckHealthAction() {
			setName("check_health");
		}

		@Override
		public JSONObject execute(JSONObject params) {
			if (status == RuntimeState.RUNNING) {
				return new JSONObject().put("health", "healthy");
			}
			return new JSONObject().put("health", "sick").put("diagnosis", "The runtime is " + status + ".");
		}
	}
}
