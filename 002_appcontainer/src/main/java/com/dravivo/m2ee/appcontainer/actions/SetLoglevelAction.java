/*
 * Admin action "set_log_level" that subscribes a set of log subscribers to a set of log nodes at
 * given levels. execute first resolves the subscribers and a node-to-level map from params. It
 * then subscribes every subscriber to every node in the map and logs each change on the "Logging"
 * node. Nodes come from either a single "node" and "level" pair or a "nodes" array of name and
 * level objects. Subscribers come from a "subscriber" name, an array of names, or "*" for all.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLoglevelAction extends AdminAction {

	private final ILogManager logManager;
	private static final String SUBSCRIBER = "subscriber";
	private static final String NODE = "node";
	private static final String NODES = "nodes";
	private static final String NAME = "name";
	private static final String LEVEL = "level";
	private static final String FORCE = "force";

	public SetLoglevelAction(ILogManager logManager) {
		this.logManager = logManager;
		this.setName("set_log_level");
	}

	@Override
	public JSONObject execute(JSONObject parameters) throws AdminException, JSONException {
		// optBoolean yields false when "force" is missing.
		boolean force = parameters.optBoolean(FORCE);

		// Both lookups finish before any subscribe call, so an unknown subscriber, node or level
		// fails the request with no change made.
		Collection<LogSubscriber> subscribers = determineSubscribers(parameters);
		Map<ILogNode, LogLevel> nodeLevels = determineLogNodeLevelsMap(parameters, force);

		for (LogSubscriber subscriber : subscribers) {
			for (Entry<ILogNode, LogLevel> entry : nodeLevels.entrySet()) {
				entry.getKey().subscribe(subscriber, entry.getValue());

				logManager.getLogNode("Logging").debug(
						"Loglevel for " + subscriber.getName() + ", lognode "
								+ entry.getKey().name() + " set to loglevel "
								+ entry.getValue().name());
			}
		}

		return new JSONObject();
	}

	private Map<ILogNode, LogLevel> determineLogNodeLevelsMap(JSONObject parameters, boolean force)
			throws AdminException {

		JSONArray nodesJson = parameters.optJSONArray(NODES);
		if (nodesJson == null) {
			// Without a "nodes" array, the top-level "node" and "level" keys are required.
			return Collections.singletonMap(determineLogNode(parameters, NODE, force),
					determineLogLevel(parameters));
		} else {
			final Map<ILogNode, LogLevel> ret = new HashMap<ILogNode, LogLevel>();
			// An empty nodes array gives an empty map, so no subscription is changed.
			for (int i = 0; i < nodesJson.length(); i++) {
				JSONObject nodeJson = nodesJson.getJSONObject(i);
				ret.put(determineLogNode(nodeJson, NAME, force), determineLogLevel(nodeJson));
			}
			return ret;
		}
	}

	private ILogNode determineLogNode(JSONObject json, String key, boolean force)
			throws AdminException {
		String nodeName = json.getString(key);
		// With force, an unknown node name goes straight to getLogNode instead of being rejected.
		if (!force && !logManager.hasLogNode(nodeName)) {
			throw new AdminException(String
					.format("Unknown LogNode %s. " + "Use the '%s' parameter "
							+ "with value 'true' to force setting " + "log level for this node.",
							nodeName, FORCE));
		}
		return logManager.getLogNode(nodeName);
	}

	private LogLevel determineLogLevel(JSONObject parameters) throws AdminException {
		try {
			// The level text must match a LogLevel constant name exactly, case included; otherwise
			// the IllegalArgumentException from valueOf becomes an AdminException.
			return LogLevel.valueOf(parameters.getString(LEVEL));
		} catch (IllegalArgumentException ex) {
			throw new AdminException("Unknown LogLevel " + parameters.getString(LEVEL));
		}
	}

	private Collection<LogSubscriber> determineSubscribers(JSONObject parameters)
			throws AdminException {

		// An array under "subscriber" lists subscriber names, and each name must exist or the
		// whole request fails.
		if (parameters.has(SUBSCRIBER) && parameters.get(SUBSCRIBER) instanceof JSONArray) {

			// a list of subscribers has been given
			JSONArray subscriberJson = parameters.getJSONArray(SUBSCRIBER);
			List<LogSubscriber> subscribers = new ArrayList<LogSubscriber>(subscriberJson.length());
			for (int i = 0; i < subscriberJson.length(); i++) {
				subscribers.add(determineSubscriber(subscriberJson.getString(i)));
			}
			return subscribers;
		}

		// A missing "subscriber" key defaults to "*", which selects every subscriber the manager
		// holds.
		String subscriberName = parameters.optString(SUBSCRIBER, "*");
		if ("*".equals(subscriberName)) {
			return logManager.allSubscribers().values();
		} else {
			return Collections.singleton(determineSubscriber(subscriberName));
		}
	}

	private LogSubscriber determineSubscriber(String subscriberName) throws AdminException {
		LogSubscriber subscriber = logManager.getLogSubscriber(subscriberName);
		if (subscriber == null) {
			throw new AdminException("Unknown LogSubscriber " + subscriberName);
		}
		return subscriber;
	}

}
