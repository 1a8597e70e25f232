package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravivo.m2ee.xmpp.CloudPortal;
import com.dravivo.m2ee.xmpp.XmppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The XMPP server and cloud portal stand-ins on a free loopback port, and containers started the
 * README's way that sign in to them.
 */
class CloudFixture implements AutoCloseable {
	static final String APP_PASSWORD = "app-secret";
	static final JSONObject DATABASE = new JSONObject().put("DatabaseType", "POSTGRESQL")
			.put("DatabaseHost", "127.0.0.1:5432").put("DatabaseName", "orders").put("DatabaseUserName", "shop")
			.put("DatabasePassword", "db-secret");

	final XmppServer server;
	final CloudPortal portal;
	final File files;

	CloudFixture() throws Exception {
		server = new XmppServer(0);
		server.addAccount("app", APP_PASSWORD);
		server.addAccount("portal", "portal-secret");
		server.addContact("app", "portal", "cp");
		// An account whose only contact never signs in, so no database manager answers it.
		server.addAccount("lonely", "lonely-secret");
		server.addContact("lonely", "ghost", "cp");
		server.start();
		files = Files.createTempDirectory("portal").toFile();
		portal = new CloudPortal("127.0.0.1", server.getPort(), "portal", "portal-secret", "app@localhost/Smack",
				DATABASE, files);
	}

	JSONObject signIn(String jid, String password) {
		return new JSONObject().put("jid", jid).put("password", password).put("host", "127.0.0.1")
				.put("port", server.getPort()).put("logsubscriber", "file");
	}

	/**
	 * A container whose file subscriber "file" writes INFO and up to the log file, rotating at the
	 * size, with its runtime configured, signed in as app.
	 */
	ContainerProcess connectedContainer(File log, long maxSize) throws Exception {
		ContainerProcess container = ContainerProcess.start();
		container.admin("create_log_subscriber", new JSONObject().put("name", "file").put("type", "file")
				.put("filename", log.getPath()).put("level", "INFO").put("max_size", maxSize));
		container.admin("start_logging");
		container.admin("update_appcontainer_configuration",
				new JSONObject().put("runtime_port", ContainerProcess.freePort()));
		assertEquals(0, container.admin("connect_xmpp", signIn("app@localhost", APP_PASSWORD)).getInt("result"));
		return container;
	}

	/** The next thing the portal was sent that starts with the prefix; others before it are passed over. */
	String next(String prefix) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			String received = portal.received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (received != null && received.startsWith(prefix)) {
				return received;
			}
		}
		throw new AssertionError("The portal was sent nothing starting with " + prefix);
	}

	@Override
	public void close() throws Exception {
		portal.signOut();
		server.stop();
	}
}
