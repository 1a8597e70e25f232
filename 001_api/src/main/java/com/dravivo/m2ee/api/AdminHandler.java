/*
 * Registry of admin and monitoring actions, looked up by a string key, that as a
 * java.util.Observer also receives update callbacks.
 */
package com.dravivo.m2ee.api;

import java.util.Collection;
import java.util.Observer;

public interface AdminHandler extends Observer {

	public abstract AdminAction getAdminAction(final String action);

	public abstract Collection<AdminAction> getAdminActions();

	public abstract void addAdminAction(AdminAction aa);

	public abstract void addMonitoringAction(AdminAction aa);

}
