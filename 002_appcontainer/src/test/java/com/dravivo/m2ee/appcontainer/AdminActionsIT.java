/*
 * Runs admin actions against a freshly started container process and checks the feedback and
 * result codes they return: echo, the action list, thread stack traces, runtime status and closing
 * standard IO.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdminActionsIT {

	@Test
	void echoAnswersPingWithPong() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			JSONObject pong = container.admin("echo", new JSONObject().put("echo", "ping"));
			assertEquals("pong", pong.getJSONObject("feedback").getString("echo"));
			// Any echo value other than ping is expected to give result 2, and an echo without
			// params gives -7.
			assertEquals(2, container.admin("echo", new JSONObject().put("echo", "pling")).getInt("result"));
			assertEquals(-7, container.admin("echo").getInt("result"));
		}
	}

	@Test
	void listsActionsStackTracesStatusAndClosesStandardIO() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			JSONArray actions = container.admin("get_admin_action_info").getJSONObject("feedback")
					.getJSONArray("action_info");
			assertTrue(actions.toList().contains("update_appcontainer_configuration"), actions.toString());
			// Sixteen is the count for a container with no runtime configured and no XMPP
			// connection; other tests see server_statistics and getlogfile appear later.
			assertEquals(16, actions.length(), actions.toString());

			JSONObject traces = container.admin("get_all_thread_stack_traces").getJSONObject("feedback");
			assertTrue(traces.keySet().stream().anyMatch(name -> name.startsWith("qtp")), traces.toString());
			assertTrue(traces.getJSONArray(traces.keys().next()) != null);

			assertEquals("feut", container.admin("runtime_status").getJSONObject("feedback").getString("status"));

			// After close_stdio the admin port must keep answering and the process must stay
			// alive.
			assertEquals(0, container.admin("close_stdio").getInt("result"));
			assertEquals(0, container.admin("echo", new JSONObject().put("echo", "ping")).getInt("result"));
			assertTrue(container.process.isAlive());
		}
	}
}
