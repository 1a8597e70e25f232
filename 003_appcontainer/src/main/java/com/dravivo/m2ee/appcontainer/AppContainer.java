/*
 * Runs the container's admin side once a container-started event arrives. It checks the Java
 * version, builds the HTTP admin handler, fills two action registries keyed by name, and may
 * launch an external console. Every monitoring action is also entered in the admin map, so the
 * admin account reaches both sets while the monitoring account reaches only its own. Lookups hand
 * out what clone() returns on a registered action. It also builds Jetty connectors for a port and
 * a listen-address string, probing each address with a temporary socket first, and holds a runtime
 * server that can be set once.
 */
package com.dravivo.m2ee.appcontainer;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.actions.AddMimeTypeAction;
import com.dravivo.m2ee.appcontainer.actions.CloseStdIOAction;
import com.dravivo.m2ee.appcontainer.actions.CreateLogSubscriberAction;
import com.dravivo.m2ee.appcontainer.actions.EchoAction;
import com.dravivo.m2ee.appcontainer.actions.GetAdminActionInfoAction;
import com.dravivo.m2ee.appcontainer.actions.GetAllThreadStackTracesAction;
import com.dravivo.m2ee.appcontainer.actions.GetLogSettingsAction;
import com.dravivo.m2ee.appcontainer.actions.RemoveLogSubscriberAction;
import com.dravivo.m2ee.appcontainer.actions.RuntimeStatusAction;
import com.dravivo.m2ee.appcontainer.actions.SetLoglevelAction;
import com.dravivo.m2ee.appcontainer.actions.ShutdownAction;
import com.dravivo.m2ee.appcontainer.actions.StartAction;
import com.dravivo.m2ee.appcontainer.actions.StartLoggingAction;
import com.dravivo.m2ee.appcontainer.actions.UpdateAppContainerConfigurationAction;
import com.dravivo.m2ee.appcontainer.server.handler.HttpAdminHandler;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The event.topics property subscribes handleEvent to the container-started topic, and that event
 * is what triggers start().
 */
@Component(immediate = true, properties = "event.topics:String=com/dravivo/events/container/started")
public class AppContainer
implements IAppContainer, EventHandler {

	/**
	 * One mapping table for the component's lifetime, written by addMimeType and read by
	 * getMimeType.
	 */
	private final MimeTypes mimeTypes = new MimeTypes();
	private IMxRuntime _runtime;
	private ILogManager _logManager;
	private ILogNode _logger;
	private HttpAdminHandler adminHandler;
	private Server _runtimeServer;
	/**
	 * Keyed by AdminAction.getName(), so registering a second action with the same name replaces
	 * the first.
	 */
	private final Map<String, AdminAction> adminActions = new HashMap<String, AdminAction>();
	/**
	 * The subset the monitoring account may call; registerMonitoringAction puts each entry into
	 * adminActions as well.
	 */
	private final Map<String, AdminAction> monitoringActions = new HashMap<String, AdminAction>();

	@Reference
	public void setMxRuntime(IMxRuntime runtime) {
		this._runtime = runtime;
	}

	@Override
	public IMxRuntime getRuntime() {
		return this._runtime;
	}

	@Reference
	public void setLogManager(ILogManager logManager) {
		// _logger is derived here, so every method that logs depends on this setter having run.
		this._logger = logManager.getLogNode("M2EE");
		this._logManager = logManager;
	}

	/**
	 * Any failure ends the JVM. An AdminRuntimeException exits with its own code, and anything
	 * else prints its stack trace and exits with EXIT_CODE_UNKNOWN_ERROR. Actions are registered
	 * before the console is launched.
	 */
	public void start() {
		try {
			if (!checkJDKVersion()) {
				throw new AdminRuntimeException(EXIT_CODE_INVALID_JDK_VERSION);
			}

			setupAdminHandlerAndActions();

			runAdminConsoleIfApplicable();
		} catch (Exception e) {
			_logger.error("Error starting M2EE", e);
			if (e instanceof AdminRuntimeException) {
				System.exit(((AdminRuntimeException) e).exitCode);
			}
			e.printStackTrace();
			System.exit(EXIT_CODE_UNKNOWN_ERROR);
		}

	}

	private boolean checkJDKVersion() {
		final String vmname = System.getProperty("java.vm.name");
		final String version = System.getProperty("java.version");
		// Reads the digit after "1.", so "1.8.0_45" gives major version 8, else the number before
		// the first dot: "17.0.15" and "17" give 17.
		final int majorVersion = Integer.valueOf(version.startsWith("1.") ? version.substring(2, 3) : version.split("\\D")[0]);
		// Anything older than 7 is rejected, and start() then exits; for example "1.6.0_45" parses
		// to 6.
		if (majorVersion < 7) {
			logInvalidJVM(vmname, version);
			return false;
		}
		if (majorVersion == 7 && vmname.startsWith("Java HotSpot")) {
			// For HotSpot 7 the update number sits at characters 6–7, so "1.7.0_04" gives 4 and a
			// warning, while "1.7.0_45" gives 45 and none. Strings shorter than 8 count as update
			// 0. Start-up continues in every case.
			final int minorVersion = version.length() >= 8 ? Integer.valueOf(version.substring(6, 8)) : 0;
			if (majorVersion == 7 && minorVersion < 5) {
				logUnsupportedJVM(vmname, version);
			}
		}
		return true;
	}

	private void logInvalidJVM(final String vmname, final String version) {
		StringBuilder logmessage = new StringBuilder();
		logmessage.append("Invalid JVM version (");
		final String runtimeName = System.getProperty("java.runtime.name");
		// java.runtime.name is preferred in the message, with the VM name as the fallback when it
		// is unset.
		if (runtimeName != null) {
			logmessage.append(runtimeName);
		} else {
			logmessage.append(vmname);
		}
		logmessage.append(" ").append(version);
		logmessage.append("). Dravivo requires Java 7 or 8 to run your app.");
		logmessage.append(" Please contact your system administrator to get a valid Java version.");
		logmessage.append(" Check the System Requirements in the Dravivo documentation for background information.");
		String message = logmessage.toString();
		// Printed to stderr as well as logged at critical level, so it reaches the console
		// whatever the log configuration.
		System.err.println(message);
		_logger.critical(message);
	}

	private void logUnsupportedJVM(final String vmname, final String version) {
		StringBuilder logmessage = new StringBuilder();
		logmessage.append("Unsupported JVM (");
		final String runtimeName = System.getProperty("java.runtime.name");
		if (runtimeName != null) {
			logmessage.append(runtimeName);
		} else {
			logmessage.append(vmname);
		}
		logmessage.append(" ").append(version);
		logmessage.append("). Use at your own risk. Please check the System Requirements in the Dravivo documentation.");
		_logger.warn(logmessage);
	}

	private void setupAdminHandlerAndActions() throws Exception {
		// Created before any action is registered; shutdownAdminServer later depends on this field
		// being set.
		adminHandler = new HttpAdminHandler(this, _logger);
		_logger.debug("Setting up AdminServer and registering AdminActions for M2EE...");

		registerAdminAction(new CloseStdIOAction());
		registerAdminAction(new StartLoggingAction(this._logManager));
		// Echo, action info and thread stack traces go through registerMonitoringAction, so both
		// accounts can call them; the rest are admin-only.
		registerMonitoringAction(new EchoAction(this._logManager));
		registerMonitoringAction(new GetAdminActionInfoAction(this));

		registerAdminAction(new AddMimeTypeAction(this));
		registerAdminAction(new CreateLogSubscriberAction(this._logManager));
		registerAdminAction(new GetLogSettingsAction(this._logManager));
		registerAdminAction(new RemoveLogSubscriberAction(this._logManager));
		registerAdminAction(new SetLoglevelAction(this._logManager));
		registerAdminAction(new StartAction(this));
		registerAdminAction(new ShutdownAction(this._logger, this._logManager, this));
		registerMonitoringAction(new GetAllThreadStackTracesAction());
		registerAdminAction(new UpdateAppContainerConfigurationAction(this, this._logger));
		registerAdminAction(new RuntimeStatusAction());
	}

	public void registerAdminAction(AdminAction action) {
		this.adminActions.put(action.getName(), action);
	}

	// Monitoring actions are also available to the admin account
	public void registerMonitoringAction(AdminAction action) {
		this.monitoringActions.put(action.getName(), action);
		registerAdminAction(action);
	}

	public void addMimeType(final String extension, final String type) {
		mimeTypes.addMimeMapping(extension, type);
	}

	/**
	 * Returns null, after a debug message, when the extension has no mapping.
	 */
	public String getMimeType(final String extension) {
		return Optional.ofNullable(mimeTypes.getMimeByExtension(extension)).orElseGet(() -> {
			_logger.debug("Could not find mime type for file '" + extension + "'");
			return null;
		});
	}

	public final Server getRuntimeServer() {
		return this._runtimeServer;
	}

	public final ILogNode getLogger() {
		return this._logger;
	}

	public AdminAction getAdminAction(String actionName) {
		return this.adminActions.get(actionName);
	}

	/**
	 * The list order follows HashMap iteration and is not fixed.
	 */
	public List<AdminAction> getAdminActions() {
		List<AdminAction> result = new ArrayList<AdminAction>();
		result.addAll(this.adminActions.values());
		// Monitoring actions are admin actions too, so only those missing there are added.
		this.monitoringActions.values().stream().filter(action -> !this.adminActions.containsKey(action.getName())).forEach(result::add);
		return result;
	}

	public void shutdownAdminHandler() throws Exception {
		shutdownAdminServer();
	}

	/**
	 * Requires setupAdminHandlerAndActions to have run, since adminHandler is null before that.
	 */
	protected void shutdownAdminServer() throws Exception {
		this.adminHandler.getServer().stop();
	}

	/**
	 * Throws with ERR_ACTION_NOT_FOUND for a null name or a name missing from the account's map. A
	 * null account passes both checks and yields null.
	 */
	public AdminAction getAdminActionByString(AppContainerConstants.Account account, String action)
			throws AdminException {
		AdminAction result = null;
		if (action == null) {
			throw new AdminException("Action should not be null", AppContainerConstants.ERR_ACTION_NOT_FOUND);
		}
		if 
			((account == AppContainerConstants.Account.MONITORING) && (!this.monitoringActions.containsKey(action))) {
			throw new AdminException("Monitoring action '" + action + "' does not exist.",
					AppContainerConstants.ERR_ACTION_NOT_FOUND);
		}

		if ((account == AppContainerConstants.Account.ADMIN) && (!this.adminActions.containsKey(action))) {
			throw new AdminException("Admin action '" + action + "' does not exist.",
					AppContainerConstants.ERR_ACTION_NOT_FOUND);
		}

		if (account == AppContainerConstants.Account.MONITORING) {
			// Callers receive what clone() returns, not the registered instance.
			result = this.monitoringActions.get(action).clone();
		} else if (account == AppContainerConstants.Account.ADMIN) {
			result = this.adminActions.get(action).clone();
		}

		return result;
	}

	public List<Connector> getConnectors(Server server, int port, String listenAddresses) throws AdminException {
		// Uses a fresh HttpConfiguration for these connectors.
		return getConnectors(server, port, new HttpConfiguration(), listenAddresses);
	}

	public List<Connector> getConnectors(Server server, int port, HttpConfiguration config, String listenAddresses)
			throws AdminException {
		List<Connector> connectors;
		if ((listenAddresses == null) || (listenAddresses.trim().equals(""))) {
			connectors = createConnectors(server, port, config, false, new String[] {"127.0.0.1", "::1"});
		} else if (listenAddresses.equals("*")) {
			connectors = createConnectors(server, port, config, false);
		} else {
			connectors = createConnectors(server, port, config, true, listenAddresses.split("\\s*,\\s*"));
		}
		return connectors;
	}

	private List<Connector> createConnectors(Server server, int port, HttpConfiguration config, boolean throwException,
			String... addressList) throws AdminException {
		List<Connector> connectors = new ArrayList<Connector>();
		// An empty address list comes only from the "*" branch and yields one connector with no
		// host set.
		if (addressList.length == 0) {
			connectors.add(createConnector(server, port, config));
		} else {
			List<String> boundAddresses = testPortBindings(port, throwException, addressList);
			connectors = boundAddresses.stream().map(
				address -> createConnector(server, port, config, Optional.<String>of(address))
			).collect(Collectors.toList());
		}
		return connectors;
	}

	private ServerConnector createConnector(Server server, int port, HttpConfiguration config) {
		return createConnector(server, port, config, Optional.empty());
	}

	private ServerConnector createConnector(Server server, int port, HttpConfiguration config,
			Optional<String> interfaceToBind) {
		// This changes the caller's config, which every connector built in the same call shares.
		config.setSendServerVersion(false);
		final ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
		connector.setPort(port);

		interfaceToBind.ifPresent(connector::setHost);
		return connector;
	}

	/**
	 * Probes each address by binding a real socket on the port. Successful channels stay open
	 * until every address has been tried, then all are closed before returning, which frees the
	 * port for the connectors built afterwards.
	 */
	private List<String> testPortBindings(int port, boolean throwException, String... addresses) throws AdminException {
		List<Channel> channels = new ArrayList<>(addresses.length);
		List<String> boundAddresses = new ArrayList<>(addresses.length);
		for (String address : addresses) {
			ServerSocketChannel channel = null;
			try {
				channel = ServerSocketChannel.open();
				channel.socket().bind(new InetSocketAddress(address, port));
				channels.add(channel);
				boundAddresses.add(address);
			} catch (Exception e) {
				// channel is null here only when open() itself failed.
				if (channel != null) {
					closeChannel(channel);
				}
				String logMessage = "Cannot bind port " + port + " to address " + address + ".";
				if (throwException) {
					_logger.error(logMessage, e);

					// In strict mode a failure first releases every channel bound so far, so the
					// thrown exception leaves no port held.
					for (Channel boundChannel : channels) {
						closeChannel(boundChannel);
					}

					throw new AdminException(logMessage, e);
				}
				// In tolerant mode the address is logged at debug level and skipped.
				_logger.debug(logMessage, e);
			}
		}
		for (Channel channel : channels) {
			closeChannel(channel);
		}

		return boundAddresses;
	}

	/**
	 * Close errors are swallowed, so cleanup on the failure path cannot replace the exception
	 * being thrown.
	 */
	private void closeChannel(Channel channel) {
		try {
			if (channel.isOpen()) {
				channel.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Without M2EE_CONSOLE_PATH nothing happens, and a path that doesn't exist is only reported on
	 * stderr. The console runs as a separate process that is not waited on; an IOException from
	 * exec reaches start() and exits the JVM.
	 */
	private void runAdminConsoleIfApplicable() throws IOException {
		String consolePath = System.getenv("M2EE_CONSOLE_PATH");
		if (consolePath == null) {
			return;
		}

		File adminConsole = new File(consolePath);
		if (!adminConsole.exists()) {
			System.err.println("Could not find admin console '" + adminConsole.getAbsolutePath() + "'");
			return;
		}

		Runtime.getRuntime().exec(new String[] { adminConsole.getAbsolutePath() });
	}

	public void setRuntimeServer(final Server runtimeServer) throws AdminException {
		// Accepts one server only; a second call throws and leaves the first in place.
		if (this._runtimeServer != null) {
			throw new AdminException("RuntimeServer already registered");
		}
		this._runtimeServer = runtimeServer;
	}

	@Override
	public void handleEvent(Event event) {
		// Runs start() for each event delivered on the subscribed topic.
		start();
	}
}
