/*
 * Admin action "start_logging" that starts the log manager and returns an empty JSON object,
 * ignoring its params.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONObject;

public class StartLoggingAction extends AdminAction {

	private final ILogManager logManager;

	public static final int ERR_ALREADY_LOGGING = 2;

	public StartLoggingAction(ILogManager manager) {

		this.setName("start_logging");
		this.logManager = manager;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException {
		logManager.start();
		return new JSONObject();
	}

}
