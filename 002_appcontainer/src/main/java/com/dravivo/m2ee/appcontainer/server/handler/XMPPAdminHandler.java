/*
 * Runs an XMPP administration link over Smack. `signIn` connects and logs in, attaches two
 * listeners that see only non-RESULT admin-action and runtime-statistics IQs, and picks the portal
 * contact from the "cp" roster group; `signIn` must run first because `conn` and `cpJID` stay null
 * until then. `sendIQ` turns the asynchronous connection into a blocking request/reply by
 * collecting the packet with the request's ID. The database lookup uses it to fetch the roster and
 * then ask each contact's dbmanager resource in turn. As an Observer, log files handed to `update`
 * are sent to the portal contact by file transfer.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import com.google.common.collect.Lists;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.DatabaseConfiguration;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.xmpp.FileTransferMonitor;
import com.dravivo.m2ee.appcontainer.xmpp.listener.AdminPacketListener;
import com.dravivo.m2ee.appcontainer.xmpp.listener.SendRuntimeInfoPacketListener;
import com.dravivo.m2ee.appcontainer.xmpp.packet.AdminActionIQ;
import com.dravivo.m2ee.appcontainer.xmpp.packet.DatabaseConfigurationIQ;
import com.dravivo.m2ee.appcontainer.xmpp.packet.ErrorDetails;
import com.dravivo.m2ee.appcontainer.xmpp.packet.SendRuntimeStatisticsIQ;
import com.dravivo.m2ee.appcontainer.xmpp.provider.AdminActionIQProvider;
import com.dravivo.m2ee.appcontainer.xmpp.provider.DatabaseConfigurationIQProvider;
import com.dravivo.m2ee.appcontainer.xmpp.provider.ErrorDetailsProvider;
import com.dravivo.m2ee.appcontainer.xmpp.provider.SendRuntimeStatisticsIQProvider;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.json.JSONObject;

public class XMPPAdminHandler implements Observer {

	static {
		// Runs once when the class loads, before any connection exists. Registering the providers
		// makes incoming elements in this namespace parse into the custom IQ classes that the
		// filters below test with instanceof.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);

		// Register custom providers
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("adminaction", "http://www.dravivo.com/protocol/iq#cloud", new AdminActionIQProvider());
		pm.addIQProvider("database_configuration", "http://www.dravivo.com/protocol/iq#cloud", new DatabaseConfigurationIQProvider());
		pm.addIQProvider("send_info", "http://www.dravivo.com/protocol/iq#cloud", new SendRuntimeStatisticsIQProvider());
		pm.addExtensionProvider("details", "http://www.dravivo.com/protocol/iq#cloud", new ErrorDetailsProvider());

		// Local SOCKS5 proxy port used for file transfers
		SmackConfiguration.setLocalSocks5ProxyPort(7678);
	}

	private final ILogNode logger;
	private final AppContainer appContainer;
	private XMPPConnection conn;

	private static final String CP_GROUP_NAME = "cp";
	private String cpJID;

	public XMPPAdminHandler(AppContainer appContainer, ILogNode logger) {
		this.logger = logger;
		this.appContainer = appContainer;
	}

	public void signIn(String jid, String password, String host, Integer port) throws XMPPException {
		// The username is the part before '@'; a jid without '@' makes `indexOf` return -1 and
		// `substring` throw. Example: "app@host/res" gives username "app" and, in the else branch,
		// hostname "host".
		String username = jid.substring(0, jid.indexOf('@'));

		ConnectionConfiguration config;
	    // An explicit host is used only when both host and port are given; otherwise the server is
	    // taken from the jid domain with any resource removed.
	    if (host != null && port != null) {
	       config = new ConnectionConfiguration(host, port);
	    } else {
	       String hostname = jid.substring(jid.indexOf('@') + 1);
	       if(hostname.contains("/")){
	    	   hostname = hostname.substring(0, hostname.indexOf("/"));
	       }
	       config = new ConnectionConfiguration(hostname);
	    }

		conn = new XMPPConnection(config);
		// Listeners are added before connecting, so they are in place for packets that arrive as
		// soon as the session starts.
		conn.addPacketListener(new AdminPacketListener(this, appContainer, logger), new AdminPacketFilter());
		conn.addPacketListener(new SendRuntimeInfoPacketListener(this, appContainer, logger), new SendRuntimeStatisticsPacketFilter());
		conn.connect();

		conn.login(username, password);

		logger.info(jid + " connected.");

		RosterGroup group = conn.getRoster().getGroup(CP_GROUP_NAME);
		if (group != null && group.getEntryCount() > 0) {
			// Only the first entry of the group is used, with resource "/Smack" appended; `update`
			// sends files to this address.
			RosterEntry entry = group.getEntries().iterator().next();
			cpJID = entry.getUser() + "/Smack";
			logger.info("Registered '" + cpJID + "' as cloud portal contact");
		} else {
			logger.warn("Could not find " + CP_GROUP_NAME + " roster group, sending archived logs will not work correctly.");
		}
	}

	public void signOut() {
		conn.disconnect();
	}

	public XMPPConnection getConnection() {
		return conn;
	}

	private final class AdminPacketFilter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			if (packet instanceof AdminActionIQ) {
				AdminActionIQ iq = (AdminActionIQ) packet;
				logger.trace("Going to try and filter " + iq.getChildElementXML() + " of type " + iq.getType());
				// GET, SET and ERROR packets reach the listener; RESULT packets, the replies to
				// this side's own requests, are left to the collector in `sendIQ`.
				return iq.getType() != IQ.Type.RESULT;
			}
			return false;
		}
	}

	private final class SendRuntimeStatisticsPacketFilter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			if (packet instanceof SendRuntimeStatisticsIQ) {
				SendRuntimeStatisticsIQ iq = (SendRuntimeStatisticsIQ) packet;
				return iq.getType() != IQ.Type.RESULT;
			}
			return false;
		}
	}

	public void setPresence(String presenceText) {
		Presence presence = new Presence(Presence.Type.available, presenceText, 0, Presence.Mode.available);
		getConnection().sendPacket(presence);
	}

	public IQ sendIQ(IQ iq, long timeout) throws AdminException {
		// The collector is created before sending, so a fast reply can't be missed; `cancel`
		// afterwards removes it whether or not a reply came, and a null result means the timeout
		// elapsed.
		PacketCollector collector = getConnection().createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		if (logger.isTraceEnabled())
			logger.trace("Sending iq: " + iq.toXML());

		getConnection().sendPacket(iq);
		Packet packet = collector.nextResult(timeout);
		collector.cancel();

		if (packet == null) throw new AdminException("Response timeout exceeded for packet " + iq.getPacketID() + ".");
		if (!(packet instanceof IQ)) throw new AdminException("Packet with id '" + iq.getPacketID() + "' should be of type IQ.");

		IQ resultIQ = (IQ) packet;
		IQ.Type resultType = resultIQ.getType();
		// Callers therefore get either a RESULT IQ or an `AdminException`; an ERROR reply becomes
		// an exception carrying the error text.
		if (resultType != IQ.Type.RESULT && resultType != IQ.Type.ERROR) throw new AdminException("Invalid iq packet response type (" + resultIQ.getType() + "), should be of type RESULT or ERROR.");
		
		if (logger.isTraceEnabled())
			logger.trace("Received iq response: " + resultIQ.toXML());
		
		if (resultType == IQ.Type.ERROR) throw new AdminException(resultIQ.getError().toString());
		return resultIQ;
	}

	public void sendErrorPacket(IQ iqPacket, Throwable e, String userMessage, JSONObject cause) {
		// The error carries the exception message, and the details extension holds the user
		// message, the text `Util.buildException` builds from e, and the JSON cause.
		// `createErrorResponse` addresses the reply to the sender of `iqPacket` with its packet
		// ID.
		XMPPError xmppError = new XMPPError(XMPPError.Condition.interna_server_error, e.getMessage());
		StringBuilder builder = new StringBuilder();
		Util.buildException(builder, e);
		xmppError.addExtension(new ErrorDetails(userMessage, builder.toString(), cause));

		IQ packet = IQ.createErrorResponse(iqPacket, xmppError);
		conn.sendPacket(packet);
    }

	@Override
	public void update(Observable o, Object object) {
		// Null and non-File arguments both fall through to the warning below.
		if (object != null && object instanceof File) {
			File file = (File) object;

			OutgoingFileTransfer transfer = new FileTransferManager(conn).createOutgoingFileTransfer(cpJID);
			try {
				// The transfer description is the JSON {"type":"log"}. Monitoring runs on a new
				// thread, so `update` returns without waiting for the transfer to finish.
				transfer.sendFile(file, new JSONObject().put("type", "log").toString());
				new Thread(new FileTransferMonitor(logger, transfer, file, true, null)).start();
			} catch (XMPPException e) {
				logger.error("Failed to send logfile '" + file.getAbsolutePath() + "'", e);
			}

			return;
		}

		logger.warn("Received empty log file update");
	}

	public DatabaseConfiguration getDatabaseConfigurationFromDatabaseManager() throws AdminException {
		// Contacts are tried in roster order, and the first that answers wins. A timeout or error
		// reply is logged at debug and skipped. An empty roster, or one where every contact fails,
		// ends in the exception below; with three contacts all timing out that takes about 15
		// seconds.
		for (String jid : getRoster()) {
			try {
				logger.debug("Trying to get database configuration from " + jid);
				DatabaseConfigurationIQ result = tryRosterItemForDBConfig(jid);
				logger.trace("Got db credentials for host " + result.host + ", username " + result.username);
				return new DatabaseConfiguration(result);
			} catch(AdminException e) {
				logger.debug("Tried getting database configuration from " + jid + " but failed.", e);
				// ok, try next one
			}
		}
		throw new AdminException("Couldn't find database configuration from anyone in my roster");
	}

	private DatabaseConfigurationIQ tryRosterItemForDBConfig(String jid) throws AdminException {
		DatabaseConfigurationIQ request = new DatabaseConfigurationIQ();
		request.setType(IQ.Type.GET);
		// The request goes to the "dbmanager" resource of the contact, waiting 5 seconds for the
		// reply.
		request.setTo(jid + "/dbmanager");
		return (DatabaseConfigurationIQ) sendIQ(request, 5 * 1000);
	}

	private Collection<String> getRoster() throws AdminException {
		// A new `RosterPacket` has type GET, so the roster is fetched from the server here. Only
		// the user JIDs are kept, in the order the reply lists them.
		RosterPacket request = new RosterPacket();
		IQ response = sendIQ(request, 5 * 1000);
		if (response instanceof RosterPacket) {
			RosterPacket result = (RosterPacket) response;

			List<String> users = Lists.newArrayList();
			for (RosterPacket.Item i : result.getRosterItems()) {
				users.add(i.getUser());
			}
			return users;
		}
		throw new AdminException("Expected a roster packet");
	}

}
