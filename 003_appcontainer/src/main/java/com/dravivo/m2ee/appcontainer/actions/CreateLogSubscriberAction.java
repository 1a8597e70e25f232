/*
 * Handles "create_log_subscriber" by passing the request's whole JSON object to the log manager,
 * which builds the subscriber, then returns an empty JSON object.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

public class CreateLogSubscriberAction extends AdminAction {
    private final ILogManager logManager;

    public static final int ERR_INVALID_TYPE = 2;
    public static final int ERR_NAME_EXISTS = 3;

    public CreateLogSubscriberAction(final ILogManager logManager) {
        this.logManager = logManager;
        setName("create_log_subscriber");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // Params go to createSubscriber unchanged, so which keys are needed and which errors are
        // raised is up to the log manager, not this class.
        logManager.createSubscriber(params);
        return new JSONObject();
    }

}
