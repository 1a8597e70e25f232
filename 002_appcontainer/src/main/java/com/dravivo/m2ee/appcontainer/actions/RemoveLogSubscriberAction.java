/*
 * Admin action "remove_log_subscriber" that removes, through the log manager, the log subscriber
 * named by the required "name" param. A missing name makes getString throw JSONException.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveLogSubscriberAction extends AdminAction {

	private final ILogManager logManager;

	public RemoveLogSubscriberAction(ILogManager logManager) {
		this.logManager = logManager;
		this.setName("remove_log_subscriber");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		String name = params.getString("name");
		logManager.removeLogSubscriber(name);
		return new JSONObject();
	}

}
