/*
 * Contract for the hosted runtime: it receives its container through initialize, is started and
 * shut down by methods that can throw AdminException, serves requests through processRequest and
 * reports its progress as a RuntimeState.
 */
package com.dravivo.m2ee.api;

/**
 * The interface with the Dravivo Runtime.
 *
 */
public interface IMxRuntime {

  /**
   * Several STARTING_* constants share the label "starting", so toString cannot tell them apart;
   * use name() or compare the constants to get the exact phase.
   */
  public enum RuntimeState {
    FEUT("feut"),
    CREATED("created"),
    STARTING("starting"),
    STARTING_HAS_MODELCONF("starting"),
    STARTING_HAS_CORE("starting"),
    STARTING_INITIALIZING_CONNECTIONBUS("starting"),
    STARTING_INITIALIZED_CONNECTIONBUS("starting"),
    STARTING_HAS_NO_DB("starting"),
    STARTING_HAS_CONNECTIONBUS("starting"),
    BROKEN("broken"),
    RUNNING("running"),
    STOPPING("stopping"),
    STOPPED("stopped");

    private final String s;

    RuntimeState(String s) {
      this.s = s;
    }

    @Override
    public String toString() {
      return s;
    }
  }

  /**
   * Numeric error codes from 2 to 13, one for each condition.
   */
  public int ERR_NO_EXISTING_DB = 2;
  public int ERR_INVALID_DB_STRUCTURE = 3;
  public int ERR_MISSING_MF_CONSTANT = 4;
  public int ERR_ADMIN_1 = 5;
  public int ERR_INVALID_STATE = 6;
  public int ERR_MISSING_DTAP = 7;
  public int ERR_MISSING_BASEPATH = 8;
  public int ERR_MISSING_RUNTIMEPATH = 9;
  public int ERR_INVALID_LICENSE = 10;
  public int ERR_SECURITY_DISABLED = 11;
  public int ERR_STARTUP_ACTION_FAILED = 12;
  public int ERR_NO_MOBILE_IN_LICENSE = 13;

  public String CHARSET = "UTF-8";

  public IMxRuntime.RuntimeState getStatus();

  public void initialize(IAppContainer appContainer);

  public void start() throws AdminException;

  public void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse res) throws Exception;

  public void shutdown() throws AdminException;

}
