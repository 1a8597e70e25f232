/*
 * Handles "get_all_thread_stack_traces" by taking a snapshot of every live thread's stack and
 * replying with one JSON array of frames per thread, keyed by thread name.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

public class GetAllThreadStackTracesAction extends AdminAction {

    public GetAllThreadStackTracesAction() {
        setName("get_all_thread_stack_traces");
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        final JSONObject returnObject = new JSONObject();
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            final JSONArray stackTraces = new JSONArray(Arrays.asList(entry.getValue()));
            // Threads are keyed by name only, so if two threads share a name, JSONObject.put keeps
            // just the stack of the later one in map iteration order.
            returnObject.put(entry.getKey().getName(), stackTraces);
        }
        return returnObject;
    }
}
