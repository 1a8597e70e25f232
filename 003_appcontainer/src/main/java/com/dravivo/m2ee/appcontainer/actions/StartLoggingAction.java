/*
 * Handles "start_logging" by calling start on the log manager and returning an empty JSON object;
 * the params are not read.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * Start logging.
 */
public class StartLoggingAction extends AdminAction {

    private final ILogManager logManager;

    public static final int ERR_ALREADY_LOGGING = 2;

    public StartLoggingAction(final ILogManager logManager) {
        setName("start_logging");
        this.logManager = logManager;
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException {
        // Errors depend on what logManager.start throws. This method never raises
        // ERR_ALREADY_LOGGING itself.
        logManager.start();
        return new JSONObject();
    }

}
