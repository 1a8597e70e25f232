/*
 * Handles "get_admin_action_info" by listing the name of each admin action registered in the
 * AppContainer, replying with {"action_info":[...]}.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

public class GetAdminActionInfoAction extends AdminAction {
    private final AppContainer appContainer;

    public GetAdminActionInfoAction(final AppContainer appContainer) {
        this.appContainer = appContainer;
        setName("get_admin_action_info");
    }

    @Override
    public JSONObject execute(final JSONObject request) throws AdminException, JSONException {
        final JSONArray info = new JSONArray();
        // Names are added in the order getAdminActions returns the actions; only names are sent,
        // not descriptions, for example {"action_info":["echo","start"]}.
        for (final AdminAction action : appContainer.getAdminActions()) {
            info.put(action.getName());
        }
        return new JSONObject().put("action_info", info);
    }
}
