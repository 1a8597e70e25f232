/*
 * Handles "close_stdio" by closing the process's standard input, output and error streams, then
 * returns an empty JSON object.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.IOException;

public class CloseStdIOAction extends AdminAction {

    public CloseStdIOAction() {
        setName("close_stdio");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // Only System.in.close declares IOException, so it alone needs a try block; a failure
        // there is swallowed so that stdout and stderr are still closed.
        try {
            System.in.close();
        } catch (final IOException e) {
            // ignored
        }
        System.out.close();
        System.err.close();
        return new JSONObject();
    }

}
