/*
 * Drives the runtime HTTP server of a container process through admin actions and plain HTTP:
 * configuring and starting it, the requests it serves, its statistics and health, and shutdown.
 * startRuntime is the shared set-up, also used by LowOnResourcesIT; configuration must come before
 * start, and only one configuration is accepted per container.
 */
package com.dravivo.m2ee.appcontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RuntimeIT {
	private final HttpClient client = HttpClient.newHttpClient();

	/** Configures the runtime server on a free port with the given Jetty options and starts it. */
	static int startRuntime(ContainerProcess container, JSONObject jettyOptions) throws Exception {
		int runtimePort = ContainerProcess.freePort();
		assertEquals(0, container.admin("update_appcontainer_configuration", new JSONObject()
				.put("runtime_port", runtimePort).put("runtime_listen_addresses", "127.0.0.1")
				.put("runtime_jetty_options", jettyOptions)).getInt("result"));
		assertEquals(0, container.admin("start").getInt("result"));
		return runtimePort;
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void refusesToStartOrConfigureTwiceOrWithoutAFreePort() throws Exception {
		try (ContainerProcess container = ContainerProcess.start();
				ServerSocket busy = new ServerSocket(ContainerProcess.freePort())) {
			// Starting before any configuration fails with result 1 and a message naming
			// update_appcontainer_configuration.
			JSONObject early = container.admin("start");
			assertEquals(1, early.getInt("result"));
			assertTrue(early.getString("message").contains("update_appcontainer_configuration"), early.toString());

			// A configuration without params gives -7 and one with a bound port gives 1; neither
			// registers a server, so server_statistics is still not listed.
			assertEquals(-7, container.admin("update_appcontainer_configuration").getInt("result"));
			assertEquals(1, container.admin("update_appcontainer_configuration",
					new JSONObject().put("runtime_port", busy.getLocalPort())).getInt("result"));
			assertFalse(container.admin("get_admin_action_info").toString().contains("server_statistics"));

			// The first successful configuration registers the server; a second is refused even
			// with a free port, and start then runs the first one, as the thread count of 20
			// shows.
			assertEquals(0, container.admin("update_appcontainer_configuration", new JSONObject()
					.put("runtime_port", ContainerProcess.freePort())
					.put("runtime_jetty_options", new JSONObject().put("runtime_max_threads", 20))).getInt("result"));
			JSONObject again = container.admin("update_appcontainer_configuration",
					new JSONObject().put("runtime_port", ContainerProcess.freePort()));
			assertEquals("RuntimeServer already registered", again.getString("message"));
			assertEquals(0, container.admin("start").getInt("result"));
			// The statistics still describe the server that runs.
			assertEquals(20, container.admin("server_statistics").getJSONObject("feedback")
					.getJSONObject("threadpool").getInt("max_threads"));
		}
	}

	@Test
	void servesRequestsThroughTheRuntimeAndTheRegisteredServlets() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			// The blocking connector and a form size limit of 1000 bytes are set; the requests
			// below stay far under that limit.
			int port = startRuntime(container, new JSONObject().put("use_blocking_connector", true)
					.put("max_form_content_size", 1000));
			String base = "http://127.0.0.1:" + port;
			// Maps the mxq extension to text/x-query so the response for report.mxq reports that
			// type.
			container.admin("add_mime_type", new JSONObject().put("mxq", "text/x-query"));

			// The response lists path, mime type, each decoded parameter and each cookie: q=a+b
			// becomes "a b" and K%C3%B6ln becomes Köln, so the query is decoded as UTF-8.
			HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(base + "/xas/report.mxq?year=2026&q=a+b&city=K%C3%B6ln"))
					.header("Cookie", "session=abc; theme=dark"));
			assertEquals(200, get.statusCode());
			assertTrue(get.body().contains("path: /xas/report.mxq\nmimetype: text/x-query\n"), get.body());
			assertTrue(get.body().contains("parameter year: 2026\n") && get.body().contains("parameter q: a b\n"), get.body());
			assertTrue(get.body().contains("parameter city: Köln\n"), get.body());
			assertTrue(get.body().contains("cookie session: abc\n") && get.body().contains("cookie theme: dark\n"), get.body());
			// Over plain HTTP the session cookie has no Secure flag; the form request below sends
			// X-Forwarded-Scheme https and expects it.
			assertFalse(get.headers().firstValue("Set-Cookie").get().contains("Secure"));

			HttpResponse<String> form = send(HttpRequest.newBuilder(URI.create(base + "/form/page.json"))
					.header("Content-Type", "application/x-www-form-urlencoded").header("X-Forwarded-Scheme", "https")
					.POST(HttpRequest.BodyPublishers.ofString("name=Ada&city=London")));
			assertTrue(form.body().contains("mimetype: application/json\n"), form.body());
			assertTrue(form.body().contains("parameter name: Ada\n") && form.body().contains("parameter city: London\n"));
			assertTrue(form.headers().firstValue("Set-Cookie").get().contains("Secure"), form.headers().toString());

			HttpResponse<String> json = send(HttpRequest.newBuilder(URI.create(base + "/xas/"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"city\":\"Köln\"}")));
			// A JSON body is echoed whole rather than parsed into parameters.
			assertTrue(json.body().contains("body: {\"city\":\"Köln\"}\n"), json.body());

			String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
					+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.csv\"\r\n"
					+ "Content-Type: text/csv\r\n\r\na,b\n1,2\n\r\n--XyZ--\r\n";
			HttpResponse<String> upload = send(HttpRequest.newBuilder(URI.create(base + "/file/upload"))
					.header("Content-Type", "multipart/form-data; boundary=XyZ")
					.POST(HttpRequest.BodyPublishers.ofString(multipart)));
			// The uploaded part a,b\n1,2\n counts as 8 bytes; the CRLF before the closing boundary
			// is not part of it.
			assertTrue(upload.body().contains("file data.csv: 8 bytes\n"), upload.body());

			// Paths under /appservices go to a registered servlet, which answers with only the
			// method, path and parameters.
			HttpResponse<String> servlet = send(HttpRequest.newBuilder(URI.create(base + "/appservices/echo/status?z=3")));
			assertEquals("servlet: GET /appservices/echo/status\nparameter z: 3\n", servlet.body());
		}
	}

	@Test
	void reportsStatisticsAndHealthToTheMonitoringAccount() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			// Statistics are turned on with set_stats_on, so the two plain requests to /xas/ then
			// show as an xas count of 2.
			int port = startRuntime(container, new JSONObject().put("runtime_max_threads", 30)
					.put("runtime_min_threads", 3).put("set_stats_on", true).put("request_header_size", 16384)
					.put("response_header_size", 8192));
			send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/xas/")));
			send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/xas/")));

			JSONObject server = container.admin("server_statistics").getJSONObject("feedback");
			assertEquals(30, server.getJSONObject("threadpool").getInt("max_threads"));
			assertEquals(3, server.getJSONObject("threadpool").getInt("min_threads"));
			assertTrue(server.getJSONObject("jetty").getInt("max_connections") >= 1, server.toString());

			// The monitoring account may read runtime_statistics and check_health but gets -5 for
			// server_statistics, which only the admin account reaches.
			JSONObject statistics = container.post(ContainerProcess.MONITORING_PASS, "runtime_statistics",
					new JSONObject()).getJSONObject("feedback");
			JSONArray requests = statistics.getJSONArray("requests");
			assertEquals("{\"name\":\"xas\",\"value\":2}", requests.getJSONObject(0).toString());
			assertTrue(statistics.getJSONObject("memory").getLong("used_heap") > 0);
			assertEquals(13, statistics.getJSONObject("memory").length());

			JSONObject health = container.post(ContainerProcess.MONITORING_PASS, "check_health", new JSONObject());
			assertEquals("healthy", health.getJSONObject("feedback").getString("health"));
			assertEquals(-5, container.post(ContainerProcess.MONITORING_PASS, "server_statistics",
					new JSONObject()).getInt("result"));
		}
	}

	@Test
	void shutdownStopsTheRuntimeServerAndEndsTheProcess() throws Exception {
		try (ContainerProcess container = ContainerProcess.start()) {
			int port = startRuntime(container, new JSONObject());
			// The shutdown request is expected to fail with IOException since the process ends
			// before answering; it must then exit with code 0 and close both the runtime and admin
			// ports.
			assertThrows(IOException.class, () -> container.admin("shutdown"));
			assertEquals(0, container.exitCode());
			assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
			assertThrows(IOException.class, () -> new Socket("127.0.0.1", container.adminPort).close());
		}
	}
}
