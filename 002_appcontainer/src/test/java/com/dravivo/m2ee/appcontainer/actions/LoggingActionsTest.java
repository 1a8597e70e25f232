/*
 * Tests the logging admin actions and the echo monitoring action against one LogManager per test.
 * Each helper wraps a new action around that manager and passes it a JSON request, as the
 * container would. The tests check both what the manager ends up holding and the result codes of
 * the AdminException thrown on bad requests. Settings are read back in three shapes: by node, by
 * subscriber, or sorted.
 */
package com.dravivo.m2ee.appcontainer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.impl.LogManager;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.actions.monitoring.EchoAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LoggingActionsTest {
	/**
	 * JUnit Jupiter makes a new instance for each test method by default, so every test starts
	 * with its own manager, no subscribers and logging not yet started.
	 */
	private final LogManager logManager = new LogManager();
	private final ILogNode m2ee = logManager.getLogNode("M2EE");
	/**
	 * Fetching XMPPConnector here makes the manager know the node, so the settings reports below
	 * list it even though no level is ever set on it there.
	 */
	private final ILogNode xmpp = logManager.getLogNode("XMPPConnector");

	/**
	 * A null level makes JSONObject.put drop the "level" key, so the request then carries no level
	 * at all.
	 */
	private void createSubscriber(String name, String type, String level) throws AdminException {
		new CreateLogSubscriberAction(logManager)
				.execute(new JSONObject().put("name", name).put("type", type).put("level", level));
	}

	private JSONObject setLogLevel(JSONObject params) throws AdminException {
		return new SetLoglevelAction(logManager).execute(params);
	}

	private JSONObject getLogSettings(JSONObject params) throws AdminException {
		return new GetLogSettingsAction(logManager).execute(params);
	}

	@Test
	void startLoggingTwiceFails() throws Exception {
		StartLoggingAction startLogging = new StartLoggingAction(logManager);
		startLogging.execute(new JSONObject());
		// The same action is executed a second time, and the manager must refuse with
		// ERR_ALREADY_LOGGING.
		AdminException again = assertThrows(AdminException.class, () -> startLogging.execute(new JSONObject()));
		assertEquals(StartLoggingAction.ERR_ALREADY_LOGGING, again.getResultCode());
	}

	@Test
	void createsAndRemovesSubscribersAndAFileTakesTheLinesAtItsLevel() throws Exception {
		File file = File.createTempFile("m2ee", ".log");
		// Logging is started before any line is logged, since the manager hands lines to
		// subscribers only once it is started.
		new StartLoggingAction(logManager).execute(new JSONObject());
		createSubscriber("console", "console", "INFO");
		new CreateLogSubscriberAction(logManager).execute(new JSONObject().put("name", "file").put("type", "file")
				.put("filename", file.getPath()).put("level", "INFO"));

		// DEBUG is below the INFO the file subscriber was created with, so this line must not
		// reach the file while the INFO line does.
		m2ee.debug("too fine to keep");
		m2ee.info("started the runtime");
		// The file is read straight after logging, so each line must already be on disk when the
		// log call returns.
		String logged = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The expected text shows the line layout "LEVEL node - message".
		assertTrue(logged.contains("INFO M2EE - started the runtime"), logged);
		assertFalse(logged.contains("too fine to keep"), logged);

		AdminException badType = assertThrows(AdminException.class, () -> createSubscriber("syslog", "syslog", null));
		assertEquals(CreateLogSubscriberAction.ERR_INVALID_TYPE, badType.getResultCode());
		// The name "file" is taken, so this fails with ERR_NAME_EXISTS even though "console" is a
		// valid type.
		AdminException nameInUse = assertThrows(AdminException.class, () -> createSubscriber("file", "console", null));
		assertEquals(CreateLogSubscriberAction.ERR_NAME_EXISTS, nameInUse.getResultCode());

		new RemoveLogSubscriberAction(logManager).execute(new JSONObject().put("name", "console"));
		assertNull(logManager.getLogSubscriber("console"));
		// Both subscribers were created at INFO, so M2EE had 2; removing "console" must also take
		// it off the node, leaving 1.
		assertEquals(1, m2ee.getSubscribers().size());
	}

	@Test
	void setsLevelsForNodesAndSubscribers() throws Exception {
		// Both subscribers are created without a level, so the levels checked below come only from
		// the set-level requests.
		createSubscriber("console", "console", null);
		createSubscriber("other", "console", null);

		setLogLevel(new JSONObject().put("node", "M2EE").put("level", "DEBUG").put("subscriber", "console"));
		// The single form names one node, one level and one subscriber; DEBUG enables debug but
		// not trace, which lies below it.
		assertEquals(LogLevel.DEBUG, m2ee.getSubscribers().get(logManager.getLogSubscriber("console")));
		assertTrue(m2ee.isDebugEnabled());
		assertFalse(m2ee.isTraceEnabled());

		// The list form gives each node its own level and names the subscribers as an array; only
		// "other" changes, so console keeps DEBUG on M2EE.
		setLogLevel(new JSONObject().put("nodes", new JSONArray()
				.put(new JSONObject().put("name", "M2EE").put("level", "TRACE"))
				.put(new JSONObject().put("name", "XMPPConnector").put("level", "ERROR")))
				.put("subscriber", new JSONArray().put("other")));
		assertEquals(LogLevel.TRACE, m2ee.getSubscribers().get(logManager.getLogSubscriber("other")));
		assertEquals(LogLevel.ERROR, xmpp.getSubscribers().get(logManager.getLogSubscriber("other")));
		assertEquals(LogLevel.DEBUG, m2ee.getSubscribers().get(logManager.getLogSubscriber("console")));

		// "*" stands for every subscriber, so both end up on XMPPConnector at WARNING, and "other"
		// loses its earlier ERROR there.
		setLogLevel(new JSONObject().put("node", "XMPPConnector").put("level", "WARNING").put("subscriber", "*"));
		assertEquals(2, xmpp.getSubscribers().size());
		assertTrue(xmpp.getSubscribers().values().stream().allMatch(level -> level == LogLevel.WARNING));

		// An unknown node is refused without "force", and the refusal must not create the node as
		// a side effect.
		assertThrows(AdminException.class, () -> setLogLevel(new JSONObject().put("node", "Unheard").put("level", "INFO")));
		assertFalse(logManager.hasLogNode("Unheard"));
		setLogLevel(new JSONObject().put("node", "Unheard").put("level", "INFO").put("force", true));
		// With "force" the node is created and, with no subscriber named, ends up with both
		// subscribers.
		assertEquals(2, logManager.getLogNode("Unheard").getSubscribers().size());

		AdminException level = assertThrows(AdminException.class,
				() -> setLogLevel(new JSONObject().put("node", "M2EE").put("level", "LOUD")));
		assertEquals("Unknown LogLevel LOUD", level.getMessage());
		assertThrows(AdminException.class, () -> setLogLevel(
				new JSONObject().put("node", "M2EE").put("level", "INFO").put("subscriber", "nobody")));
	}

	@Test
	void reportsSettingsByNodeBySubscriberOrSorted() throws Exception {
		createSubscriber("console", "console", null);
		setLogLevel(new JSONObject().put("node", "M2EE").put("level", "INFO").put("subscriber", "console"));

		// By node, the answer maps each subscriber to its level; with one key the whole JSON text
		// can be compared.
		assertEquals("{\"console\":\"INFO\"}", getLogSettings(new JSONObject().put("node", "M2EE")).toString());
		JSONObject bySubscriber = getLogSettings(new JSONObject().put("subscriber", "console"));
		assertEquals("INFO", bySubscriber.getString("M2EE"));
		// By subscriber, a node the subscriber is not on reports "NONE".
		assertEquals("NONE", bySubscriber.getString("XMPPConnector"));
		assertEquals("INFO", getLogSettings(new JSONObject().put("sort", "node"))
				.getJSONObject("M2EE").getString("console"));
		// Sorted by node, a node without subscribers is an empty object, while sorting by
		// subscriber below fills such a node in as "NONE".
		assertEquals(0, getLogSettings(new JSONObject().put("sort", "node")).getJSONObject("XMPPConnector").length());
		assertEquals("NONE", getLogSettings(new JSONObject().put("sort", "subscriber"))
				.getJSONObject("console").getString("XMPPConnector"));

		// A request that names neither node, subscriber nor sort fails, as do an unknown sort key,
		// an unknown node and an unknown subscriber.
		assertThrows(AdminException.class, () -> getLogSettings(new JSONObject()));
		assertThrows(AdminException.class, () -> getLogSettings(new JSONObject().put("sort", "level")));
		assertThrows(AdminException.class, () -> getLogSettings(new JSONObject().put("node", "Unheard")));
		assertThrows(AdminException.class, () -> getLogSettings(new JSONObject().put("subscriber", "nobody")));
	}

	@Test
	void echoTurnsToKrakWithTheCriticalMessages() throws Exception {
		EchoAction echo = new EchoAction(logManager);
		JSONObject ping = new JSONObject().put("echo", "ping");
		// With no critical message logged yet, "ping" is answered with "pong".
		assertEquals("{\"echo\":\"pong\"}", echo.execute(ping).toString());

		// Logging is never started in this test, so the critical message must be kept for the echo
		// even though no subscriber receives it.
		m2ee.critical("The database is gone", new IllegalStateException("no connection"));
		JSONObject krak = echo.execute(ping);
		assertEquals("krak", krak.getString("echo"));
		JSONObject error = krak.getJSONArray("errors").getJSONObject(0);
		assertEquals("The database is gone", error.getString("message"));
		// The cause is the throwable's toString, which is the class name followed by its message.
		assertEquals("java.lang.IllegalStateException: no connection", error.getString("cause"));
		assertTrue(error.getLong("timestamp") > 0);
	}
}
