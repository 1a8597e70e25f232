/*
 * Handles "start" by first starting the runtime held by the AppContainer and then its Jetty
 * server. Both must already be set in the container, and the runtime starts with its own class
 * loader as the thread's context class loader. If the runtime fails to start, the server is never
 * started, and every failure reaches the caller as an AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

public class StartAction extends AdminAction {

    private final AppContainer appContainer;
    private final ILogNode logger;

    public StartAction(final AppContainer appContainer) {
        this.appContainer = appContainer;
        this.logger = appContainer.getLogger();

        setName("start");
        setDescription("Start the Dravivo Runtime");
    }

    @Override
    public JSONObject execute(final JSONObject request) throws AdminException, JSONException {
        // Both checks run before anything starts, so a missing server is reported without the
        // runtime having been started.
        if (appContainer.getRuntime() == null) {
            throw new AdminException("No Runtime instance available in AppContainer.");
        }
        if (appContainer.getRuntimeServer() == null) {
            throw new AdminException("No Runtime Jetty server available. Please call "
                    + "update_appcontainer_configuration firstly.");
        }

        // Start DravivoRuntime.
        startRuntime();

        // Start runtime Jetty server.
        startRuntimeJettyServer();
        // The reply is an empty JSON object on success; on any failure an exception is thrown
        // instead.
        return new JSONObject();
    }

    private void startRuntime() throws AdminException {
        final ClassLoader currentCL = Thread.currentThread().getContextClassLoader();
        try {
            // The runtime's own class loader is made the context class loader for start(), so any
            // lookup through the context loader during start uses the runtime's classes. The
            // finally block restores the previous loader even when start fails.
            Thread.currentThread().setContextClassLoader(appContainer.getRuntime().getClass().getClassLoader());
            try {
                logger.debug("Starting Runtime");
                appContainer.getRuntime().start();
                logger.debug("Runtime started");
            } catch (final AdminException e) {
                // AdminException is rethrown as is; any other exception is wrapped so that callers
                // only ever see AdminException.
                throw e;
            } catch (final Exception e) {
                throw new AdminException("runtime.start() should not throw anything other than AdminException!", e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(currentCL);
        }
    }

    /**
     * Runs only after startRuntime has returned without an exception, and wraps any Jetty start
     * failure in an AdminException.
     */
    private void startRuntimeJettyServer() throws AdminException {
        try {
            logger.debug("Starting Runtime Jetty server");
            appContainer.getRuntimeServer().start();
            logger.debug("Runtime Jetty server started");
        } catch (final Exception e) {
            throw new AdminException("Could not start Runtime Jetty server", e);
        }
    }

}
