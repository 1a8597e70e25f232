/*
 * Sends log files from a container signed in over XMPP to the portal and checks what arrives. One
 * CloudFixture serves every test in the class, and the portal reports each received file as a line
 * holding the word file, the path and the description.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmppFileTransferIT {
	private static CloudFixture cloud;

	@BeforeAll
	static void startCloud() throws Exception {
		cloud = new CloudFixture();
	}

	@AfterAll
	static void stopCloud() throws Exception {
		cloud.close();
	}

	/** The path of a received file from the portal's line for it, after checking its description. */
	private static File receivedFile(String line, String description) {
		// Splitting into at most three parts keeps a description holding spaces whole in parts[2].
		String[] parts = line.split(" ", 3);
		assertEquals(description, parts[2]);
		return new File(parts[1]);
	}

	@Test
	void getlogfileSendsTheCurrentLogFile() throws Exception {
		File log = File.createTempFile("app", ".log");
		try (ContainerProcess container = cloud.connectedContainer(log, 0)) {
			JSONObject params = new JSONObject().put("loglocation", cloud.portal.getJid()).put("fileid", 42);
			assertEquals(0, container.admin("getlogfile", params).getInt("result"));
			File received = receivedFile(cloud.next("file "), "{\"type\":\"log\",\"fileid\":42}");
			assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(received.toPath()));

			// The same action sent by the portal is answered with empty feedback, and the file
			// still arrives with the new fileid.
			assertEquals("{\"feedback\":{}}", cloud.portal.admin("getlogfile", params.put("fileid", 43)).toString());
			receivedFile(cloud.next("file "), "{\"type\":\"log\",\"fileid\":43}");

			// Without loglocation the action gives -7.
			assertEquals(-7, container.admin("getlogfile", new JSONObject().put("fileid", 44)).getInt("result"));
		}
	}

	@Test
	void rotatedLogFilesReachTheCloudPortal() throws Exception {
		File log = File.createTempFile("app", ".log");
		// With rotation at 3000 bytes, three failing calls log enough to roll the log, and the
		// portal is expected to receive the rotated .1 file with no fileid in its description.
		try (ContainerProcess container = cloud.connectedContainer(log, 3000)) {
			// Each failing action logs its error with a stack trace.
			for (int i = 0; i < 3; i++) {
				container.admin("get_log_settings");
			}
			File received = receivedFile(cloud.next("file "), "{\"type\":\"log\"}");
			assertArrayEquals(Files.readAllBytes(new File(log.getPath() + ".1").toPath()),
					Files.readAllBytes(received.toPath()));
		}
	}

	@Test
	void aRefusedTransferIsLoggedAsFailed() throws Exception {
		File log = File.createTempFile("app", ".log");
		try (ContainerProcess container = cloud.connectedContainer(log, 0)) {
			cloud.portal.setRefuseFiles(true);
			container.admin("getlogfile", new JSONObject().put("loglocation", cloud.portal.getJid()).put("fileid", 1));
			String logged = "";
			for (int i = 0; i < 100 && !logged.contains("Failed to send file"); i++) {
				Thread.sleep(100);
				logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(logged.contains("ERROR XMPPConnector - Failed to send file '" + log.getName()
					+ "':Transfer status 'Refused'"), logged);
		} finally {
			// Refusal is switched off again even when the test fails, since the portal is shared
			// with the other tests.
			cloud.portal.setRefuseFiles(false);
		}
	}
}
