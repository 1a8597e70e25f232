/*
 * Stand-in for the cloud portal and its database manager, the peers the container talks to over
 * XMPP (hosts we don't have here). A Smack client signed in twice on one account: as
 * <portal>/Smack it sends admin actions and send_info requests to the container, answers the info
 * packets it is sent and takes the files it is sent (in-band bytestreams only); as
 * <portal>/dbmanager it answers database_configuration requests with the settings it was given.
 *
 * main() starts the XMPP server stand-in with it, then reads commands from standard input:
 *   admin <action> [params as JSON]   send_info   refuse_files   accept_files   quit
 */
package com.dravivo.m2ee.xmpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CloudPortal {
	public static final String NAMESPACE = "http://www.dravivo.com/protocol/iq#cloud";
	private static final String[] ELEMENTS = { "adminaction", "send_info", "database_configuration",
			"runtime_errors", "runtime_health", "runtime_statistics" };

	private final XMPPConnection portal;
	private final XMPPConnection databaseManager;
	private final String containerJid;
	private final JSONObject databaseSettings;
	private final File filesDirectory;
	private volatile boolean refuseFiles;
	/** What the portal was sent, a line each: info packets as XML, files as "file <path> <description>". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** An iq in the cloud namespace, kept as the element it carries. */
	public static class CloudIQ extends IQ {
		public final XmlElement element;

		public CloudIQ(XmlElement element) {
			this.element = element;
			element.attributes.put("xmlns", NAMESPACE);
		}

		@Override
		public String getChildElementXML() {
			return element.toXml();
		}
	}

	public CloudPortal(String host, int port, String user, String password, String containerJid,
			JSONObject databaseSettings, File filesDirectory) throws XMPPException {
		this.containerJid = containerJid;
		this.databaseSettings = databaseSettings;
		this.filesDirectory = filesDirectory;
		for (String element : ELEMENTS) {
			ProviderManager.getInstance().addIQProvider(element, NAMESPACE, new IQProvider() {
				@Override
				public IQ parseIQ(XmlPullParser parser) throws Exception {
					return new CloudIQ(XmlElement.read(parser));
				}
			});
		}
		// Streams go through the XMPP server only, never to a host's own address.
		FileTransferNegotiator.IBB_ONLY = true;

		databaseManager = signIn(host, port, user, password, "dbmanager");
		databaseManager.addPacketListener(this::answerDatabaseConfiguration, packet -> isRequest(packet, "database_configuration"));

		portal = signIn(host, port, user, password, "Smack");
		portal.addPacketListener(this::takeInfo, packet -> isRequest(packet, "runtime_errors")
				|| isRequest(packet, "runtime_health") || isRequest(packet, "runtime_statistics"));
		new FileTransferManager(portal).addFileTransferListener(this::takeFile);
	}

	private static XMPPConnection signIn(String host, int port, String user, String password, String resource)
			throws XMPPException {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(host, port));
		connection.connect();
		connection.login(user, password, resource);
		return connection;
	}

	public String getJid() {
		return portal.getUser();
	}

	public void setRefuseFiles(boolean refuseFiles) {
		this.refuseFiles = refuseFiles;
	}

	public void signOut() {
		portal.disconnect();
		databaseManager.disconnect();
	}

	private static boolean isRequest(Packet packet, String element) {
		return packet instanceof CloudIQ && ((CloudIQ) packet).element.name.equals(element)
				&& (((IQ) packet).getType() == IQ.Type.GET || ((IQ) packet).getType() == IQ.Type.SET);
	}

	private void answerDatabaseConfiguration(Packet packet) {
		XmlElement settings = new XmlElement("database_configuration");
		for (String key : databaseSettings.keySet()) {
			XmlElement setting = new XmlElement(key);
			setting.children.add(databaseSettings.getString(key));
			settings.children.add(setting);
		}
		reply((IQ) packet, settings, databaseManager);
		received.add("database settings sent to " + packet.getFrom());
	}

	private void takeInfo(Packet packet) {
		received.add(((CloudIQ) packet).element.toXml());
		reply((IQ) packet, new XmlElement(((CloudIQ) packet).element.name), portal);
	}

	private static void reply(IQ request, XmlElement element, XMPPConnection connection) {
		IQ result = new CloudIQ(element);
		result.setType(IQ.Type.RESULT);
		result.setPacketID(request.getPacketID());
		result.setTo(request.getFrom());
		connection.sendPacket(result);
	}

	private void takeFile(FileTransferRequest request) {
		if (refuseFiles) {
			request.reject();
			return;
		}
		File file = new File(filesDirectory, UUID.randomUUID() + "-" + request.getFileName());
		IncomingFileTransfer transfer = request.accept();
		// The bytes arrive on the thread that called this listener, so the wait is on another one.
		// Only the announced size is read: Smack's in-band stream refuses a read that comes after
		// the sender closed it, even when every byte has arrived.
		new Thread(() -> {
			try (InputStream in = transfer.recieveFile(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				long left = request.getFileSize();
				for (int read; left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1; left -= read) {
					out.write(buffer, 0, read);
				}
				received.add(left == 0 ? "file " + file.getPath() + " " + request.getDescription()
						: "failed file " + request.getFileName() + ": " + left + " bytes missing");
			} catch (Exception e) {
				received.add("failed file " + request.getFileName() + ": " + e);
			}
		}).start();
	}

	/** Sends an iq to the container and waits for its answer; null when none comes in time. */
	private IQ ask(XmlElement element) {
		CloudIQ request = new CloudIQ(element);
		request.setType(IQ.Type.SET);
		request.setTo(containerJid);
		PacketCollector collector = portal.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		portal.sendPacket(request);
		IQ answer = (IQ) collector.nextResult(30000);
		collector.cancel();
		return answer;
	}

	/** Runs an admin action on the container: its feedback, or the error type and feedback of its failure. */
	public JSONObject admin(String action, JSONObject params) {
		XmlElement element = new XmlElement("adminaction");
		element.children.add(new JSONObject().put("action", action).put("params", params).toString());
		return answerOf(ask(element));
	}

	/** Asks the container to send its info to this portal, then gives its answer. */
	public JSONObject sendInfo() {
		XmlElement element = new XmlElement("send_info");
		XmlElement sendTo = new XmlElement("send_to");
		sendTo.children.add(getJid());
		element.children.add(sendTo);
		return answerOf(ask(element));
	}

	private static JSONObject answerOf(IQ answer) {
		if (answer == null) {
			return new JSONObject().put("error", "no answer");
		}
		if (answer.getType() == IQ.Type.ERROR) {
			JSONObject error = new JSONObject().put("error", answer.getError().getCondition());
			DefaultPacketExtension details = (DefaultPacketExtension) answer.getError().getExtension("details", NAMESPACE);
			if (details != null) {
				for (String name : details.getNames()) {
					error.put(name, details.getValue(name));
				}
			}
			return error;
		}
		String text = answer instanceof CloudIQ ? ((CloudIQ) answer).element.text().trim() : "";
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: CloudPortal <port> <container password> [files directory] [database settings JSON]");
			System.exit(1);
		}
		XmppServer server = new XmppServer(Integer.parseInt(args[0]));
		String portalPassword = UUID.randomUUID().toString();
		server.addAccount("app", args[1]);
		server.addAccount("portal", portalPassword);
		server.addContact("app", "portal", "cp");
		server.start();
		File files = new File(args.length > 2 ? args[2] : "received-files");
		files.mkdirs();
		JSONObject database = new JSONObject(args.length > 3 ? args[3] : "{\"DatabaseType\":\"POSTGRESQL\","
				+ "\"DatabaseHost\":\"127.0.0.1:5432\",\"DatabaseName\":\"app\",\"DatabaseUserName\":\"app\","
				+ "\"DatabasePassword\":\"app\"}");
		String containerJid = "app@" + XmppServer.DOMAIN + "/Smack";
		CloudPortal portal = new CloudPortal("127.0.0.1", server.getPort(), "portal", portalPassword, containerJid,
				database, files);
		System.out.println("XMPP server on 127.0.0.1:" + server.getPort() + "; container account app@"
				+ XmppServer.DOMAIN + "; portal " + portal.getJid() + "; files go to " + files.getAbsolutePath());

		Thread printer = new Thread(() -> {
			try {
				while (true) {
					System.out.println("received: " + portal.received.take());
				}
			} catch (InterruptedException e) {
				// done
			}
		});
		printer.setDaemon(true);
		printer.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+", 3);
			if (words[0].equals("admin") && words.length > 1) {
				System.out.println(portal.admin(words[1], new JSONObject(words.length > 2 ? words[2] : "{}")));
			} else if (words[0].equals("send_info")) {
				System.out.println(portal.sendInfo());
			} else if (words[0].equals("refuse_files") || words[0].equals("accept_files")) {
				portal.setRefuseFiles(words[0].equals("refuse_files"));
			} else if (!words[0].isEmpty()) {
				System.out.println("commands: admin <action> [params as JSON], send_info, refuse_files, accept_files, quit");
			}
		}
		portal.signOut();
		server.stop();
		System.exit(0);
	}
}
