/*
 * Jetty handler that serves the admin port. The constructor reads the passwords and listen
 * settings from the environment, verifies that the port is free, builds and starts a dedicated
 * Jetty server with connectors from AppContainer, and registers itself as that server's only
 * handler. Each request runs through checkRequestProperties, authenticate and getAdminActionInfo,
 * then the resolved AdminAction is executed. Every failure is turned into an AdminException and
 * rendered by processAdminException as a JSON body carrying a result code, so a normal reply
 * carries result 0 and optional feedback.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.AppContainerConstants;
import com.dravivo.m2ee.appcontainer.server.Constants;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class HttpAdminHandler extends AbstractHandler {
	/**
	 * Pairs the resolved action with its parameters. getAdminActionInfo never stores null params
	 * here and falls back to an empty object.
	 */
	class AdminActionInfo {
		private final AdminAction adminAction;
		private final JSONObject params;

		public AdminActionInfo(AdminAction adminAction, JSONObject params) {
			this.adminAction = adminAction;
			this.params = params;
		}

		public AdminAction getAdminAction() {
			return adminAction;
		}

		public JSONObject getParams() {
			return params;
		}
	}

	/**
	 * Stored Base64-encoded so authenticate can compare it directly with the header value.
	 */
	private final String adminBase64Password;
	/**
	 * Null when M2EE_MONITORING_PASS is unset, so that monitoring logins can never match.
	 */
	private final String monitoringBase64Password;
	private final ILogNode logger;
	private final Server adminServer;
	private final AppContainer appContainer;

	public HttpAdminHandler(AppContainer appContainer, ILogNode logger) throws Exception {
		this.logger = logger;
		this.appContainer = appContainer;

		// Required: when it is unset, checkEnvString throws before any socket is opened.
		String adminPassword = Util.checkEnvString("M2EE_ADMIN_PASS", true, null,
				logger);
		this.adminBase64Password = B64Code.encode(adminPassword);

		String monitoringPassword = Util.checkEnvString("M2EE_MONITORING_PASS", false, null, logger);
		this.monitoringBase64Password = monitoringPassword == null ? null : B64Code.encode(monitoringPassword);

		String listenAddresses = Util.checkEnvString("M2EE_ADMIN_LISTEN_ADDRESSES", false, null, logger);
		// Also reads M2EE_ADMIN_PORT and throws AdminRuntimeException when the port is invalid or
		// already bound.
		int adminPort = checkPort(listenAddresses);
		// Only the log text uses this fallback; getConnectors receives the raw, possibly null
		// value.
		String addressInfo = listenAddresses != null ? listenAddresses : "localhost";
		logger.debug("AdminServer will be using TCP port " + adminPort+ ", listening at " + addressInfo);

		adminServer = new Server();
		List<Connector> connectors = appContainer.getConnectors(adminServer, adminPort, listenAddresses);
		// Both an empty connector list and a failing start propagate out of the constructor.
		if(connectors.isEmpty())
			throw new AdminException("Could not open a socket on " + adminPort);

		for (Connector c : connectors)
			adminServer.addConnector(c);

		// Set up admin port
		adminServer.setHandler(this);
		logger.debug("Setting up AdminServer and registering AdminActions for M2EE...");
		adminServer.start();
		((QueuedThreadPool) adminServer.getThreadPool()).setMinThreads(1);
	}

	/**
	 * Maps the two failures of Util.checkPort to exit codes: -1 means the port is in use
	 * (EXIT_CODE_ADMIN_PORT_IN_USE), and an AdminException for an out-of-range port or an I/O
	 * failure gives EXIT_CODE_UNKNOWN_ERROR. Util has already printed or logged the detail.
	 */
	private int checkPort(String listenAddresses) {
		int adminPort = Util.checkEnvInteger("M2EE_ADMIN_PORT", logger);
		try {
			int result = Util.checkPort(adminPort, listenAddresses, logger);
			if (result == -1) {
				throw new AdminRuntimeException("Admin port '" + adminPort + "' is already in use",
						IAppContainer.EXIT_CODE_ADMIN_PORT_IN_USE);
			}
		} catch (AdminException e) {
			throw new AdminRuntimeException(IAppContainer.EXIT_CODE_UNKNOWN_ERROR);
		}
		return adminPort;
	}

	public Server getServer() {
		return adminServer;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Main handler, this handles all incoming messages to the admin port
		response.setContentType("application/json; charset=" + Constants.CHARSET);
		// The status stays 200 for application errors, which are reported through the JSON
		// "result" field; only a JSON failure while rendering an error switches it to 500.
		response.setStatus(HttpServletResponse.SC_OK);

		try (PrintWriter out = response.getWriter()) {
			// Marks the request as handled so that Jetty does not pass it to other handlers.
			baseRequest.setHandled(true);
			JSONObject json = new JSONObject();
			try {
				checkRequestProperties(request);

				// Arguments are evaluated left to right, so authentication happens before the body
				// is read, and a request without valid credentials never has its body parsed.
				AdminActionInfo adminActionInfo = getAdminActionInfo(authenticate(request), request.getInputStream());
				AdminAction action = adminActionInfo.getAdminAction();
				JSONObject params = adminActionInfo.getParams();
				if (logger.isTraceEnabled()) {
					logger.trace("Handling adminaction '" + action.getName() + "' with params '"
							+ params.toString() + "'");
				}
				JSONObject returnobject = null;
				try {
					returnobject = action.execute(params);
					if (returnobject != null) {
						json.put("feedback", returnobject);
					}
					// The object is fresh and may only hold "feedback", so putOnce sets result 0
					// here without conflict.
					json.putOnce("result", 0);
					out.write(json.toString());
				} catch (RuntimeException e) {
					// Order matters: an AdminException wrapped inside keeps its own code and
					// message, then a JSON failure maps to ERR_WRITE_REQUEST, and anything else
					// gets result code 1. findException matches exact classes, so subclasses of
					// either type are not unwrapped.
					AdminException cause = Util.findException(e, AdminException.class);
					if (cause != null) {
						throw cause;
					}
					JSONException jsonEx = Util.findException(e, JSONException.class);
					if (jsonEx != null) {
						throw new AdminException(
								"The request or its parameters, or the response could not be read or written.",
								action.getName(), AppContainerConstants.ERR_WRITE_REQUEST, jsonEx);
					}

					String message = Util.processAccessControlException("An unhandled exception occurred!", e);
					// Result code 1 makes processAdminException add the stack trace and log the
					// error.
					throw new AdminException(message, action.getName(),
							1, e);
				} catch (Error le) {
					// An empty default lets the class-version text stand alone unless an
					// access-control message comes first. For NoClassDefFoundError the whole
					// message is replaced, and its getMessage names the missing class.
					String message = Util.processAccessControlException("", le);
					if (le instanceof UnsupportedClassVersionError) {
						message += "JVM Error! Probably the Java actions are compiled with another version of the Java Virtual Machine than the current one. Maybe you have compiled the actions with Java 8, but you are currently running Dravivo with Java 7. Please run Dravivo using Java 8 or recompile the actions using Java 7 or by setting the Java source and target version to 7.";
					}
					if (le instanceof NoClassDefFoundError) {
						message = String.format("NoClassDefFoundError occurred for class '%s'. "
								+ "Please make sure the userlib folder of your project includes the correct library "
								+ "that contains this class.", le.getMessage());
					}
					throw new AdminException(message, action.getName(), 1, le);
				}
			} catch (AdminException ex) {
				processAdminException(response, out, json, ex);
			}
		}
	}

	/**
	 * The content type is matched by prefix, so "application/json; charset=UTF-8" is accepted. The
	 * null check comes first because the later checks call methods on request.
	 */
	private void checkRequestProperties(HttpServletRequest request) throws AdminException {
		// Verify the request and gather several parameters which are used for
		// the command
		if (request == null) {
			throw new AdminException("Request should not be null.", AppContainerConstants.ERR_REQUEST_NULL);
		}
		// Check the content-type
		String contenttype = request.getContentType();
		if (contenttype == null || !contenttype.startsWith("application/json")) {
			throw new AdminException("Use content type 'application/json' for requests to this application.",
					AppContainerConstants.ERR_CONTENT_TYPE);
		}
		// check the method
		if (!"POST".equals(request.getMethod())) {
			throw new AdminException("Use HTTP POST method for requests to this application.",
					AppContainerConstants.ERR_HTTP_METHOD);
		}
	}

	/**
	 * The header must hold the Base64 of the password itself, with no scheme prefix; for example,
	 * the password secret gives c2VjcmV0. The admin check runs first, so if both passwords are
	 * equal the caller gets ADMIN.
	 */
	private AppContainerConstants.Account authenticate(HttpServletRequest request) throws AdminException {
		String authkeyheader = request.getHeader("X-M2EE-Authentication");
		if (authkeyheader == null) {
			throw new AdminException("Authentication failed.", AppContainerConstants.ERR_FORBIDDEN);
		}

		if (authkeyheader.equals(adminBase64Password)) {
			return AppContainerConstants.Account.ADMIN; // admin
		} else if (authkeyheader.equals(monitoringBase64Password)) {
			return AppContainerConstants.Account.MONITORING; // monitoring
		} else {
			throw new AdminException("Authentication failed.", AppContainerConstants.ERR_FORBIDDEN);
		}
	}

	/**
	 * The body is read completely as UTF-8. A missing "action" passes null to
	 * getAdminActionByString, and a missing or non-object "params" becomes an empty object. The
	 * action name is null in the exception when parsing fails before it is read.
	 */
	private AdminActionInfo getAdminActionInfo(AppContainerConstants.Account account, InputStream inputStream)
			throws AdminException {
		// Parse the command and the parameters as JSON data, throw
		// AdminExceptions if something goes wrong
		String action = null;
		AdminAction result = null;
		JSONObject params = null;
		try {
			// The body is JSON, which is decoded as UTF-8.
			String postdata = IOUtils.toString(inputStream, "UTF-8");
			JSONObject command = new JSONObject(postdata);
			action = command.optString(Constants.ACTION, null);
			result = appContainer.getAdminActionByString(account, action);
			params = command.optJSONObject(Constants.PARAMS);
			if (params == null) {
				params = new JSONObject();
			}
		} catch (IOException ioe) {
			throw new AdminException("The request could not be read.", action, AppContainerConstants.ERR_READ_REQUEST, ioe);
		} catch (JSONException je) {
			throw new AdminException(
					"The request or its parameters, or the response could not be read or written.", action,
					AppContainerConstants.ERR_WRITE_REQUEST, je);
		}
		return new AdminActionInfo(result, params);
	}

	/**
	 * Builds the whole reply before writing it, so a JSONException along the way writes no body
	 * and sets status 500 instead.
	 */
	private void processAdminException(HttpServletResponse response, PrintWriter out, JSONObject json,
			AdminException ae) {
		try {
			JSONObject feedback = ae.getFeedback();
			if (feedback != null) {
				json.put("feedback", feedback);
			}
			json.put("result", ae.getResultCode());
			json.put("message", ae.getMessage());
			Throwable cause = ae.getCause();
			if (cause != null) {
				json.put("cause", cause.getMessage());
				Throwable potentialCause = cause;
				// Walks to the deepest cause, because an Error is often wrapped. It is then logged
				// as critical even when the result code is not 1.
				while (potentialCause.getCause() != null) {
					potentialCause = potentialCause.getCause();
				}
				if (potentialCause instanceof Error) {
					logger.critical(potentialCause.getMessage());
				}
			}
			// Only code 1, the code for unexpected failures, includes the full trace and the
			// action name and is logged; the other codes report just the message.
			if (ae.getResultCode() == 1) {
				StringBuilder builder = new StringBuilder();
				Util.buildException(builder, ae);
				json.put("stacktrace", builder.toString());
				json.put("actionname", ae.getActionName());
				if (ae.getActionName() == null) {
					logger.error(ae.getMessage(), ae);
				} else {
					logger.error("An error occurred while executing action '" + ae.getActionName() + "'.", ae);
				}
			}
			out.write(json.toString());
		} catch (JSONException je) {
			logger.error("JSONException occurred during exception handling, JSON result so far: " + json.toString(), je);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
