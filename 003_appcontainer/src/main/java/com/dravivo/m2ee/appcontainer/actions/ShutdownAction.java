/*
 * Handles "shutdown" by taking the process down in a set order. If a runtime exists, the Jetty
 * connectors stop taking requests, the runtime shuts down and the runtime server stops. Logging
 * then stops, and a new thread shuts down the admin handler and calls exit. If any step throws,
 * the error is logged, exit runs from the finally block and an AdminException is thrown. The hooks
 * for the thread, server stop and exit are protected so that subclasses can replace them.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

public class ShutdownAction extends AdminAction {

    private final AppContainer appContainer;
    private final ILogNode logger;
    private final ILogManager logManager;

    public ShutdownAction(final ILogNode logger, final ILogManager logManager, final AppContainer appContainer) {
        setName("shutdown");
        this.logger = logger;
        this.logManager = logManager;
        this.appContainer = appContainer;
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        final IMxRuntime runtime = appContainer.getRuntime();
        final Server runtimeServer = appContainer.getRuntimeServer();

        boolean statusOK = true;
        try {
            // Without a runtime, the runtime server is skipped as well and only logging and the
            // admin handler are shut down.
            if (runtime != null) {
                logger.debug("Stopping to accept new requests for MxRuntime now.");
                if (runtimeServer != null) {
                    final Connector[] runtimeConnectors = runtimeServer.getConnectors();
                    // Connectors are stopped before runtime.shutdown so that no new requests reach
                    // a runtime that is stopping.
                    for (final Connector conn : runtimeConnectors) {
                        conn.stop();
                    }
                }
                logger.debug("Stopping MxRuntime now.");
                runtime.shutdown();
                if (runtimeServer != null) {
                    stopServer(runtimeServer);
                }
            }
            logger.debug("Stopping Logging and AdminServer now.");
            // The log manager stops before the admin handler, so after this point the logger may
            // no longer record anything.
            logManager.shutdown();
            shutdownAdminHandlerInNewThread();
        } catch (final Exception e) {
            statusOK = false;
            logger.error("An exception occurred during Runtime Shutdown.", e);
            throw new AdminException("An exception occurred during Runtime Shutdown.", e);
        } finally {
            if (!statusOK) {
                // When exit halts the process, as the default System.exit(0) does, the
                // AdminException from the catch block never reaches the caller.
                exit();
            }
        }
        return new JSONObject();
    }

    /**
     * Shutting the admin handler down on a separate thread lets execute return its empty reply
     * without waiting for that shutdown or for the exit that follows it.
     */
    protected void shutdownAdminHandlerInNewThread() {
        new Thread(this::shutdownAdminHandler).start();
    }

    protected void shutdownAdminHandler() {
        try {
            appContainer.shutdownAdminHandler();
        } catch (final Exception e) {
            // Ignore any exceptions
        } finally {
            // Exit runs in finally, so the process ends even if the admin handler fails to shut
            // down; that failure is ignored.
            exit();
        }
    }

    protected void stopServer(final Server server) throws Exception {
        server.stop();
    }

    protected void exit() {
        System.exit(0);
    }

}
