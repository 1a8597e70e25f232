/*
 * Answers get_all_thread_stack_traces with a JSON object keyed by thread name. Each value is an
 * array built from that thread's frames as captured by Thread.getAllStackTraces. Because put
 * replaces an existing key, threads that share a name leave only one entry.
 */
package com.dravivo.m2ee.appcontainer.actions.monitoring;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllThreadStackTracesAction extends AdminAction {

	public GetAllThreadStackTracesAction() {
		setName("get_all_thread_stack_traces");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		JSONObject result = new JSONObject();
		for (Map.Entry<Thread, StackTraceElement[]> threadStackTrace : Thread.getAllStackTraces().entrySet()) {
			JSONArray stack = new JSONArray(Arrays.asList(threadStackTrace.getValue()));
			result.put(threadStackTrace.getKey().getName(), stack);
		}
		return result;
	}

}
