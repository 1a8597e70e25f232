/*
 * Implements the OSGi HttpService by adding servlets to one Jetty servlet context at
 * "/appservices", which the constructor creates with session support. Only registerServlet does
 * work: it wraps the servlet in a holder, copies any init parameters onto it, mounts it at the
 * alias and logs the registration through the "M2EE" log node. getServletContextHandler exposes
 * that context. registerResources and unregister do nothing, and createDefaultHttpContext returns
 * null.
 */
package com.dravivo.m2ee.appcontainer;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.dravivo.logging.ILogManager;

import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

@Component
public class HttpServiceImpl implements HttpService {

    private ServletContextHandler contextHandler;

    private ILogManager logManager;

    public HttpServiceImpl() {
        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/appservices");
    }

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
    }

    public ServletContextHandler getServletContextHandler() {
        return contextHandler;
    }

    @Override
    public void registerServlet(String alias, Servlet servlet, Dictionary initParams,
            HttpContext context) throws ServletException, NamespaceException {

        // The alias is used both as the holder's name and as the path spec later passed to
        // addServlet.
        ServletHolder servletHolder = new ServletHolder(alias, servlet);

        if (initParams != null) {
            Enumeration entries = initParams.keys();
            while (entries.hasMoreElements()) {
                // Keys and values are cast to String, so a non-String entry throws
                // ClassCastException before the servlet is added to the context.
                String key = (String) entries.nextElement();
                String value = (String) initParams.get(key);
                servletHolder.setInitParameter(key, value);
            }
        }

        contextHandler.addServlet(servletHolder, alias);
        logManager.getLogNode("M2EE").debug("Registered servlet '" + alias + "' (" + servlet + ')');
    }

    @Override
    public void registerResources(String alias, String name, HttpContext context)
            throws NamespaceException {
    }

    @Override
    public void unregister(String s) {
    }

    @Override
    public HttpContext createDefaultHttpContext() {
        return null;
    }

}
