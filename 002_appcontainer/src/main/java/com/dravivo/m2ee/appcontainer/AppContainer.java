package com.dravivo.m2ee.appcontainer;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.appcontainer.actions.AddMimeTypeAction;
import com.dravivo.m2ee.appcontainer.actions.CloseStdIOAction;
import com.dravivo.m2ee.appcontainer.actions.ConnectXMPP;
import com.dravivo.m2ee.appcontainer.actions.CreateLogSubscriberAction;
import com.dravivo.m2ee.appcontainer.actions.DisconnectXMPP;
import com.dravivo.m2ee.appcontainer.actions.GetAdminActionInfoAction;
import com.dravivo.m2ee.appcontainer.actions.GetLogSettingsAction;
import com.dravivo.m2ee.appcontainer.actions.RemoveLogSubscriberAction;
import com.dravivo.m2ee.appcontainer.actions.RuntimeStatusAction;
import com.dravivo.m2ee.appcontainer.actions.SetLoglevelAction;
import com.dravivo.m2ee.appcontainer.actions.ShutdownAction;
import com.dravivo.m2ee.appcontainer.actions.StartAction;
import com.dravivo.m2ee.appcontainer.actions.StartLoggingAction;
import com.dravivo.m2ee.appcontainer.actions.UpdateAppContainerConfigurationAction;
import com.dravivo.m2ee.appcontainer.actions.monitoring.EchoAction;
import com.dravivo.m2ee.appcontainer.actions.monitoring.GetAllThreadStackTracesAction;
import com.dravivo.m2ee.appcontainer.server.handler.HttpAdminHandler;
import com.dravivo.m2ee.appcontainer.server.handler.XMPPAdminHandler;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.AbstractNIOConnector;
import org.osgi.service.http.HttpService;

/**
 * Immediate component: it is activated as soon as its references are bound, without waiting for a
 * consumer. start() relies on logManager already being set.
 */
@Component(immediate=true)
public class AppContainer implements IAppContainer {

    /**
     * Holds the default mappings plus those added in start() and through addMimeType. getMimeType
     * reads from this same instance.
     */
    private final MimeTypes mimeTypes = new MimeTypes();

    private IMxRuntime runtime;
    public final IMxRuntime getRuntime() {
        return runtime;
    }

    private ILogManager logManager;
    private ILogNode logger;

    private HttpService httpService;

    private HttpAdminHandler httpAdminHandler;

    private XMPPAdminHandler xmppAdminHandler;

    /**
     * The server that will be used to host the runtime.
     */
    private Server runtimeServer;
    /**
     * Null until setRuntimeServer is called.
     */
    public final Server getRuntimeServer() {
        return runtimeServer;
    }

    /**
     * Null until setXMPPAdminHandler is called.
     */
    public final XMPPAdminHandler getXMPPAdminHandler() {
        return xmppAdminHandler;
    }

    @Reference
    public void setMxRuntime(IMxRuntime runtime) {
        this.runtime = runtime;
    }

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
    }

    public final ILogNode getLogger() {
        return logger;
    }

    /**
     * This map holds the M2EE Admin Actions
     */
    private final Map<String, AdminAction> adminActions = Maps.newHashMap();

    /**
     *
     * This map holds the M2EE Monitoring Actions
     */
    private final Map<String, AdminAction> monitoringActions = Maps.newHashMap();

    @Reference
    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Activates the app container.
     *
     * What it does: - init log node - register extra mime types - check the
     * JVM version - init admin handler and register admin actions - start the
     * admin console if one is configured. Exits the JVM when any of this fails.
     */
    @Activate
    public void start() {
        // The logger must be set first, because every later step and the catch block log through
        // it.
        logger = logManager.getLogNode("M2EE");
        mimeTypes.addMimeMapping("bmp", "image/bmp");
        mimeTypes.addMimeMapping("mxf", "application/xml");
        mimeTypes.addMimeMapping("json", "application/json");
        try {
            // Exit code 4 marks a rejected JVM. The catch below passes this code to System.exit
            // unchanged.
            if (!checkJDKVersion())
                throw new AdminRuntimeException(EXIT_CODE_INVALID_JDK_VERSION);

            setupAdminHandlerAndActions();

            runAdminConsoleIfApplicable();
        } catch (Exception e) {
            // Any failure during activation ends the process. An AdminRuntimeException keeps its
            // own exit code; anything else exits with 1.
            logger.error("Error starting M2EE", e);

            // Make sure that the actual exit code is preserved, if possible
            if (e instanceof AdminRuntimeException)
                System.exit(((AdminRuntimeException) e).exitCode);

            e.printStackTrace();

            // Reached only for exceptions that are not AdminRuntimeException.
            System.exit(EXIT_CODE_UNKNOWN_ERROR);
        }
    }

    /**
     * Checks that the version of Java that is running in this JVM is allowed
     *  based on Dravivo supported versions.
     * @return true if version is accepted, false otherwise.
     */
    private boolean checkJDKVersion() {
        String jVMName = System.getProperty("java.vm.name");
        String jVMVersion = System.getProperty("java.version");
        // Reads the single digit after "1." in the legacy version format, so "1.7.0_45" gives 7
        // and "1.6.0_31" gives 6, else the number before the first dot: "17.0.15" gives 17.
        int major = Integer.valueOf(jVMVersion.startsWith("1.") ? jVMVersion.substring(2,3) : jVMVersion.split("\\D")[0]);
        if (major < 7) {
            logInvalidJVM(jVMName, jVMVersion);
            return false;
        }
        // Only Java 7 HotSpot VMs get the update check. Other VMs pass with any update once the
        // major version is 7 or higher.
        if (major == 7 && jVMName.startsWith("Java HotSpot")) {
            // Characters 6 to 8 hold the update number, so "1.7.0_45" gives 45 and "1.7.0_04"
            // gives 4. A string shorter than 8, such as "1.7.0", counts as update 0.
            int update = jVMVersion.length()>=8?Integer.valueOf(jVMVersion.substring(6,8)):0;
            // Java 7 before update 5 only logs a warning and is still accepted.
            if (major == 7 && update < 5) {
                logUnsupportedJVM(jVMName, jVMVersion);
            }
        }
        return true;
    }

    private void logInvalidJVM(String jVMName, String jVMVersion) {
        StringBuilder message = new StringBuilder();
        message.append("Invalid JVM version (");
        String jVMRuntimeName = System.getProperty("java.runtime.name");
        if (jVMRuntimeName != null) message.append(jVMRuntimeName);
        else message.append(jVMName);
        message.append(" ").append(jVMVersion).append("). Dravivo requires Java 7 or 8 to run your app.");
        message.append(" Please contact your system administrator to get a valid Java version.");
        message.append(" Check the System Requirements in the Dravivo documentation for background information.");
        String messageString = message.toString();
        // Written to stderr as well as the log, because the caller then exits with code 4.
        System.err.println(messageString);
        logger.critical(messageString);
    }

    private void logUnsupportedJVM(String jVMName, String jVMVersion) {
        StringBuilder message = new StringBuilder();
        message.append("Unsupported JVM (");
        String jVMRuntimeName = System.getProperty("java.runtime.name");
        if (jVMRuntimeName != null) message.append(jVMRuntimeName);
        else message.append(jVMName);
        message.append(" ").append(jVMVersion).append("). Use at your own risk. Please check the System Requirements in the Dravivo documentation.");
        logger.warn(message);
    }

    /**
     * Startup the adminhandler, register adminactions
     * @throws Exception
     */
    private void setupAdminHandlerAndActions() throws Exception {
        httpAdminHandler = new HttpAdminHandler(this, logger);
        logger.debug("Setting up AdminServer and registering AdminActions for M2EE...");

        // All built-in actions go into the admin map. The monitoring map is filled only through
        // registerMonitoringAction.
        addAdminAction(new CloseStdIOAction());
        addAdminAction(new StartLoggingAction(logManager));
        addAdminAction(new EchoAction(logManager));
        addAdminAction(new GetAdminActionInfoAction(this));
        addAdminAction(new AddMimeTypeAction(this));
        addAdminAction(new CreateLogSubscriberAction(logManager));
        addAdminAction(new GetLogSettingsAction(logManager));
        addAdminAction(new RemoveLogSubscriberAction(logManager));
        addAdminAction(new SetLoglevelAction(logManager));
        addAdminAction(new StartAction(this));
        addAdminAction(new ShutdownAction(logger, logManager, this));
        addAdminAction(new GetAllThreadStackTracesAction());
        addAdminAction(new UpdateAppContainerConfigurationAction(this, runtime, httpService, logger));
        addAdminAction(new RuntimeStatusAction());
        addAdminAction(new ConnectXMPP(this, logManager));
        addAdminAction(new DisconnectXMPP(this));
    }

    @Override
    public void registerAdminAction(AdminAction action) {
        addAdminAction(action);
    }

    @Override
    public void registerMonitoringAction(AdminAction action) {
        addMonitoringAction(action);
    }

    @Override
    public void addMimeType(String key, String value) {
        mimeTypes.addMimeMapping(key, value);
    }

    @Override
    public String getMimeType(String file) {
        // The argument is a file name, matched by its extension. An unknown extension yields null
        // rather than an exception, so callers must handle null.
        final Buffer buffer = mimeTypes.getMimeByExtension(file);
        if(buffer == null) {
            this.logger.debug("Could not find mime type for file '" + file + "'");
            return null;
        }
        return buffer.toString();
    }

    /**
     * Add an action to the adminActions map
     */
    public void addAdminAction(AdminAction action) {
        // Actions are keyed by getName(), so a second action with the same name replaces the
        // first.
        adminActions.put(action.getName(), action);
    }

    /**
     * Add an action to the monitoringActions map
     */
    public void addMonitoringAction(AdminAction action) {
        monitoringActions.put(action.getName(), action);
    }

    public AdminAction getAdminAction(String actionName) {
        // Looks only in the admin map and returns null when the name is not registered.
        return adminActions.get(actionName);
    }

    public List<AdminAction> getAdminActions() {
        // Builds a new list on each call, with admin actions first and then the monitoring actions
        // not also registered as admin actions. Order within each group follows HashMap iteration,
        // not registration order.
        List<AdminAction> list = Lists.newArrayList();
        list.addAll(adminActions.values());
        list.addAll(Maps.filterKeys(monitoringActions, name -> !adminActions.containsKey(name)).values());
        return list;
    }

    /**
     * Shutdown the adminhandler: signs out of XMPP if connected and stops the
     * HTTP admin server. If you want to shutdown the appserver, use the
     * {@link ShutdownAction}.
     * @throws Exception
     */
    public void shutdownAdminHandler() throws Exception {
        // XMPP sign-out is attempted only when a handler is set and connected. The HTTP admin
        // server is stopped in every case.
        if(xmppAdminHandler != null && xmppAdminHandler.getConnection().isConnected())
            xmppAdminHandler.signOut();
        this.httpAdminHandler.getServer().stop();
    }

    /**
     * This method is used in order to find out if an action exists and if the authentication level is right.
     * Returns a clone of the registered action.
     * @throws AdminException
     */
    public AdminAction getAdminActionByString(AppContainerConstants.Account account, String action) throws AdminException {
        // Each account sees only its own map, so a monitoring account cannot reach admin actions
        // and vice versa. An unknown name throws ERR_ACTION_NOT_FOUND. Any other account value
        // returns null.
        AdminAction actionObject = null;
        if(action == null) {
            throw new AdminException("Action should not be null", AppContainerConstants.ERR_ACTION_NOT_FOUND);
            }

        if(account == AppContainerConstants.Account.MONITORING) {
            if(!this.monitoringActions.containsKey(action)) {
                throw new AdminException("Monitoring action '" + action + "' does not exist.",
                    AppContainerConstants.ERR_ACTION_NOT_FOUND);
            }
        }
        else if(account == AppContainerConstants.Account.ADMIN) {
            if(!this.adminActions.containsKey(action)) {
                throw new AdminException("Admin action '" + action + "' does not exist.",
                    AppContainerConstants.ERR_ACTION_NOT_FOUND);
            }
        }

        // The caller receives a clone, never the registered instance.
        if(account == AppContainerConstants.Account.MONITORING)
            actionObject = this.monitoringActions.get(action).clone();
        else if(account == AppContainerConstants.Account.ADMIN)
             actionObject = this.adminActions.get(action).clone();

        return actionObject;
    }

    public List<Connector> getConnectors(Class<? extends AbstractNIOConnector> connectorClazz,
                                                int port, String bindAddress) throws AdminException {

        List<Connector> connectors;
        // Null, empty or blank input all select the loopback defaults.
        if (bindAddress == null || bindAddress.trim().equals("")) {
            // Bind by default to 127.0.0.1 and ::1 (ipv6).
            connectors = getConnectors(connectorClazz, port, false, "127.0.0.1", "::1");
        } else {
            if (bindAddress.equals("*")) {
                // '*': no host binding causes a bind to all ipv4 and ipv6 addresses.
                connectors = getConnectors(connectorClazz, port, false, new String[]{});

            } else {
                connectors = getConnectors(connectorClazz, port, true, bindAddress.split("\\s*,\\s*"));
            }
        }
        return connectors;
    }

    private List<Connector> getConnectors(Class<? extends AbstractNIOConnector> connectorClazz,
                                                    int port, boolean exitOnError, String... addresses) throws AdminException {

        List<Connector> connectors = new ArrayList<Connector>();

        if (addresses.length == 0) {
            // This means all ipv4 and ipv6 addresses
            try {
                // connectorClazz needs an accessible no-argument constructor.
                AbstractNIOConnector connector = connectorClazz.newInstance();
                connector.setPort(port);
                connectors.add(connector);
            } catch (Exception e) {
                // Failure here is only logged, so the returned list can be empty.
                logger.debug("Cannot instantiate connector " + connectorClazz.getName() + ". Specific error: " + e.getLocalizedMessage());
            }
        } else {
            // Create specific connectors for the addresses we can bind to
            for (String address : testPortBindings(port, exitOnError, addresses)) {
                try {
                    AbstractNIOConnector connector = connectorClazz.newInstance();
                    connector.setHost(address);
                    connector.setPort(port);
                    connectors.add(connector);
                } catch (Exception e) {
                    String message = "Cannot instantiate connector " + connectorClazz.getName() + " on " + address + ":" + port + ". Specific error: " + e.getLocalizedMessage();
                    logger.debug(message);
                    if (exitOnError) {
                        // All specified addresses are required
                        throw new AdminException(message);
                    }
                }
            }
        }
        return connectors;
    }


    /**
     * Probes each address by binding a temporary channel on the port. It returns the addresses
     * that bound, in input order. With exitOnError, the first failure closes every probe and
     * throws.
     */
    private List<String> testPortBindings(int port, boolean exitOnError, String... addresses) throws AdminException {
        List<Channel> openChannels = new ArrayList<Channel>(addresses.length);
        List<String> availableAddresses = new ArrayList<String>(addresses.length);
        for (String address : addresses) {
            ServerSocketChannel channel = null;
            try {
                channel = ServerSocketChannel.open();
                channel.socket().bind(new InetSocketAddress(address, port));
                // Probe channels stay open until all addresses are tried, so a duplicate address
                // in the list fails on its second bind.
                openChannels.add(channel);
                availableAddresses.add(address);
            } catch (Exception e) {
                if (channel != null) closeChannel(channel);
                String message = "Cannot bind port " + port + " to address " + address + ".";
                if (exitOnError) {
                    logger.error(message, e);
                    // We were unsuccesful and we're not going to continue anyway, time to clean up
                    for (Channel openChannel: openChannels) {
                        closeChannel(openChannel);
                    }
                    throw new AdminException(message, e);
                } else {
                    logger.debug(message, e);
                }
            }
        }
        // Time to close the channels cause binding to the connectors is done by Jetty
        for (Channel openChannel: openChannels) closeChannel(openChannel);

        return availableAddresses;
    }

    private void closeChannel(Channel channel) {
        try {
            // Closing an already closed channel is skipped.
            if (channel.isOpen()) channel.close();
        } catch (Exception e) {
            // No use in reporting
        }
    }

    /**
     * Runs only when M2EE_CONSOLE_PATH is set. A missing file is reported on stderr and startup
     * continues. The process is started without waiting for it or reading its output. An
     * IOException from exec makes start() exit with 1.
     */
    private void runAdminConsoleIfApplicable() throws IOException {
        String consolePath = System.getenv("M2EE_CONSOLE_PATH");
        if (consolePath == null) {
            return;
        }
        File consoleFile = new File(consolePath);
        if (!consoleFile.exists()) {
            System.err.println("Could not find admin console '" + consoleFile.getAbsolutePath() + "'");
            return;
        }
        Runtime.getRuntime().exec(new String[] {consoleFile.getAbsolutePath()});
    }

    public void setXMPPAdminHandler(XMPPAdminHandler handler) {
        this.xmppAdminHandler = handler;
    }

    /**
     * Set the RuntimeServer. This can only be done once, calling setRuntimeServer again will cause an exception
     */
    public void setRuntimeServer(Server server) throws AdminException {
        // A second call throws even when it passes the same server, and nothing here clears the
        // field.
        if (this.runtimeServer != null) {
            // This is supposed to be called only once
            throw new AdminException("RuntimeServer already registered");
        }
        this.runtimeServer = server;
    }



}
