/*
 * Admin action "shutdown" that stops the runtime, its Jetty server, logging and the admin handler
 * in that order, then ends the JVM. Connectors close before the runtime shuts down, so no new
 * requests arrive while it stops.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.AppContainer;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.json.JSONException;
import org.json.JSONObject;

public class ShutdownAction extends AdminAction {
	private final AppContainer appContainer;
	private final ILogManager logManager;
	private final ILogNode logger;

	public ShutdownAction(ILogNode logger, ILogManager logManager, AppContainer appContainer) {
		this.setName("shutdown");
		this.logger = logger;
		this.logManager = logManager;
		this.appContainer = appContainer;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {

		IMxRuntime runtime = appContainer.getRuntime();
		Server runtimeServer = appContainer.getRuntimeServer();

		try {
			if (runtime != null) {
				logger.debug("Stopping to accept new requests for MxRuntime now.");

				// The Jetty server may be absent even when a runtime exists; connector closing and
				// server stop are then skipped.
				if (runtimeServer != null) {
					for (Connector connector : runtimeServer.getConnectors()) {
						connector.close();
					}
				}

				logger.debug("Stopping MxRuntime now.");
				runtime.shutdown();
				if (runtimeServer != null) {
					runtimeServer.stop();
				}
			}
			// Logging and the admin handler are stopped even when no runtime is present.
			logger.debug("Stopping Logging and AdminServer now.");
			this.logManager.shutdown();
			appContainer.shutdownAdminHandler();
		} catch (Exception e) {
			logger.error("An exception occurred during Runtime Shutdown.", e);
			throw new AdminException("An exception occurred during Runtime Shutdown.", e);
		} finally {
			// The process exits with status 0 whether or not the steps above threw, so execute
			// never returns normally or propagates the AdminException to its caller.
			System.exit(0);
		}
		return new JSONObject();
	}
}
