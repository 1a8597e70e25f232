/*
 * Signs a container in to the XMPP server with the portal as its contact and checks what follows:
 * the database settings the container takes in, the admin actions and errors the portal sees, and
 * the health and statistics it is sent. The class shares one CloudFixture, and connectedContainer
 * already signs in, so its tests start connected.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmppIT {
	private static CloudFixture cloud;

	@BeforeAll
	static void startCloud() throws Exception {
		cloud = new CloudFixture();
	}

	@AfterAll
	static void stopCloud() throws Exception {
		cloud.close();
	}

	@Test
	void signsInWithTheDatabaseSettingsAndSignsInAgainAfterDisconnecting() throws Exception {
		try (ContainerProcess container = cloud.connectedContainer(File.createTempFile("app", ".log"), 0)) {
			// After sign-in the portal is expected to have sent the database settings, which the
			// container then shows through update_configuration.
			assertEquals("database settings sent to app@localhost/Smack", cloud.next("database settings"));
			JSONObject held = container.admin("update_configuration").getJSONObject("feedback")
					.getJSONObject("configuration");
			assertEquals("orders", held.getString("DatabaseName"));
			assertEquals("127.0.0.1:5432", held.getString("DatabaseHost"));
			assertEquals("shop", held.getString("DatabaseUserName"));
			assertTrue(container.admin("get_admin_action_info").toString().contains("getlogfile"));

			// Disconnecting and signing in again must work, and the portal's echo proves the new
			// session takes admin actions.
			assertEquals(0, container.admin("disconnect_xmpp").getInt("result"));
			assertEquals(0, container.admin("connect_xmpp", cloud.signIn("app@localhost", CloudFixture.APP_PASSWORD))
					.getInt("result"));
			assertEquals("{\"feedback\":{\"echo\":\"pong\"}}",
					cloud.portal.admin("echo", new JSONObject().put("echo", "ping")).toString());
		}
	}

	@Test
	void refusesIncompleteWrongAndRepeatedSignInsAndOnesWithoutADatabaseManager() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			// A runtime is configured first; the sign-ins then go from missing fields through a
			// wrong password to an account whose only contact never signs in, so no database
			// settings come.
			container.admin("update_appcontainer_configuration",
					new JSONObject().put("runtime_port", ContainerProcess.freePort()));
			assertEquals("Params did not contain a value for jid",
					container.admin("connect_xmpp", new JSONObject().put("password", "x")).getString("message"));
			assertEquals("Params did not contain a value for password",
					container.admin("connect_xmpp", new JSONObject().put("jid", "app@localhost")).getString("message"));
			JSONObject wrong = container.admin("connect_xmpp", cloud.signIn("app@localhost", "wrong"));
			assertTrue(wrong.getString("message").startsWith("Couldn't connect to XMPP"), wrong.toString());

			JSONObject lonely = container.admin("connect_xmpp", cloud.signIn("lonely@localhost", "lonely-secret"));
			assertEquals("Couldn't find database configuration from anyone in my roster", lonely.getString("message"));
			// After the lonely account's sign-in, signing in as app is expected to be refused as
			// already connected.
			JSONObject again = container.admin("connect_xmpp", cloud.signIn("app@localhost", CloudFixture.APP_PASSWORD));
			assertEquals("Already connected to an XMPP server", again.getString("message"));
		}
	}

	@Test
	void runsTheAdminActionsThePortalSends() throws Exception {
		try (ContainerProcess container = cloud.connectedContainer(File.createTempFile("app", ".log"), 0)) {
			JSONObject actions = cloud.portal.admin("get_admin_action_info", new JSONObject());
			assertTrue(actions.getJSONObject("feedback").getJSONArray("action_info").toList().contains("connect_xmpp"));

			JSONObject unknown = cloud.portal.admin("no_such_action", new JSONObject());
			// Over XMPP a failure comes back as an errortype, such as UNKNOWN for an unknown
			// action or NO_PING for an echo other than ping, in place of the numeric results of
			// the HTTP port.
			assertEquals("UNKNOWN", unknown.getString("errortype"));
			assertTrue(unknown.getString("feedback").contains("Admin action 'no_such_action' could not be found."));
			JSONObject noPing = cloud.portal.admin("echo", new JSONObject().put("echo", "pling"));
			assertEquals("NO_PING", noPing.getString("errortype"));
			assertEquals("internal-server-error", noPing.getString("error"));
			// The container started logging when it was set up.
			assertEquals("ALREADY_LOGGING", cloud.portal.admin("start_logging", new JSONObject()).getString("errortype"));
		}
	}

	@Test
	void sendsItsHealthAndStatisticsWhereThePortalAsks() throws Exception {
		try (ContainerProcess container = cloud.connectedContainer(File.createTempFile("app", ".log"), 0)) {
			// sendInfo answers with empty JSON; health and statistics then arrive as separate XML
			// messages, and a runtime that is configured but not started reports itself sick.
			assertEquals("{}", cloud.portal.sendInfo().toString());
			String health = cloud.next("<runtime_health");
			assertTrue(health.contains("<health>sick</health><diagnosis>The runtime is starting.</diagnosis>"), health);
			String statistics = cloud.next("<runtime_statistics");
			assertTrue(statistics.contains("<named_users>0</named_users>") && statistics.contains("<max_heap>"), statistics);
		}
	}
}
