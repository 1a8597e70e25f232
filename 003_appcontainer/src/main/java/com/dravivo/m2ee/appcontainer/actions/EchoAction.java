/*
 * Acts as a health check: the caller must send "echo" set to "ping". The log manager's critical
 * messages then decide the reply: "pong" when there are none, otherwise "krak" plus an "errors"
 * array with one object per message.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.LogMessage;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * Returns pong if there are no errors in the log. Returns krak and the errors that happened otherwise
 */
public class EchoAction extends AdminAction {

    public static final int ERR_NO_PING = 2;

    private final ILogManager logManager;

    public EchoAction(final ILogManager logManager) {
        setName("echo");
        this.logManager = logManager;
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // A params object with no "echo" key makes getString throw JSONException before the
        // comparison; any other value gives AdminException with code ERR_NO_PING.
        if (!"ping".equals(params.getString("echo"))) {
            throw new AdminException("One on't cross beams gone owt askew on treadle.", ERR_NO_PING);
        }

        final JSONObject response = new JSONObject();

        // For example, two critical messages give {"echo":"krak","errors":[{...},{...}]}, each
        // entry carrying timestamp, message and cause.
        if (logManager.getCriticalMessages().size() == 0) {
            response.put("echo", "pong");
        } else {
            response.put("echo", "krak");
            final JSONArray errors = new JSONArray();
            for (final LogMessage msg : logManager.getCriticalMessages()) {
                final JSONObject error = new JSONObject();
                error.put("timestamp", msg.timestamp);
                error.put("message", msg.message);
                // org.json drops a key whose put value is null, so a missing cause becomes "" to
                // keep all three keys in every error object.
                error.put("cause", msg.cause == null ? "" : msg.cause);
                errors.put(error);
            }
            response.put("errors", errors);
        }
        return response;
    }

}
