/*
 * Reports how log nodes and log subscribers are linked and at which level. The request picks one
 * view: one node's subscribers, one subscriber's levels on every node, or a full table sorted by
 * node or by subscriber. The private helpers getNodes and getSubscribers build each per-item map,
 * and the lookup helpers turn unknown names into AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.util.Map;
import java.util.Set;

public class GetLogSettingsAction extends AdminAction {

    private final ILogManager logManager;

    public GetLogSettingsAction(final ILogManager logManager) {
        this.logManager = logManager;
        setName("get_log_settings");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        JSONObject result = null;
        // optString with a null default yields null when the key is absent. The branches below
        // give "node" priority over "subscriber" and "subscriber" over "sort", so
        // {"node":"A","sort":"node"} reports only node A.
        final String node = params.optString("node", null);
        final String subscriber = params.optString("subscriber", null);
        final String sort = params.optString("sort", null);
        if (node != null) {
            result = getSubscribersForNode(node);
        } else if (subscriber != null) {
            result = getNodesForSubscriber(subscriber);
        } else if (sort != null) {
            result = getSortedLogSettings(sort);
        } else {
            throw new AdminException("Please specify node, subscriber or sort option in params");
        }
        return result;
    }

    private JSONObject getSortedLogSettings(final String sort) throws AdminException, JSONException {
        final JSONObject result = new JSONObject();
        // Only "node" and "subscriber" are accepted; with "node" the reply maps each node name to
        // its subscriber map, with "subscriber" each subscriber name to its node-level map.
        if ("node".equals(sort)) {
            for (final Map.Entry<String, ILogNode> entry : logManager.allNodes().entrySet()) {
                result.put(entry.getKey(), getSubscribers(entry.getValue()));
            }
        } else if ("subscriber".equals(sort)) {
            for (final Map.Entry<String, LogSubscriber> entry : logManager.allSubscribers().entrySet()) {
                result.put(entry.getKey(), getNodes(entry.getValue()));
            }
        } else {
            throw new AdminException("Unknown sort option: " + sort);
        }
        return result;
    }

    private JSONObject getNodesForSubscriber(final String subscriber) throws AdminException, JSONException {
        // A null from getLogSubscriber means the name is unknown; it is reported instead of being
        // passed to getNodes.
        final LogSubscriber s = logManager.getLogSubscriber(subscriber);
        if (s == null) {
            throw new AdminException("Unknown LogSubscriber " + subscriber);
        }
        return getNodes(s);
    }

    private JSONObject getSubscribersForNode(final String node) throws AdminException, JSONException {
        // The node is checked with hasLogNode before getLogNode so that an unknown name gives an
        // AdminException rather than reaching getLogNode.
        if (!logManager.hasLogNode(node)) {
            throw new AdminException("Unknown LogNode " + node);
        }
        return getSubscribers(logManager.getLogNode(node));
    }

    /**
     * Lists a level for every node the log manager knows, not only the ones the subscriber is on.
     * For example, a subscriber on node "A" at INFO, with nodes A and B in existence, gives
     * {"A":"INFO","B":"NONE"}.
     */
    private JSONObject getNodes(final LogSubscriber s) throws JSONException {
        final JSONObject result = new JSONObject();
        final Map<ILogNode, LogLevel> subscriptions = s.getSubscriptions();
        for (final java.util.Map.Entry<ILogNode, LogLevel> entry : subscriptions.entrySet()) {
            result.put(entry.getKey().name(), entry.getValue().name());
        }

        // Add NONE entry for the nodes the subscription does not have logs on.
        final Set<ILogNode> subscribedNodes = subscriptions.keySet();
        // Nodes missing from the subscription map are filled in with NONE; a subscribed node keeps
        // its real level because it is in subscribedNodes.
        for (final ILogNode node : logManager.allNodes().values()) {
            if (!subscribedNodes.contains(node)) {
                result.put(node.name(), LogLevel.NONE.name());
            }
        }
        return result;
    }

    /**
     * Unlike getNodes, this gives no NONE entries: only subscribers the node actually has appear,
     * for example {"Console":"DEBUG"}.
     */
    private JSONObject getSubscribers(final ILogNode node) throws JSONException {
        final JSONObject result = new JSONObject();
        for (final java.util.Map.Entry<LogSubscriber, LogLevel> entry : node.getSubscribers().entrySet()) {
            result.put(entry.getKey().getName(), entry.getValue().name());
        }
        return result;
    }

}
