/*
 * Handles "remove_log_subscriber" by removing the log subscriber named in the request's "name"
 * field, then returns an empty JSON object.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

public class RemoveLogSubscriberAction extends AdminAction {
    private final ILogManager logManager;

    public RemoveLogSubscriberAction(final ILogManager logManager) {
        this.logManager = logManager;
        setName("remove_log_subscriber");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // "name" is required, so a request without it throws JSONException. What happens for an
        // unknown name is left to removeLogSubscriber.
        final String name = params.getString("name");
        logManager.removeLogSubscriber(name);
        return new JSONObject();
    }

}
