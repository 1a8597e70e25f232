/*
 * Container contract that exposes the hosted runtime, a MIME type table keyed by string,
 * registration of admin and monitoring actions, and shutdown of the admin handler.
 */
package com.dravivo.m2ee.api;

/**
 * Application container that hosts the runtime.
 *
 */
public interface IAppContainer {

  /**
   * Process exit codes, each distinct, from 0 to 4.
   */
  public int EXIT_CODE_WOOT = 0;
  public int EXIT_CODE_UNKNOWN_ERROR = 1;
  public int EXIT_CODE_ADMIN_PORT_IN_USE = 2;
  public int EXIT_CODE_RUNTIME_PORT_IN_USE = 3;
  public int EXIT_CODE_INVALID_JDK_VERSION = 4;

  public IMxRuntime getRuntime();

  public String getMimeType(String key);

  public void addMimeType(String key, String value);

  public void registerAdminAction(AdminAction action);

  public void registerMonitoringAction(AdminAction action);

  public void shutdownAdminHandler() throws Exception;

}
