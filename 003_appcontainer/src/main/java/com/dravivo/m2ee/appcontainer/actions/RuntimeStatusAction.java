/*
 * Handles "runtime_status". It ignores the params and always replies with a "status" key holding
 * the same fixed string, "feut", whatever the runtime's actual state.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

// This action returns the runtime status.
public class RuntimeStatusAction extends AdminAction {

    public RuntimeStatusAction() {
        setName("runtime_status");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        final JSONObject result = new JSONObject();
        result.put("status", "feut");
        return result;
    }

}
