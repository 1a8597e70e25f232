/*
 * Runs the HTTP admin endpoint. The constructor reads passwords and listen settings from
 * environment variables, opens SelectChannelConnectors on the admin port, and starts a Jetty
 * server whose handler is this object. handle checks that a request is a JSON POST, maps its
 * X-M2EE-Authentication header to an account, reads the action name and params from the body,
 * looks up the action for that account and runs it. Exceptions from these steps become
 * AdminExceptions, which processAdminException renders as JSON.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.AppContainerConstants;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;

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
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpAdminHandler extends AbstractHandler {
	private final String adminBase64Password;
	private final String monitoringBase64Password;
	private final ILogNode logger;
	private final Server adminServer;
	private final AppContainer appContainer;

	public HttpAdminHandler(AppContainer appContainer, ILogNode logger) throws Exception {
		this.logger = logger;
		this.appContainer = appContainer;

		// The admin password is always encoded, the monitoring password only when its variable
		// yields a value. A null monitoring password never equals a header, so only the admin
		// account can then authenticate.
		this.adminBase64Password = B64Code.encode(Util.checkEnvString("M2EE_ADMIN_PASS", true, null, logger));
		String m2eeMonitoringPass = Util.checkEnvString("M2EE_MONITORING_PASS", false, null, logger);
		monitoringBase64Password = m2eeMonitoringPass == null ? null
				: B64Code.encode(m2eeMonitoringPass);

		String adminListenAddresses = Util.checkEnvString("M2EE_ADMIN_LISTEN_ADDRESSES", false, null, logger);
		int adminPort = checkPort(adminListenAddresses);
		logger.debug("AdminServer will be using TCP port " + adminPort + ", listening at "
				+ (adminListenAddresses == null ? "localhost" : adminListenAddresses));

		// An empty list means no socket could be opened on the admin port.
		List<Connector> connectors = appContainer.getConnectors(SelectChannelConnector.class, adminPort, adminListenAddresses);
		if (connectors.size() == 0) {
			throw new AdminException("Could not open a socket on " + adminPort);
		}

		adminServer = new Server();
		for (Connector connector : connectors) {
			adminServer.addConnector(connector);
		}

		// With this object as the server's handler, every admin request arrives at handle.
		adminServer.setHandler(this);
		logger.debug("Setting up AdminServer and registering AdminActions for M2EE...");
		// After start, the server's own thread pool is lowered to a minimum of one thread.
		adminServer.start();
		((QueuedThreadPool) adminServer.getThreadPool()).setMinThreads(1);
	}

	/**
	 * The port comes from M2EE_ADMIN_PORT and is returned as read, not as Util.checkPort returns
	 * it. An occupied port gives the admin-port-in-use exit code, and any AdminException from the
	 * check gives the unknown-error exit code.
	 */
	private int checkPort(String listenAddresses) {
		Integer adminPort;
		adminPort = Util.checkEnvInteger("M2EE_ADMIN_PORT", logger);
		try {
			if (Util.checkPort(adminPort, listenAddresses, logger) == -1) {
				throw new AdminRuntimeException("Admin port '" + adminPort + "' is already in use",
						IAppContainer.EXIT_CODE_ADMIN_PORT_IN_USE);
			}
		} catch (AdminException e) {
			throw new AdminRuntimeException(IAppContainer.EXIT_CODE_UNKNOWN_ERROR);
		}
		return adminPort;
	}

	@Override
	public Server getServer() {
		return adminServer;
	}

	public int getPort() {
		// Reports the port of the first connector only.
		return adminServer.getConnectors()[0].getPort();
	}

	public void handle(String relativeUrl, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
					throws IOException {
		// Status 200 is set up front and stays for error replies too; only a failure while
		// building the error JSON changes it, to 500.
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try (PrintWriter writer = response.getWriter()) {
			// The request is marked handled before any check, so Jetty stops looking for other
			// handlers even when processing fails.
			baseRequest.setHandled(true);
			JSONObject result = new JSONObject();
			try {
				checkRequestProperties(request);
				// Content type and method are checked before authentication, and the body is read
				// only after the header matches an account.
				AdminActionInfo actionInfo = getAdminActionInfo(authenticate(request), request.getInputStream());
				AdminAction action = actionInfo.getAdminAction();
				JSONObject parameters = actionInfo.getParams();
				if (logger.isTraceEnabled()) {
					logger.trace("Handling adminaction '" + action.getName()
					+ "' with params '" + parameters.toString() + "'");
				}
				JSONObject feedback;
				try {
					feedback = action.execute(parameters);
					if (feedback != null) {
						result.put("feedback", feedback);
					}
					// A result of 0 marks success, and feedback is added only when the action
					// returns a non-null object.
					result.putOnce("result", 0);
					writer.write(result.toString());
				} catch (RuntimeException e) {
					// The exception is unwrapped in order: a contained AdminException is rethrown
					// as is, a contained JSONException becomes ERR_WRITE_REQUEST, and anything
					// else becomes result code 1 with e as its cause.
					AdminException adminException = Util.findException(e,
							AdminException.class);
					if (adminException != null) {
						throw adminException;
					}
					JSONException jsonException = Util.findException(e,
							JSONException.class);
					if (jsonException != null) {
						throw new AdminException("The request or its "
								+ "parameters, or the response could not be read or "
								+ "written.", action.getName(),
								AppContainerConstants.ERR_WRITE_REQUEST, jsonException);
					}

					String exceptionString = "An unhandled exception occurred!";
					exceptionString = Util.processAccessControlException(exceptionString, e);
					throw new AdminException(exceptionString,
							action.getName(),
							1, e);
				} catch (Error e) {
					// Errors also become result code 1, so the client receives a stack trace and
					// the action name rather than a broken connection.
					String errorString = "JVM Error!";
					errorString = Util.processAccessControlException(errorString, e);
					if (e instanceof UnsupportedClassVersionError) {
						errorString += " Probably the Java actions are compiled with another version "
								+ "of "
								+ "the Java Virtual Machine than the current one. Maybe you have compiled "
								+ "the actions with Java 8, but you are currently running Dravivo with Java 7. "
								+ "Please run Dravivo using Java 8 or recompile the actions using Java 7 or by setting the "
								+ "Java source and target version to 7.";
					}
					throw new AdminException(errorString,
							action.getName(),
							1, e);
				}
			} catch (AdminException e) {
				// This one catch covers failed checks, failed authentication, parse failures and
				// failures of the action itself.
				processAdminException(response, writer, result, e);
			}
		}
	}

	/**
	 * Because the check uses startsWith, a value such as application/json; charset=UTF-8 passes.
	 */
	private void checkRequestProperties(HttpServletRequest request)
			throws AdminException {
		if (request == null) {
			throw new AdminException("Request should not be null.",
					AppContainerConstants.ERR_REQUEST_NULL);
		}
		String contentType = request.getContentType();
		if (contentType == null
				|| !contentType.startsWith("application/json")) {
			throw new AdminException("Use content type 'application/json' "
					+ "for requests to this application.",
					AppContainerConstants.ERR_CONTENT_TYPE);
		}
		if (!"POST".equals(request.getMethod())) {
			throw new AdminException(
					"Use HTTP POST method for requests to this application.",
					AppContainerConstants.ERR_HTTP_METHOD);
		}
	}

	/**
	 * A missing header and a wrong value give the same ERR_FORBIDDEN. The admin password is
	 * compared first, so if both passwords are equal the account is ADMIN.
	 */
	private AppContainerConstants.Account authenticate(HttpServletRequest request)
			throws AdminException {
		String authentication = request
				.getHeader("X-M2EE-Authentication");
		if (authentication == null) {
			throw new AdminException("Authentication failed.",
					AppContainerConstants.ERR_FORBIDDEN);
		}
		if (authentication.equals(adminBase64Password)) {
			return AppContainerConstants.Account.ADMIN;
		}
		if (authentication.equals(monitoringBase64Password)) {
			return AppContainerConstants.Account.MONITORING;
		}
		throw new AdminException("Authentication failed.",
				AppContainerConstants.ERR_FORBIDDEN);
	}

	/**
	 * Writes result, message and, when present, feedback and the message of the direct cause. For
	 * example, a JSONException wrapped by handle yields result ERR_WRITE_REQUEST, the fixed
	 * message, and the JSON error text as cause.
	 */
	private void processAdminException(HttpServletResponse response, PrintWriter writer,
			JSONObject result, AdminException exception) {
		try {
			JSONObject feedback = exception.getFeedback();
			if (feedback != null) {
				result.put("feedback", feedback);
			}
			result.put("result", exception.getResultCode());
			result.put("message", exception.getMessage());

			Throwable cause = exception.getCause();
			if (cause != null) {
				result.put("cause", cause.getMessage());

				//Walk cause down to the root cause
				Throwable rootCause = cause;
				// The loop follows the chain to its last cause, and only an Error found there is
				// logged as critical.
				while (rootCause.getCause() != null) {
					rootCause = rootCause.getCause();
				}

				if (rootCause instanceof Error) {
					logger.critical(rootCause.getMessage());
				}
			}
			// Code 1 is the catch-all code set in handle for unexpected failures, and only those
			// replies get a stack trace and action name and are logged as errors.
			if (exception.getResultCode() == 1) {
				StringBuilder stackTrace = new StringBuilder();
				Util.buildException(stackTrace, exception);
				result.put("stacktrace", stackTrace.toString());
				result.put("actionname", exception.getActionName());

				if (exception.getActionName() == null) {
					logger.error(exception.getMessage(), exception);
				} else {
					logger.error("An error occurred while executing action '"
							+ exception.getActionName() + "'.", exception);
				}
			}
			writer.write(result.toString());
		} catch (JSONException ex) {
			// When the reply cannot be built, nothing is written and the status becomes 500.
			logger.error("JSONException occurred during exception handling, "
					+ "JSON result so far: " + result.toString(), ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Pairs the action resolved for the caller's account with the parameters to pass to it.
	 */
	class AdminActionInfo {
		private final AdminAction adminAction;
		private final JSONObject params;

		public AdminActionInfo(AdminAction action, JSONObject params) {
			this.adminAction = action;
			this.params = params;
		}

		public AdminAction getAdminAction() {
			return adminAction;
		}

		public JSONObject getParams() {
			return params;
		}
	}

	private AdminActionInfo getAdminActionInfo(AppContainerConstants.Account account,
			InputStream requestStream) throws AdminException {
		String actionName = null;
		JSONObject params = null;
		AdminAction adminAction;
		try {
			// The whole body is read as UTF-8 and parsed as one JSON object. A missing action key
			// passes a null name to the lookup, and a missing params object becomes an empty one.
			String requestBody = IOUtils.toString(requestStream, "UTF-8");
			JSONObject jsonobject = new JSONObject(requestBody);
			actionName = jsonobject.optString("action", null);
			adminAction = appContainer.getAdminActionByString(account,
					actionName);
			params = jsonobject.optJSONObject("params");
			if (params == null) {
				params = new JSONObject();
			}
		} catch (IOException e) {
			// actionName is whatever had been parsed before the failure, so a read failure always
			// reports null.
			throw new AdminException("The request could not be read.",
					actionName, AppContainerConstants.ERR_READ_REQUEST, e);
		} catch (JSONException e) {
			throw new AdminException("The request or its parameters, or "
					+ "the response could not be read or written.",
					actionName, AppContainerConstants.ERR_WRITE_REQUEST, e);
		}
		return new AdminActionInfo(adminAction, params);
	}

}
