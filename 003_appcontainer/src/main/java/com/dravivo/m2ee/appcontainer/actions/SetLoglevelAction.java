/*
 * Handles "set_log_level" by subscribing one or more log subscribers to one or more log nodes at
 * given levels. The subscriber set and the node-to-level map are each worked out from the request,
 * then every subscriber is subscribed to every node in the map. A "force" flag allows node names
 * the log manager does not know yet. Each change is logged at debug level on the "Logging" node.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetLoglevelAction extends AdminAction {
    private final ILogManager logManager;

    private static final String SUBSCRIBER = "subscriber";
    private static final String NODE = "node";
    private static final String NODES = "nodes";
    private static final String NAME = "name";
    private static final String LEVEL = "level";
    private static final String FORCE = "force";

    public SetLoglevelAction(final ILogManager logManager) {
        this.logManager = logManager;
        setName("set_log_level");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // optBoolean returns false when "force" is absent or not a boolean, so unknown nodes are
        // rejected by default.
        final boolean force = params.optBoolean(FORCE);
        // Both subscribers and levels are fully resolved before the loop, so any bad subscriber,
        // node or level name throws before a single subscription changes.
        final Collection<LogSubscriber> subscribers = determineSubscribers(params);
        final Map<ILogNode, LogLevel> logNodeLevels = determineLogNodeLevelsMap(params, force);

        for (final LogSubscriber subscriber : subscribers) {
            for (final Map.Entry<ILogNode, LogLevel> logNodeLevel : logNodeLevels.entrySet()) {
                // The number of subscribe calls is the product of the two: three subscribers and
                // two nodes give six.
                logNodeLevel.getKey().subscribe(subscriber, logNodeLevel.getValue());
                logManager.getLogNode("Logging").debug("Loglevel for " + subscriber.getName() +
                        ", lognode " + logNodeLevel.getKey().name() + " set to loglevel " +
                        logNodeLevel.getValue().name());
            }
        }
        return new JSONObject();
    }

    private Map<ILogNode, LogLevel> determineLogNodeLevelsMap(JSONObject params, boolean force)
            throws AdminException {
        final Map<ILogNode, LogLevel> result;
        // Two request shapes are accepted: {"node":"X","level":"DEBUG"} for one node, or
        // {"nodes":[{"name":"X","level":"DEBUG"},...]} for several. When "nodes" is present, the
        // top-level "node" and "level" keys are ignored.
        final JSONArray nodes = params.optJSONArray(NODES);
        if (nodes == null) {
            result = Collections.singletonMap(determineLogNode(params, NODE, force), determineLogLevel(params));
        } else {
            result = new HashMap<>();
            for (int i=0; i < nodes.length(); i++) {
                final JSONObject node = nodes.getJSONObject(i);
                // Each entry needs both "name" and "level"; if a name appears twice, the later
                // entry's level replaces the earlier one in the HashMap.
                result.put(determineLogNode(node, NAME, force), determineLogLevel(node));
            }
        }
        return result;
    }

    private ILogNode determineLogNode(final JSONObject params, final String key, boolean force)
            throws AdminException {
        final String nodeName = params.getString(key);
        // With force set, the existence check is skipped and getLogNode is asked for the name even
        // if the log manager does not know it.
        if (!force && !logManager.hasLogNode(nodeName)) {
            throw new AdminException("Unknown LogNode " + nodeName
                    + ". Use the '" + FORCE + "' parameter with value 'true' to force setting log level for " +
                    "this node.");
        }
        return logManager.getLogNode(nodeName);
    }

    private LogLevel determineLogLevel(final JSONObject params) throws AdminException {
        try {
            // valueOf needs the exact enum constant name, so "DEBUG" works but "debug" gives the
            // "Unknown LogLevel" AdminException. A missing "level" key throws JSONException from
            // getString instead.
            return LogLevel.valueOf(params.getString(LEVEL));
        } catch (final IllegalArgumentException e) {
            throw new AdminException("Unknown LogLevel " + params.getString(LEVEL));
        }
    }

    private Collection<LogSubscriber> determineSubscribers(final JSONObject params) throws AdminException {
         // "subscriber" may be a JSON array of names, a single name, or "*"; if it is absent,
         // optString falls back to "*" and every subscriber is used.
         if (params.has(SUBSCRIBER) && params.isJSONArray(SUBSCRIBER)) {
            final JSONArray subscribers = params.getJSONArray(SUBSCRIBER);
            final List<LogSubscriber> result = new ArrayList<>(subscribers.length());
            for (int i=0; i < subscribers.length(); i++) {
                result.add(determineSubscriber(subscribers.getString(i)));
            }
            return result;
        } else {
            final String name = params.optString(SUBSCRIBER, "*");
            if ("*".equals(name)) {
                // The wildcard returns the log manager's own values() collection of all
                // subscribers instead of a separate list.
                return logManager.allSubscribers().values();
            } else {
                return Collections.singleton(determineSubscriber(name));
            }
        }
    }

    /**
     * A null from the log manager means the name is unknown; in the array form, one bad name
     * aborts the whole request.
     */
    private LogSubscriber determineSubscriber(String name) throws AdminException {
        final LogSubscriber subscriber = logManager.getLogSubscriber(name);
        if (subscriber == null) {
            throw new AdminException("Unknown LogSubscriber " + name);
        }
        return subscriber;
    }
}
