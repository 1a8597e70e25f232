/*
 * Admin action "get_log_settings" that reports which log levels link log nodes and log
 * subscribers. execute picks one view: the subscribers of one node, the nodes of one subscriber,
 * or a map from every node or every subscriber to those same inner views. Each inner view maps
 * names to level names.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLogSettingsAction extends AdminAction {
	private final ILogManager logManager;

	public GetLogSettingsAction(ILogManager logManager) {
		this.logManager = logManager;
		this.setName("get_log_settings");
	}

	@Override
	public JSONObject execute(JSONObject parameters) throws AdminException, JSONException {
		JSONObject result = null;
		String node = parameters.optString("node", null);
		String subscriber = parameters.optString("subscriber", null);
		String sort = parameters.optString("sort", null);
		// When several options are given, node wins over subscriber and subscriber wins over sort;
		// the others are ignored.
		if (node != null) {
			result = getSubscribersForNode(node);
		} else if (subscriber != null) {
			result = getNodesForSubscriber(subscriber);
		} else if (sort != null) {
			result = getSortedLogSettings(sort);
		} else {
			throw new AdminException(
					"Please specify node, subscriber or sort option in params");
		}
		return result;
	}

	private JSONObject getSortedLogSettings(String sort) throws AdminException, JSONException {
		JSONObject result = new JSONObject();
		// Example: sort "node" gives {nodeName: {subscriberName: level}} for every node, and sort
		// "subscriber" gives {subscriberName: {nodeName: level}} for every subscriber.
		if ("node".equals(sort)) {
			// Sort Node name
			for (Entry<String, ILogNode> nodeEntry : this.logManager.allNodes().entrySet()) {
				ILogNode node = nodeEntry.getValue();
				result.put(nodeEntry.getKey(), getSubscribers(node));
			}

		} else if ("subscriber".equals(sort)) {
			// Sort on Subscriber name
			for (Entry<String, LogSubscriber> entry : this.logManager.allSubscribers().entrySet()) {
				LogSubscriber subscriber = entry.getValue();
				result.put(entry.getKey(), getNodes(subscriber));
			}
		} else {
			throw new AdminException("Unknown sort option: " + sort);
		}

		return result;
	}

	private JSONObject getNodesForSubscriber(String subscriberName) throws AdminException,
			JSONException {
		LogSubscriber subscriber = this.logManager.getLogSubscriber(subscriberName);
		// An unknown subscriber name is reported as an AdminException rather than yielding an
		// empty map.
		if (subscriber == null) {
			throw new AdminException("Unknown LogSubscriber " + subscriberName);
		}
		return getNodes(subscriber);
	}

	private JSONObject getSubscribersForNode(String nodeName) throws AdminException, JSONException {
		// The existence check runs before getLogNode, so an unknown node name is reported as an
		// error.
		if (!this.logManager.hasLogNode(nodeName)) {
			throw new AdminException("Unknown LogNode " + nodeName);
		}
		ILogNode node = this.logManager.getLogNode(nodeName);
		return getSubscribers(node);
	}

	/**
	 * Lists every known node, not only the subscribed ones, and reports unsubscribed nodes with
	 * level NONE. Example: a subscriber on A at DEBUG, with nodes A and B known, gives {A: DEBUG,
	 * B: NONE}.
	 */
	private JSONObject getNodes(LogSubscriber subscriber) throws JSONException {
		JSONObject result = new JSONObject();
		Map<ILogNode, LogLevel> subscriptions = subscriber.getSubscriptions();
		for (Entry<ILogNode, LogLevel> subscription : subscriptions.entrySet()) {
			result.put(subscription.getKey().name(), subscription.getValue().name());
		}
		Set<ILogNode> subscribedNodes = subscriptions.keySet();
		for (ILogNode node : this.logManager.allNodes().values()) {
			if (!subscribedNodes.contains(node)) {
				result.put(node.name(), LogLevel.NONE.name());
			}
		}
		return result;
	}

	/**
	 * Unlike getNodes, lists only the subscribers actually attached to the node, with no NONE
	 * entries for the rest.
	 */
	private JSONObject getSubscribers(ILogNode node) throws JSONException {
		JSONObject result = new JSONObject();
		for (Entry<LogSubscriber, LogLevel> entry : node.getSubscribers().entrySet()) {
			LogSubscriber subscriber = entry.getKey();
			result.put(subscriber.getName(), entry.getValue().name());
		}
		return result;
	}
}
