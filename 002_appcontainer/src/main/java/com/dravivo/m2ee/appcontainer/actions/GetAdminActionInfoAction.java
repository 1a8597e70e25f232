/*
 * Admin action "get_admin_action_info" that lists the name of every admin action registered on the
 * app container, returned as a JSON array under the key "action_info".
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdminActionInfoAction extends AdminAction {
	private final AppContainer appContainer;

	public GetAdminActionInfoAction(AppContainer appContainer) {
		this.appContainer = appContainer;
		this.setName("get_admin_action_info");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		JSONArray actions = new JSONArray();
		// Names appear in the iteration order of the container's getAdminActions collection.
		for (AdminAction action : appContainer.getAdminActions()) {
			actions.put(action.getName());
		}
		return new JSONObject().put("action_info", actions);
	}
}
