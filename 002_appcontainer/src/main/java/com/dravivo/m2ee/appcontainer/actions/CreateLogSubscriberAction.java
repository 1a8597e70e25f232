/*
 * Admin action "create_log_subscriber" that passes the whole params object to the log manager's
 * createSubscriber, which decides how the params are read, and returns an empty result on success.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLogSubscriberAction extends AdminAction {
	private final ILogManager logManager;

	public static final int ERR_INVALID_TYPE = 2;
	public static final int ERR_NAME_EXISTS = 3;

	public CreateLogSubscriberAction(ILogManager manager) {
		this.logManager = manager;
		this.setName("create_log_subscriber");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		logManager.createSubscriber(params);
		return new JSONObject();
	}
}
