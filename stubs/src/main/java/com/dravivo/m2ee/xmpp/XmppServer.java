/*
 * Stand-in for the XMPP server the container and the cloud portal meet on (a host we don't have
 * here). A small server: plain TCP on 127.0.0.1 with no TLS offered, SASL PLAIN, resource binding
 * that keeps the resource each client asks for, sessions, rosters with groups, presence, and the
 * routing of iq, message and presence stanzas between full JIDs. Each connection's stanzas are
 * handled in order on its own thread.
 */
package com.dravivo.m2ee.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs a minimal XMPP server: an acceptor thread starts one Session thread per socket. The session
 * parses the stream and answers SASL PLAIN and its own iqs (bind, session, roster), then stamps
 * and routes other stanzas to bound sessions by JID. Passwords, rosters and bound sessions sit in
 * concurrent maps shared by every session thread. Accounts and contacts must be added before a
 * client signs in, and addContact needs the user's account to exist already.
 */
public class XmppServer {
	public static final String DOMAIN = "localhost";

	private final ServerSocket serverSocket;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** Each user's roster: contact bare JID to group. */
	private final Map<String, Map<String, String>> rosters = new ConcurrentHashMap<String, Map<String, String>>();
	/** Connected, bound sessions by full JID. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	/** Binds 127.0.0.1 on the port; 0 takes a free one. */
	public XmppServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void addAccount(String user, String password) {
		passwords.put(user, password);
		rosters.putIfAbsent(user, new LinkedHashMap<String, String>());
	}

	/** Puts the contact in the user's roster under the group. */
	public void addContact(String user, String contactUser, String group) {
		rosters.get(user).put(contactUser + "@" + DOMAIN, group);
	}

	public void start() {
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread session = new Thread(new Session(socket), "xmpp-session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "xmpp-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Session session : sessions.values()) {
			session.close();
		}
	}

	private static String bare(String jid) {
		return jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
	}

	private class Session implements Runnable {
		private final Socket socket;
		private Writer writer;
		private String user;
		private String jid;
		private XmlElement presence;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String xml) {
			try {
				writer.write(xml);
				writer.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XmlPullParser parser = new MXParser();
				parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("stream:stream")) {
						openStream();
					} else if (event == XmlPullParser.START_TAG) {
						handle(XmlElement.read(parser));
					} else if (event == XmlPullParser.END_TAG) {
						send("</stream:stream>");
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				ended();
			}
		}

		private void openStream() {
			send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\" "
					+ "xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + DOMAIN + "\" id=\""
					+ UUID.randomUUID() + "\" version=\"1.0\">");
			if (user == null) {
				// Only PLAIN is offered and no STARTTLS feature is sent, unlike a standard XMPP
				// server, which offers TLS before SASL.
				send("<stream:features><mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">"
						+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
			} else {
				send("<stream:features><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
						+ "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>");
			}
		}

		private void handle(XmlElement stanza) {
			if (stanza.name.equals("auth")) {
				authenticate(stanza);
			} else if (jid == null) {
				if (stanza.name.equals("iq") && user != null) {
					handleOwnIq(stanza);
				}
			} else {
				stanza.attributes.put("from", jid);
				String to = stanza.attributes.get("to");
				if (stanza.name.equals("presence") && to == null) {
					broadcastPresence(stanza);
				} else if (stanza.name.equals("iq") && (to == null || to.equals(DOMAIN) || to.equals(bare(jid)))) {
					handleOwnIq(stanza);
				} else {
					route(stanza, to);
				}
			}
		}

		private void authenticate(XmlElement auth) {
			String[] parts = new String(Base64.getDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8)
					.split("\0", -1);
			String name = parts.length == 3 ? parts[1] : null;
			if (name != null && name.contains("@")) {
				name = name.substring(0, name.indexOf('@'));
			}
			if (name != null && parts[2].equals(passwords.get(name))) {
				user = name;
				send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
			} else {
				send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
			}
		}

		/** Answers an iq addressed to the server: bind, session, roster; anything else is refused. */
		private void handleOwnIq(XmlElement iq) {
			String type = iq.attributes.get("type");
			XmlElement query = iq.firstChild();
			String namespace = query == null ? null : query.attributes.get("xmlns");
			String reply = "<iq type=\"result\" id=\"" + XmlElement.escape(iq.attributes.get("id")) + "\"";
			if ("result".equals(type) || "error".equals(type)) {
				return;
			} else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(namespace)) {
				XmlElement resource = query.child("resource");
				String newJid = user + "@" + DOMAIN + "/"
						+ (resource == null || resource.text().isEmpty() ? UUID.randomUUID() : resource.text());
				Session old = sessions.put(newJid, this);
				if (old != null && old != this) {
					old.close();
				}
				jid = newJid;
				send(reply + "><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + XmlElement.escape(jid)
						+ "</jid></bind></iq>");
			} else if (jid == null) {
				send(error(iq, "not-authorized", "auth"));
			} else if ("urn:ietf:params:xml:ns:xmpp-session".equals(namespace)) {
				send(reply + " to=\"" + XmlElement.escape(jid) + "\"/>");
			} else if ("jabber:iq:roster".equals(namespace) && "get".equals(type)) {
				StringBuilder items = new StringBuilder();
				for (Map.Entry<String, String> contact : rosters.get(user).entrySet()) {
					// Each contact is listed with subscription both, whatever was asked. Presence
					// goes to anyone whose roster holds the user, and subscription requests are
					// only routed, never handled. A standard server keeps each contact's real
					// subscription state and sends presence by it.
					items.append("<item jid=\"").append(XmlElement.escape(contact.getKey()))
							.append("\" subscription=\"both\"><group>").append(XmlElement.escape(contact.getValue()))
							.append("</group></item>");
				}
				send(reply + " to=\"" + XmlElement.escape(jid) + "\"><query xmlns=\"jabber:iq:roster\">" + items
						+ "</query></iq>");
			} else {
				send(error(iq, "service-unavailable", "cancel"));
			}
		}

		/** Hands a stanza to the session of its full JID, or to every session of a bare JID. */
		private void route(XmlElement stanza, String to) {
			boolean delivered = false;
			for (Map.Entry<String, Session> session : sessions.entrySet()) {
				if (session.getKey().equals(to) || (!to.contains("/") && !stanza.name.equals("iq")
						&& bare(session.getKey()).equals(to))) {
					session.getValue().send(stanza.toXml());
					delivered = true;
				}
			}
			String type = stanza.attributes.get("type");
			if (!delivered && stanza.name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
				send(error(stanza, "service-unavailable", "cancel"));
			}
		}

		private String error(XmlElement iq, String condition, String errorType) {
			XmlElement reply = new XmlElement("iq");
			reply.attributes.put("type", "error");
			reply.attributes.put("id", iq.attributes.get("id"));
			reply.attributes.put("from", iq.attributes.containsKey("to") ? iq.attributes.get("to") : DOMAIN);
			if (jid != null) {
				reply.attributes.put("to", jid);
			}
			reply.children.addAll(iq.children);
			XmlElement error = new XmlElement("error");
			error.attributes.put("type", errorType);
			XmlElement cause = new XmlElement(condition);
			cause.attributes.put("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
			error.children.add(cause);
			reply.children.add(error);
			return reply.toXml();
		}

		/** Tells the user's contacts, and the user of its contacts' presence when it first comes. */
		private void broadcastPresence(XmlElement stanza) {
			boolean first = presence == null;
			presence = stanza;
			for (Session other : sessions.values()) {
				if (other == this || other.user == null) {
					continue;
				}
				if (rosters.get(other.user).containsKey(bare(jid))) {
					other.send(stanza.toXml());
				}
				if (first && other.presence != null && rosters.get(user).containsKey(bare(other.jid))) {
					send(other.presence.toXml());
				}
			}
		}

		private void ended() {
			if (jid != null && sessions.remove(jid, this) && presence != null) {
				XmlElement unavailable = new XmlElement("presence");
				unavailable.attributes.put("type", "unavailable");
				unavailable.attributes.put("from", jid);
				broadcastPresence(unavailable);
			}
			close();
		}
	}
}
