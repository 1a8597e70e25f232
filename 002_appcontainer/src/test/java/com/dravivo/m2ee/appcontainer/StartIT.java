/*
 * Starts the container with various environments and checks where the admin port listens, that the
 * console program runs, and the exit codes of starts that cannot go on.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartIT {

	@Test
	void opensTheAdminPortOnTheAddressesAskedForAndRunsTheConsole() throws Exception {
		Path marker = Files.createTempDirectory("console").resolve("ran");
		File console = File.createTempFile("console", ".sh");
		// The console script only touches a marker file, so the test can see that it ran.
		Files.writeString(console.toPath(), "#!/bin/sh\ntouch " + marker + "\n");
		console.setExecutable(true);
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("M2EE_ADMIN_LISTEN_ADDRESSES", "127.0.0.2");
		environment.put("M2EE_CONSOLE_PATH", console.getPath());
		try (ContainerProcess container = ContainerProcess.start(environment)) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.2", container.adminPort), 2000);
			}
			assertThrows(IOException.class,
					() -> new Socket().connect(new InetSocketAddress("127.0.0.1", container.adminPort), 2000));
			// Waits up to five seconds, fifty steps of 100 ms, for the script to run.
			for (int i = 0; i < 50 && !Files.exists(marker); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.exists(marker), "the admin console ran");
		}
	}

	@Test
	void listensOnLoopbackByDefault() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			assertEquals(0, container.admin("echo", new JSONObject().put("echo", "ping")).getInt("result"));
			// The startup output is expected to name the address and port it listens on.
			assertTrue(container.output().contains("127.0.0.1:" + container.adminPort), container.output());
		}
	}

	@Test
	void aBusyAdminPortOrAMissingPasswordEndsTheProcess() throws Exception {
		// launch is used because the admin port never opens here; a port already bound gives exit
		// code 2, and a missing M2EE_ADMIN_PASS gives exit code 1 with a message.
		try (ServerSocket busy = new ServerSocket(ContainerProcess.freePort())) {
			Map<String, String> environment = new HashMap<String, String>();
			environment.put("M2EE_ADMIN_PORT", String.valueOf(busy.getLocalPort()));
			environment.put("M2EE_ADMIN_PASS", ContainerProcess.ADMIN_PASS);
			try (ContainerProcess container = ContainerProcess.launch(environment)) {
				assertEquals(2, container.exitCode());
			}
		}

		Map<String, String> environment = new HashMap<String, String>();
		environment.put("M2EE_ADMIN_PORT", String.valueOf(ContainerProcess.freePort()));
		try (ContainerProcess container = ContainerProcess.launch(environment)) {
			assertEquals(1, container.exitCode());
			assertTrue(container.output().contains("M2EE_ADMIN_PASS is not defined"), container.output());
		}
	}
}
