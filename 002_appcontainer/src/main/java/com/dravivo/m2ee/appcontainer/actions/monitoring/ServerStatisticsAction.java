/*
 * Reports a snapshot of the runtime Jetty server as the server_statistics admin action. It reads
 * the server's thread pool, cast to QueuedThreadPool, for its limits and current thread counts.
 * From the connectors given at construction it derives the highest per-connector peak of open
 * connections and the sum of those open now. Idle-time settings come from the first connector
 * only.
 */
package com.dravivo.m2ee.appcontainer.actions.monitoring;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStatisticsAction extends AdminAction {

	private final Server runtimeServer;
	private final Connector[] connectors;

	public ServerStatisticsAction(Server runtimeServer, Connector... connectors) {
		this.runtimeServer = runtimeServer;
		this.connectors = connectors;
		setName("server_statistics");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {

		JSONObject result = new JSONObject();

		QueuedThreadPool tp = (QueuedThreadPool) runtimeServer.getThreadPool();
		JSONObject threadJson = new JSONObject();
		// Millisecond values become whole seconds through integer division, so 30000 gives 30 and
		// 1500 gives 1.
		threadJson.put("max_idle_time_s", tp.getMaxIdleTimeMs() / 1000);
		threadJson.put("max_queued", tp.getMaxQueued());
		threadJson.put("max_threads", tp.getMaxThreads());
		threadJson.put("min_threads", tp.getMinThreads());
		threadJson.put("threads_priority", tp.getThreadsPriority());
		threadJson.put("max_stop_time_s", tp.getMaxStopTimeMs() / 1000);
		threadJson.put("threads", tp.getThreads());
		threadJson.put("idle_threads", tp.getIdleThreads());
		result.put("threadpool", threadJson);

		JSONObject connectorsJson = new JSONObject();
		connectorsJson.put("max_connections", getConnectionsOpenMax());
		connectorsJson.put("current_connections", getConnectionsOpen());
		connectorsJson.put("max_idle_time_s", connectors[0].getMaxIdleTime() / 1000);
		connectorsJson.put("max_idle_time_s_low_resources", connectors[0].getLowResourceMaxIdleTime() / 1000);
		result.put("jetty", connectorsJson);

		return result;
	}

	/**
	 * Takes the largest single peak rather than a sum, so peaks of 5 and 8 report 8. Starting from
	 * 0 means an empty array reports 0.
	 */
	private int getConnectionsOpenMax() {
		int maxConnectionsOpenMax = 0;
		for (Connector connector : connectors) {
			maxConnectionsOpenMax = Math.max(maxConnectionsOpenMax, connector.getConnectionsOpenMax());
		}
		return maxConnectionsOpenMax;
	}

	/**
	 * Adds up the current open connections, so 3 and 4 report 7.
	 */
	private int getConnectionsOpen() {
		int connectionsOpen = 0;
		for (Connector connector : connectors) {
			connectionsOpen = connectionsOpen + connector.getConnectionsOpen();
		}
		return connectionsOpen;
	}

}
