/*
 * Starts the container jar as a child Java process with an environment built from M2EE variables,
 * waits for its admin port, and sends it admin requests as JSON POSTs over HTTP. Output and errors
 * go to one temporary file that tests read through output(). start builds the usual environment
 * and waits; launch only starts, so tests of failing starts read exitCode instead. close kills the
 * process, so each test holds the object in try-with-resources.
 */
package com.dravivo.m2ee.appcontainer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The container started the README's way, as its own process, with an admin port of its own.
 */
class ContainerProcess implements AutoCloseable {
	static final String ADMIN_PASS = "admin-secret";
	static final String MONITORING_PASS = "monitoring-secret";

	final String adminHost;
	final int adminPort;
	final Process process;
	final File output;
	private final HttpClient client = HttpClient.newHttpClient();

	private ContainerProcess(String adminHost, int adminPort, Process process, File output) {
		this.adminHost = adminHost;
		this.adminPort = adminPort;
		this.process = process;
		this.output = output;
	}

	/**
	 * Binds to port zero so the system picks a free port, then closes the socket and returns the
	 * number for the container to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts with the admin and monitoring passwords set, plus the given environment. */
	static ContainerProcess start(Map<String, String> extraEnvironment) throws Exception {
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("M2EE_ADMIN_PORT", String.valueOf(freePort()));
		environment.put("M2EE_ADMIN_PASS", ADMIN_PASS);
		environment.put("M2EE_MONITORING_PASS", MONITORING_PASS);
		environment.putAll(extraEnvironment);
		ContainerProcess container = launch(environment);
		// If the port never opens the process is killed before the exception goes on, because no
		// caller ever gets the object to close.
		try {
			container.awaitAdminPort();
		} catch (Exception e) {
			container.close();
			throw e;
		}
		return container;
	}

	static ContainerProcess start() throws Exception {
		return start(new HashMap<String, String>());
	}

	/**
	 * Starts with exactly the given M2EE environment, without waiting for anything, on a default
	 * charset that is not UTF-8, as some hosts have.
	 */
	static ContainerProcess launch(Map<String, String> environment) throws IOException {
		File output = File.createTempFile("container", ".out");
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=ISO-8859-1", "-jar", "target/m2ee-appcontainer.jar");
		// Inherited M2EE_ variables are removed first so only the given map reaches the process; a
		// missing admin password then really is missing.
		builder.environment().keySet().removeIf(name -> name.startsWith("M2EE_"));
		builder.environment().putAll(environment);
		builder.redirectErrorStream(true).redirectOutput(output);
		String port = environment.get("M2EE_ADMIN_PORT");
		String host = environment.getOrDefault("M2EE_ADMIN_LISTEN_ADDRESSES", "127.0.0.1").split(",")[0];
		// Without M2EE_ADMIN_PORT the port is -1, so such a process is only fit for exitCode and
		// output.
		return new ContainerProcess(host, port == null ? -1 : Integer.parseInt(port), builder.start(), output);
	}

	private void awaitAdminPort() throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 100 ms for up to 30 seconds and gives up at once if the process exits; the
		// thrown message carries the output to show why.
		while (System.currentTimeMillis() < deadline && process.isAlive()) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(adminHost, adminPort), 500);
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The admin port did not open: " + output());
	}

	int exitCode() throws InterruptedException {
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("The container did not exit");
		}
		return process.exitValue();
	}

	String output() throws IOException {
		// Decodes as UTF-8 even though the process runs with ISO-8859-1 as its default charset.
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	JSONObject admin(String action, JSONObject params) throws Exception {
		return post(ADMIN_PASS, action, params);
	}

	JSONObject admin(String action) throws Exception {
		return admin(action, new JSONObject());
	}

	JSONObject post(String password, String action, JSONObject params) throws Exception {
		String body = new JSONObject().put("action", action).put("params", params).toString();
		return new JSONObject(send("POST", "application/json", authentication(password), body).body());
	}

	static String authentication(String password) {
		// The header carries the Base64 of the password's UTF-8 bytes, with no user name.
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	/** A request to the admin port; a null content type or authentication leaves its header out. */
	HttpResponse<String> send(String method, String contentType, String authentication, String body)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + adminHost + ":" + adminPort + "/"))
				.method(method, HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		if (authentication != null) {
			request.header("X-M2EE-Authentication", authentication);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
