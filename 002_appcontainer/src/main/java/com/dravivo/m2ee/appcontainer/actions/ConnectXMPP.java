/*
 * Admin action "connect_xmpp" that signs the app container into an XMPP server and wires the
 * resulting handler into configuration and logging. execute checks for jid and password, then
 * builds and signs in a new XMPPAdminHandler and stores it on the container. It next runs the
 * registered "update_configuration" action with database settings taken from the handler. When the
 * named log subscriber is a file subscriber, the handler becomes its observer and a "getlogfile"
 * action is added for that subscriber's file. Smack connection failures surface as AdminException.
 */
package com.dravivo.m2ee.appcontainer.actions;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.DatabaseConfiguration;
import com.dravivo.m2ee.appcontainer.server.handler.XMPPAdminHandler;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectXMPP extends AdminAction {
	private final AppContainer appContainer;
	private final ILogManager logManager;

	public ConnectXMPP(AppContainer appContainer, ILogManager logManager) {
		this.appContainer = appContainer;
		this.logManager = logManager;
		this.setName("connect_xmpp");
	}

	@Override
	public JSONObject execute(JSONObject params) throws AdminException, JSONException {
		try {
			if (!params.has("jid")) {
				throw new AdminException("Params did not contain a value for jid");
			}
			if (!params.has("password")) {
				throw new AdminException("Params did not contain a value for password");
			}
			String jid = params.getString("jid");
			String passwd = params.getString("password");

			// Host and port are optional; when they are absent, null is passed on to signIn.
			String host = params.optString("host", null);
			Integer port = params.optIntegerObject("port", null);

			String logSubscriberName = params.optString("logsubscriber", null);

			XMPPAdminHandler xmppAdminHandler = setupXMPPAdminHandler(jid, passwd, host,
					port);
			observeLogging(xmppAdminHandler, logSubscriberName);
		} catch (XMPPException e) {
			throw new AdminException("Couldn't connect to XMPP: '" + e.getMessage() + "'", e);
		}
		return new JSONObject();
	}

	private XMPPAdminHandler setupXMPPAdminHandler(String jid, String passwd, String host,
			Integer port) throws XMPPException, AdminException {
		XMPPAdminHandler xmppAdminHandler = appContainer.getXMPPAdminHandler();
		// A handler that exists but is no longer connected is replaced, so only a live connection
		// blocks a second connect.
		if (xmppAdminHandler != null && xmppAdminHandler.getConnection().isConnected()) {
			throw new AdminException("Already connected to an XMPP server");
		}
		ILogNode logger = logManager.getLogNode("XMPPConnector");
		xmppAdminHandler = new XMPPAdminHandler(appContainer, logger);
		xmppAdminHandler.signIn(jid, passwd, host, port);

		// The handler is stored only after signIn returns, so a failed sign-in leaves the previous
		// handler on the container.
		appContainer.setXMPPAdminHandler(xmppAdminHandler);
		updateRuntimeConfiguration(xmppAdminHandler);
		return xmppAdminHandler;
	}

	private void updateRuntimeConfiguration(XMPPAdminHandler xmppAdminHandler)
			throws AdminException {
		AdminAction updateConfiguration = appContainer.getAdminAction("update_configuration");
		JSONObject params = new JSONObject();
		DatabaseConfiguration dbc = xmppAdminHandler.getDatabaseConfigurationFromDatabaseManager();
		// Without a database configuration from the handler, update_configuration still runs, with
		// empty params.
		if (dbc != null) {
			params.put("DatabaseHost", dbc.host);
			params.put("DatabasePassword", dbc.password);
			params.put("DatabaseUserName", dbc.username);
			params.put("DatabaseType", dbc.type);
			params.put("DatabaseName", dbc.name);
		}
		updateConfiguration.execute(params);
	}

	private void observeLogging(XMPPAdminHandler xmppAdminHandler, String subscriberName) {
		if (subscriberName != null && !subscriberName.isEmpty()) {
			LogSubscriber subscriber = logManager.getLogSubscriber(subscriberName);
			// Only a subscriber whose concrete class is exactly FileSubscriber qualifies; other
			// subscriber types, including subclasses, are skipped without a warning.
			if (subscriber != null
					&& subscriber.getClass().getName()
							.equals("com.dravivo.logging.impl.subscribers.FileSubscriber")) {
				// To be able to rotate the logfile we should keep track of the
				// subscribers

				subscriber.addObserver(xmppAdminHandler);

				// The file is read through a reflectively invoked getFile method. A failure here
				// is only logged and does not fail the connect, which has already succeeded.
				try {
					appContainer.addAdminAction(new GetLogFileAction(appContainer,
							logManager.getLogNode("XMPPConnector"), (File) subscriber.getClass()
									.getMethod("getFile").invoke(subscriber)));
				} catch (Exception e) {
					logManager.getLogNode("M2EE").error(
							"Failed to add 'getlogfile' admin action using dirty reflection hack.",
							e);
				}
			}
		} else {
			// Only a missing or empty subscriber name reaches this warning; an unknown name or a
			// non-file subscriber gives none.
			logManager.getLogNode("M2EE").warn(
					"No logsubscriber found to observe, xmpp logrotation disabled");
		}
	}
}
