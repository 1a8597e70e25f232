/*
 * Fills the runtime's thread pool with requests that never finish and checks that the container
 * logs the low-on-resources warning and the matching event.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LowOnResourcesIT {

	@Test
	void aFullThreadPoolSendsTheLowOnResourcesEvent() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			container.admin("create_log_subscriber", new JSONObject().put("name", "console").put("type", "console")
					.put("level", "INFO"));
			container.admin("start_logging");
			int port = RuntimeIT.startRuntime(container, new JSONObject().put("runtime_max_threads", 6)
					.put("runtime_min_threads", 2));
			// The handler warns at most once a minute, counted from when it was made.
			Thread.sleep(61000);

			// Form posts whose body never comes each hold a thread until the pool is full.
			List<Socket> slowRequests = new ArrayList<Socket>();
			try {
				// Opens at most eight connections, half a second apart, and stops as soon as the
				// warning shows in the output, so it need not know exactly how many open requests
				// fill the pool.
				for (int i = 0; i < 8 && !container.output().contains("Low on resources"); i++) {
					Socket socket = new Socket("127.0.0.1", port);
					slowRequests.add(socket);
					OutputStream out = socket.getOutputStream();
					// Content-Length promises 100 bytes but only two are sent, so the server
					// thread waits on the body.
					out.write(("POST /xas/ HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
							+ "Content-Length: 100\r\n\r\na=").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Thread.sleep(500);
				}
				String output = container.output();
				assertTrue(output.contains("WARNING M2EE - Low on resources, maximum number of threads are in use (6)"), output);
				assertTrue(output.contains("INFO EventAdmin - Event com/dravivo/events/runtime/lowonresources"), output);
			} finally {
				// The sockets are closed even when an assertion fails, which lets the blocked
				// threads go.
				for (Socket socket : slowRequests) {
					socket.close();
				}
			}
		}
	}
}
