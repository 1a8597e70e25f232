/*
 * Admin action "runtime_status" that always answers with the same fixed status string and ignores
 * its params.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStatusAction extends AdminAction {

	public RuntimeStatusAction() {
		this.setName("runtime_status");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		JSONObject result = new JSONObject();
		// The status value does not depend on any runtime or container state.
		result.put("status", "feut");
		return result;
	}

}
