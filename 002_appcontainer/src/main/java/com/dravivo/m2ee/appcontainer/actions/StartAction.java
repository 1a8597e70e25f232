/*
 * Admin action "start" that starts the runtime held by the app container and then its Jetty
 * server. Both must already be present, or an AdminException names the missing one. The runtime
 * starts with its own class loader as the thread context loader, restored afterwards. A failure
 * from either start surfaces as an AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class StartAction extends AdminAction {
	private final AppContainer appContainer;
	private final ILogNode logger;

	public StartAction(AppContainer appContainer) {
		this.appContainer = appContainer;
		this.logger = this.appContainer.getLogger();
		this.setName("start");
		this.setDescription("Start the Dravivo Runtime");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {

		if (appContainer.getRuntime() == null) {
			throw new AdminException("No Runtime instance available in AppContainer.");
		}

		if (appContainer.getRuntimeServer() == null) {
			throw new AdminException(
					"No Runtime Jetty server available. Please call update_appcontainer_configuration firstly.");
		}

		// The runtime starts before the Jetty server, and if it fails, the server is not started.
		startRuntime();

		startRuntimeJettyServer();

		return new JSONObject();
	}

	private void startRuntime() throws AdminException {

		// Start the runtime with its own class loader as the thread's context class loader
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(
					appContainer.getRuntime().getClass().getClassLoader());
			try {
				logger.debug("Starting Runtime");
				appContainer.getRuntime().start();
				logger.debug("Runtime started");
			} catch (AdminException e) {
				throw e;
			} catch (Exception e) {
				throw new AdminException("runtime.start() should not throw anything other than AdminException!", e);
			}
		} finally {
			// Restored in finally, so the calling thread gets its previous loader back even when
			// start fails.
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}
	}

	private void startRuntimeJettyServer() throws AdminException {
		try {
			logger.debug("Starting Runtime Jetty server");
			// Any exception from the Jetty start, checked or not, is wrapped in an AdminException.
			appContainer.getRuntimeServer().start();
			logger.debug("Runtime Jetty server started");
		} catch (Exception e) {
			throw new AdminException("Could not start Runtime Jetty server", e);
		}
	}
}
