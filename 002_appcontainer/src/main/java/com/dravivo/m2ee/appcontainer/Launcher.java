package com.dravivo.m2ee.appcontainer;

import com.dravivo.logging.impl.LogManager;
import com.dravivo.m2ee.appcontainer.server.handler.EventSender;
import com.dravivo.m2ee.osgi.LoggingEventAdmin;
import com.dravivo.m2ee.runtime.MxRuntime;

/**
 * Starts the container the way the OSGi framework would: it creates the components, binds their
 * references to the log manager, the runtime and the EventAdmin stand-ins, and activates the
 * container. The admin server it opens keeps the process alive.
 */
public class Launcher {

    public static void main(String[] args) {
        LogManager logManager = new LogManager();
        MxRuntime runtime = new MxRuntime();

        HttpServiceImpl httpService = new HttpServiceImpl();
        httpService.setLogManager(logManager);
        runtime.setHttpService(httpService);

        EventSender eventSender = new EventSender();
        eventSender.setEventAdmin(new LoggingEventAdmin(logManager.getLogNode("EventAdmin")));

        AppContainer appContainer = new AppContainer();
        appContainer.setMxRuntime(runtime);
        appContainer.setLogManager(logManager);
        appContainer.setHttpService(httpService);
        appContainer.start();
    }
}
