/*
 * Answers the echo admin action. The request must carry echo set to ping, or an AdminException
 * with code ERR_NO_PING is thrown. The reply is pong when the log manager holds no critical
 * messages; otherwise it is krak plus an errors array giving each message's timestamp, text and
 * cause, with an absent cause written as an empty string.
 */
package com.dravivo.m2ee.appcontainer.actions.monitoring;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.LogMessage;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoAction extends AdminAction {
	public final static int ERR_NO_PING = 2;
	private final ILogManager logManager;

	public EchoAction(ILogManager logManager) {
		setName("echo");
		this.logManager = logManager;
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		if (!"ping".equals(params.getString("echo"))) {
			throw new AdminException("One on't cross beams gone "
					+ "owt askew on treadle.", ERR_NO_PING);
		}
		JSONObject reply = new JSONObject();
		if (logManager.getCriticalMessages().size() == 0) {
			reply.put("echo", "pong");
		} else {
			reply.put("echo", "krak");
			JSONArray errors = new JSONArray();
			for (LogMessage msg : logManager.getCriticalMessages()) {
				JSONObject error = new JSONObject();
				error.put("timestamp", msg.timestamp);
				error.put("message", msg.message);
				error.put("cause", msg.cause == null ? "" : msg.cause);
				errors.put(error);
			}
			reply.put("errors", errors);
		}
		return reply;
	}
}
