/*
 * Checks how the admin endpoint answers each kind of bad request and how it reports a failing
 * action. Each test talks to a new container process through ContainerProcess, whose send leaves
 * out a header when given null.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdminProtocolIT {

	private static int result(String body) {
		return new JSONObject(body).getInt("result");
	}

	@Test
	void refusesWhatIsNotAnAuthenticatedJsonPostOfAKnownAction() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			String admin = ContainerProcess.authentication(ContainerProcess.ADMIN_PASS);
			String echo = "{\"action\":\"echo\",\"params\":{\"echo\":\"ping\"}}";

			// Expected codes: -4 for a missing or wrong authentication header, -3 for GET, -2 for
			// a content type other than JSON, -7 for a body that is not JSON and -5 for an unknown
			// action.
			assertEquals(-4, result(container.send("POST", "application/json", null, echo).body()));
			assertEquals(-4, result(container.send("POST", "application/json",
					ContainerProcess.authentication("wrong"), echo).body()));
			assertEquals(-3, result(container.send("GET", "application/json", admin, "").body()));
			assertEquals(-2, result(container.send("POST", "text/plain", admin, echo).body()));
			assertEquals(-7, result(container.send("POST", "application/json", admin, "{echo").body()));
			assertEquals(-5, container.admin("no_such_action").getInt("result"));
			// A monitoring account reaches no admin action.
			assertEquals(-5, container.post(ContainerProcess.MONITORING_PASS, "echo",
					new JSONObject().put("echo", "ping")).getInt("result"));
		}
	}

	@Test
	void answersWithTheFeedbackOrTheFailureOfTheAction() throws Exception {
		// The busy socket keeps a port bound so the configuration below is sure to find it taken.
		try (ContainerProcess container = ContainerProcess.start();
				ServerSocket busy = new ServerSocket(ContainerProcess.freePort())) {
			JSONObject success = container.admin("runtime_status");
			assertEquals(0, success.getInt("result"));
			assertEquals("feut", success.getJSONObject("feedback").getString("status"));
			// The non-ASCII subscriber name must survive the round trip on a container whose
			// default charset is not UTF-8.
			container.admin("create_log_subscriber", new JSONObject().put("name", "jörg").put("type", "console"));
			assertTrue(container.admin("get_log_settings", new JSONObject().put("sort", "subscriber"))
					.getJSONObject("feedback").has("jörg"));

			JSONObject failure = container.admin("update_appcontainer_configuration",
					new JSONObject().put("runtime_port", busy.getLocalPort()));
			// A failing action answers result 1 with a fixed message, the cause's own message, the
			// action name and a stack trace naming AdminRuntimeException as the cause.
			assertEquals(1, failure.getInt("result"));
			assertEquals("An unhandled exception occurred!", failure.getString("message"));
			assertEquals("Runtime port '" + busy.getLocalPort() + "' is already in use", failure.getString("cause"));
			assertEquals("update_appcontainer_configuration", failure.getString("actionname"));
			assertTrue(failure.getString("stacktrace").contains("Caused by: "
					+ "com.dravivo.m2ee.appcontainer.util.AdminRuntimeException"), failure.getString("stacktrace"));
		}
	}
}
