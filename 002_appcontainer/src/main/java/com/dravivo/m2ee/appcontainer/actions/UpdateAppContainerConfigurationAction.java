/*
 * Handles the admin action that configures and builds the Jetty server for the runtime. execute
 * reads the port, the optional listen addresses and the optional Jetty options from the request
 * parameters, and checks the port through Util.checkPort. setupRuntime then initializes the
 * runtime and has createRuntimeServer assemble the connectors, a thread pool, a handler chain and
 * tuning options. The finished server is stored on the app container, and a ServerStatisticsAction
 * bound to that server and its connectors is registered with the container.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.HttpServiceImpl;
import com.dravivo.m2ee.appcontainer.actions.monitoring.ServerStatisticsAction;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.server.handler.RuntimeHandler;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;

import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.nio.AbstractNIOConnector;
import org.eclipse.jetty.server.nio.BlockingChannelConnector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.http.HttpService;

/**
 * The runtime given here is the one that gets initialized and served, while appContainer is only
 * asked whether some runtime is loaded.
 */
public class UpdateAppContainerConfigurationAction extends AdminAction {
	private final AppContainer appContainer;
	private final IMxRuntime runtime;
	private final ILogNode logger;
	private final HttpService httpService;

	public UpdateAppContainerConfigurationAction(AppContainer container, IMxRuntime runtime,
			HttpService httpService, ILogNode logger) {
		setName("update_appcontainer_configuration");
		this.appContainer = container;
		this.runtime = runtime;
		this.httpService = httpService;
		this.logger = logger;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		// runtime_port is required, because getInt throws JSONException when it is missing or not
		// numeric; the listen addresses default to null, which the log below reports as localhost.
		int runtimePort = params.getInt("runtime_port");
		String listenAddresses = params.optString("runtime_listen_addresses", null);
		// Empty options by default
		JSONObject runtimeJettyOptions = params.optJSONObject("runtime_jetty_options");
		if (runtimeJettyOptions == null) {
			runtimeJettyOptions = new JSONObject();
		}
		logger.debug("Configured runtime port:" + runtimePort);
		logger.debug("Configured runtime listen addresses:" + listenAddresses);
		logger.debug("Configured runtime Jetty options:" + runtimeJettyOptions);
		logger.debug("Checking runtime port...");
		// A return of -1 means the port is taken and becomes an AdminRuntimeException carrying the
		// runtime-port-in-use exit code. Otherwise the returned value, not the requested one, is
		// the port used from here on.
		int checkedPort = Util.checkPort(runtimePort, listenAddresses, logger);
		if (checkedPort == -1) {
			throw new AdminRuntimeException("Runtime port '" + runtimePort + "' is already in use", IAppContainer.EXIT_CODE_RUNTIME_PORT_IN_USE);
		}
		logger.debug("RuntimeServer will be using TCP port " + checkedPort + ", listening at "
				+ (listenAddresses == null ? "localhost" : listenAddresses));
		logger.debug("Setting up runtime...");
		setupRuntime(checkedPort, listenAddresses, runtimeJettyOptions);
		return new JSONObject();
	}

	private void setupRuntime(int port, String listenAddresses,
			JSONObject runtimeJettyOptions) throws AdminException {
		if (appContainer.getRuntime() == null) {
			throw new AdminException("Runtime is not loaded, " + "so it cannot be initialized.");
		}
		logger.debug("Initializing runtime...");
		// The runtime is initialized with the container before the server that will serve it is
		// built.
		runtime.initialize(appContainer);
		logger.debug("Creating runtime server...");
		Server runtimeServer = createRuntimeServer(runtime, port, listenAddresses, runtimeJettyOptions);
		appContainer.setRuntimeServer(runtimeServer);
		// getConnectors returns the connectors added in createRuntimeServer, so the statistics
		// action reports on exactly those.
		appContainer.addAdminAction(new ServerStatisticsAction(runtimeServer, runtimeServer.getConnectors()));
	}

	private Server createRuntimeServer(IMxRuntime runtime, int port, String listenAddresses,
			JSONObject runtimeJettyOptions) throws AdminException {
		// The option defaults to false, which gives SelectChannelConnector; true gives
		// BlockingChannelConnector. Both satisfy the AbstractNIOConnector bound that getConnectors
		// takes.
		boolean useBlockingConnector = runtimeJettyOptions
				.optBoolean("use_blocking_connector", false);
		Class<? extends AbstractNIOConnector> connectorClass = (useBlockingConnector) ? BlockingChannelConnector.class
				: SelectChannelConnector.class;
		if (useBlockingConnector) {
			logger.debug("RuntimeServer will be using BlockingChannelConnector");
		} else {
			logger.debug("RuntimeServer will be using SelectChannelConnector");
		}

		logger.debug("Creating Jetty server connectors...");
		List<Connector> connectors = appContainer.getConnectors(connectorClass, port, listenAddresses);
		// An empty list means no socket could be opened, and this is reported as an AdminException
		// naming the port.
		if (connectors.size() == 0) {
			throw new AdminException("Could not open a socket on " + port);
		}

		logger.debug("Creating Jetty server and adding connector(s)...");
		Server runtimeServer = new Server();
		for (Connector connector : connectors) {
			runtimeServer.addConnector(connector);
		}

		logger.debug("Setting options and thread pool for Jetty server...");
		// Responses carry a Date header but no Server version header.
		runtimeServer.setSendDateHeader(true);
		runtimeServer.setSendServerVersion(false);

		logger.debug("Setting queued thread pool for Jetty server...");
		// Worker threads use the runtime's class loader as context class loader
		runtimeServer.setThreadPool(new QueuedThreadPool() {
			@Override
			protected Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				// Without this, each worker would inherit the context class loader of whichever
				// thread created it.
				t.setContextClassLoader(runtime.getClass().getClassLoader());
				return t;
			}
		});

		logger.debug("Creating handlers for Jetty server...");
		// Jetty's HandlerList tries handlers in order until one marks the request handled, so
		// servlet contexts get the first chance and RuntimeHandler receives what they leave.
		HandlerList handlerList = new HandlerList();
		handlerList.addHandler(((HttpServiceImpl) httpService).getServletContextHandler());
		handlerList.addHandler(new RuntimeHandler(appContainer, runtime, logger));
		runtimeServer.setHandler(handlerList);

		logger.debug("Setting other options for Jetty server...");
		// This runs last because it changes the thread pool and the connectors that must already
		// be in place.
		setOtherJettyOptions(runtimeServer, runtimeJettyOptions);

		return runtimeServer;
	}

	/**
	 * Each key is applied only when present, and a value of the wrong type makes the getter throw
	 * JSONException. For example, {"runtime_max_threads": 50} changes only the maximum pool size.
	 */
	private void setOtherJettyOptions(Server runtimeServer, JSONObject jettyOptions) {

		if (jettyOptions.has("runtime_max_threads")) {
			int maxThreads = jettyOptions.getInt("runtime_max_threads");
			((QueuedThreadPool) runtimeServer.getThreadPool()).setMaxThreads(maxThreads);
			logger.info("Setting Jetty MaxThreads for Runtime Server to " + maxThreads);
		}

		// The maximum is applied before the minimum, and no check relates the two values.
		if (jettyOptions.has("runtime_min_threads")) {
			int minThreads = jettyOptions.getInt("runtime_min_threads");
			((QueuedThreadPool) runtimeServer.getThreadPool()).setMinThreads(minThreads);
			logger.info("Setting Jetty MinThreads for Runtime Server to " + minThreads);
		}

		if (jettyOptions.has("set_stats_on")) {
			// The value is applied to every connector, and those connectors supply the counts that
			// ServerStatisticsAction reads.
			boolean statsOn = jettyOptions.getBoolean("set_stats_on");
			for (Connector connector : runtimeServer.getConnectors()) {
				connector.setStatsOn(statsOn);
			}
			logger.info("Setting Jetty StatsOn for Runtime Server to " + statsOn);
		}

		if (jettyOptions.has("max_form_content_size")) {
			long maxFormContentSize = jettyOptions.getLong("max_form_content_size");
			// The limit is stored as a server attribute under the key that Jetty's Request looks
			// up when it parses form bodies.
			runtimeServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", maxFormContentSize);
			logger.info("Setting Jetty MaxFormContentSize for Runtime Server to " + maxFormContentSize);
		}

		if (jettyOptions.has("request_header_size")) {
			// Header buffer sizes are set per connector, so every listen address gets the same
			// limit.
			int requestHeaderSize = jettyOptions.getInt("request_header_size");
			for (Connector connector : runtimeServer.getConnectors()) {
				connector.setRequestHeaderSize(requestHeaderSize);
			}
			logger.info("Setting Jetty RequestHeaderSize for Runtime Server to " + requestHeaderSize);
		}

		if (jettyOptions.has("response_header_size")) {
			int responseHeaderSize = jettyOptions.getInt("response_header_size");
			for (Connector connector : runtimeServer.getConnectors()) {
				connector.setResponseHeaderSize(responseHeaderSize);
			}
			logger.info("Setting Jetty ResponseHeaderSize for Runtime Server to " + responseHeaderSize);
		}
	}
}
